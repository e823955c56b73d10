/*
 * Reacts to connectivity-change broadcasts by looking up the active network and, only when it
 * reports connected, starting UBCService with the NETWORK_CONNECTED event so pending work can run
 * there; every other outcome is only logged.
 */
package com.calvilor.appdeliversdk.web.internal.ubc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.yi.sdk.ubc.util.UBCConstants;
import com.calvilor.appdeliversdk.web.internal.util.Logger;

public class UBCReceiver extends BroadcastReceiver {
    private static final String TAG = UBCReceiver.class.getSimpleName();

    /**
     * Get current active network information.
     * 
     * @param context
     *            the context
     * @return network information or null if none
     */
    public NetworkInfo getCurrentNetworkInfo(Context context) {
        // Returns null when the context or the connectivity system service is missing, or when no
        // network is active, so callers must check for null before using the result.
        if (null != context) {
            ConnectivityManager mConnMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mConnMgr != null) {
                return mConnMgr.getActiveNetworkInfo();
            }
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((null != context) && (null != intent)) {
            String action = intent.getAction();
            // Broadcasts with any other action are ignored without logging.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                Logger.d(TAG, "NetWork is changed. ");
                NetworkInfo networkInfo = getCurrentNetworkInfo(context);
                if ((null != networkInfo) && networkInfo.isConnected()) {
                    Logger.d(TAG, "NetWork is connected. ");
                    // Explicit intent aimed at UBCService; the event enum travels as a
                    // serializable extra and is read back from the bundle in onStartCommand.
                    Intent reintent = new Intent();
                    reintent.putExtra(UBCConstants.ExtraName.EVENT, UBCConstants.Event.NETWORK_CONNECTED);
                    reintent.setClass(context, UBCService.class);
                    // startService creates the service first if it is not running, so its onCreate
                    // has set up the handler before this event is queued.
                    context.startService(reintent);
                } else if (null == networkInfo) {
                    Logger.d(TAG, "Network diconnected, networkInfo is null. ");
                } else if (!networkInfo.isConnected()) {
                    Logger.d(TAG, "Network: diconnected, type = " + networkInfo.getTypeName());
                } else {
                    Logger.d(TAG, "Network: diconnected, unknown reason.");
                }
            }
        } else {
            Logger.e(TAG, "UBCReceiver parameter is null");
        }
    }
}
