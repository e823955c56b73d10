/*
 * Pairs a plugin's DexClassLoader with its version string in public mutable fields.
 */
package com.android.ops.stub.util;

import dalvik.system.DexClassLoader;

/**
 * Defines plugin data.
 */
class PluginInfo {
    public DexClassLoader classLoader;
    public String version;
}
