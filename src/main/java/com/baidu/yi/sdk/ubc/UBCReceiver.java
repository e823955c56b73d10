/*
 * Listens for connectivity-change broadcasts and, when the connection helper reports a network
 * that is connected, starts UBCService with the NETWORK_CONNECTED event; every other outcome is
 * only logged.
 */
package com.baidu.yi.sdk.ubc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.yi.sdk.ubc.util.ConnectionPolicyHelper;
import com.calvilor.appdeliversdk.web.internal.util.Logger;
import com.baidu.yi.sdk.ubc.util.UBCConstants;

public class UBCReceiver extends BroadcastReceiver {
    private static final String TAG = UBCReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both are needed below, the context to query the network and start the service and the
        // intent for its action, so a missing one is logged and ignored instead of throwing.
        if (context == null || intent == null) {
            Logger.e(TAG, "UBCReceiver parameter is null");
            return;
        }
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            Logger.d(TAG, "NetWork is changed. ");

            NetworkInfo info = ConnectionPolicyHelper.getInstance(context)
                    .getCurrentNetworkInfo(context);
            // Only a connected network wakes the service; whether checkin, traffic collection or
            // upload is actually due is decided by the service from its own stored state.
            if (info != null && info.isConnected()) {
                Logger.d(TAG, "NetWork is connected. ");
                Intent collectorIntent = new Intent();
                collectorIntent.putExtra(
                        "EVENT",
                        UBCConstants.Event.NETWORK_CONNECTED);
                // The "EVENT" key and enum value must match what UBCService.onStartCommand reads
                // back from the extras.
                collectorIntent.setClass(context, UBCService.class);
                context.startService(collectorIntent);
            } else if (info == null) {
                Logger.d(TAG, "Network diconnected, networkInfo is null. ");
            } else if (!info.isConnected()) {
                Logger.d(TAG, "Network: diconnected, type = " + info.getTypeName());
            } else {
                Logger.d(TAG, "Network: diconnected, unknown reason.");
            }
        }
    }
}
