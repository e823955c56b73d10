/*
 * Writes debug messages as "message : learnPath" under DeviceRegisterManager's tag, but only when
 * that tag is loggable at DEBUG.
 */
package com.android.ops.stub.util;

import android.util.Log;

class LogHelper {

    static public void debug(String message, String learnPath) {
        if (!Log.isLoggable(DeviceRegisterManager.TAG, Log.DEBUG)) {
            return;
        } else {
            Log.d(DeviceRegisterManager.TAG, message+ " : " + learnPath);
        }

    }

}
