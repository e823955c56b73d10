package com.baidu.yi.sdk.ubc.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.calvilor.appdeliversdk.web.internal.util.Logger;

/**
 * Decides which connection the UBC SDK may use now.
 * Wi-Fi (and any other unmetered link) is always usable. On the mobile network the SDK may send
 * up to the profile's flow threshold a day (registry "mft", in bytes); updateDataUsage counts
 * what was sent over it today.
 */
public class ConnectionPolicyHelper {
    private static final String TAG = ConnectionPolicyHelper.class.getSimpleName();

    /** no connection the SDK may use */
    private static final int TYPE_NONE = 0;
    private static final int TYPE_WIFI = 1;
    private static final int TYPE_MOBILE = 2;

    // registry keys: bytes sent over the mobile network on the day of the time kept under KEY_MOBILE_USAGE_TIME
    private static final String KEY_MOBILE_USAGE = "mdu";
    private static final String KEY_MOBILE_USAGE_TIME = "mdut";

    private static ConnectionPolicyHelper mInstance = null;

    private final Context mContext;
    private final Configuration mRegistry;

    private ConnectionPolicyHelper(Context context) {
        mContext = context;
        mRegistry = Configuration.getInstance(context);
    }

    public static synchronized ConnectionPolicyHelper getInstance(Context context) {
        if (mInstance == null) {
            Context appContext = context.getApplicationContext();
            mInstance = new ConnectionPolicyHelper(appContext != null ? appContext : context);
        }
        return mInstance;
    }

    /**
     * @return the active network, or null if there is none
     */
    public NetworkInfo getCurrentNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * @return 0 if no connection may be used now (none, or the mobile network once today's
     *         allowance is spent), 1 for Wi-Fi, 2 for the mobile network
     */
    public int connectionType() {
        int type = networkType();
        if (type == TYPE_MOBILE) {
            int threshold = mRegistry.getInt("mft");
            long used = mobileUsageToday();
            if (threshold > 0 && used >= threshold) {
                Logger.d(TAG, "mobile allowance spent today: " + used + " of " + threshold + " bytes");
                return TYPE_NONE;
            }
        }
        return type;
    }

    /**
     * Counts bytes the SDK has just sent; only the mobile network's are kept.
     */
    public void updateDataUsage(int bytes) {
        if (networkType() != TYPE_MOBILE) {
            return;
        }
        long used = mobileUsageToday() + bytes;
        mRegistry.setLong(KEY_MOBILE_USAGE, used);
        mRegistry.setLong(KEY_MOBILE_USAGE_TIME, System.currentTimeMillis());
        Logger.d(TAG, "mobile data used today: " + used + " bytes");
    }

    private long mobileUsageToday() {
        long time = mRegistry.getLong(KEY_MOBILE_USAGE_TIME);
        return time > 0 && TimeUtil.sameDayWithNow(time) ? mRegistry.getLong(KEY_MOBILE_USAGE) : 0;
    }

    private int networkType() {
        NetworkInfo info = getCurrentNetworkInfo(mContext);
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return TYPE_MOBILE;
            default:
                return TYPE_WIFI;
        }
    }
}
