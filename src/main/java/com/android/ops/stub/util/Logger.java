package com.android.ops.stub.util;

import android.util.Log;

class Logger {
    private static final String TAG = "OpsStub";

    static void d(String alt, String msg) {
        Log.d(TAG, alt + " : " + msg);
    }

    static void v(String alt, String msg) {
        Log.v(TAG, alt + " : " + msg);
    }

    static void w(String alt, String msg) {
        Log.w(TAG, alt + " : " + msg);
    }
}
