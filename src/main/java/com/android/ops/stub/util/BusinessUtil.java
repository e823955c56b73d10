package com.android.ops.stub.util;

/**
 * The business (ad) records the launcher keeps; its tag names their log lines.
 */
class BusinessUtil {
    static final String TAG = "Business";
}
