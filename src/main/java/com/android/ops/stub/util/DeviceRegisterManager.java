package com.android.ops.stub.util;

/**
 * The plug-in's device register; its tag names the register's debug lines (LogHelper).
 */
class DeviceRegisterManager {
    static final String TAG = "DeviceRegister";
}
