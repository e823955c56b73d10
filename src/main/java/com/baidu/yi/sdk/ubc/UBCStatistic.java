/*
 * Shared front end for submitting metrics: callers get the single instance, which also records a
 * user id, a channel id and the app version name in static fields, then submit a MetricBuilder.
 * submit packs the metric id and its bytes into an Intent that starts UBCService with the
 * SUBMIT_DATA event. The static getters let other code, such as UBCService, pass the recorded
 * values back in when obtaining the instance.
 */
package com.baidu.yi.sdk.ubc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.baidu.yi.sdk.ubc.util.Configuration;
import com.baidu.yi.sdk.ubc.util.UBCConstants;

public class UBCStatistic {
    /**
     * Created on the first getInstance call from the context given then; later contexts do not
     * replace it.
     */
    private static UBCStatistic INSTANCE = null;
    private static String Uid = null;
    /**
     * Starts at 1 and changes only to values above 1, so passing 0 keeps whatever was set before.
     */
    private static int ChannelId = 1;
    private static String VersionName = "0";

    private Context context = null;
    private Configuration mConfig = null;

    private UBCStatistic(Context context) {// one can only get it through
        // the getInstance()
        this.context = context;
        mConfig = Configuration.getInstance(context);
    }

    public static UBCStatistic getInstance(Context context) {
        // Null uid and channel 0 are both ignored by the setters, so earlier values stay.
        return getInstance(context, null, 0);
    }

    public static UBCStatistic getInstance(Context context, String uid,
                                           int channelId) {
        if (INSTANCE == null) {
            INSTANCE = new UBCStatistic(context);
        }
        // to get versionName
        String versionName = getVersionName();
        // When the stored name is still empty or "0", it is read from the package manager.
        if (TextUtils.isEmpty(versionName) || versionName == "0") {
            setVersionName(context, null);
        }

        setUID(uid);
        setChannelId(channelId);
        return INSTANCE;
    }

    public static String getVersionName() {
        return VersionName;
    }

    private static void setVersionName(Context context, String versionName) {
        if (!TextUtils.isEmpty(versionName)) {
            VersionName = versionName;
        } else {
            PackageInfo packageInfo = null;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                VersionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // Falling back to "0" means the lookup is tried again on the next getInstance
                // call.
                VersionName = "0";
                e.printStackTrace();
            }
        }
    }

    public static String getUID() {
        return Uid;
    }

    private static void setUID(String uid) {
        // A null or empty uid is ignored, so the last non-empty uid stays in effect.
        if (!TextUtils.isEmpty(uid)) {
            Uid = uid;
        }
    }

    public static int getChannelId() {
        return ChannelId;
    }

    private static void setChannelId(int channelId) {
        if (channelId > 1 && ChannelId != channelId) {
            ChannelId = channelId;
        }
    }

    public void submit(MetricBuilder metricData) {
        Intent intent = new Intent();
        intent.setClass(context, UBCService.class);
        intent.putExtra("EVENT",
                UBCConstants.Event.SUBMIT_DATA);
        intent.putExtra("METRICID",
                metricData.getMetricId());
        // buffer() returns only the bytes written so far, not the builder's whole backing array.
        intent.putExtra("METRICDATA",
                metricData.buffer());

        context.startService(intent);
    }

    /**
     * check whether has same String value
     * different from equals , this method use for avoid java.lang.NullPointerException that may be failed when we call String.equals(String) ;
     */
    private boolean isSameString(String thisStr ,String anotherStr){
        // isEmpty treats null and "" alike, so a null string and an empty string compare as equal
        // here.
        boolean thisBln = TextUtils.isEmpty(thisStr);
        boolean anotherBln = TextUtils.isEmpty(anotherStr);

        if(thisBln && anotherBln){
            return true ;
        }else if(thisBln || anotherBln){
            return false ;
        }else { // thisBln && anotherBln are both false
            return thisStr.equals(anotherStr) ;
        }
    }
}
