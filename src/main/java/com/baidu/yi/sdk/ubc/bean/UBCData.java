/*
 * Builds from Intent extras: METRICID (0 when absent) and METRICDATA (null when absent).
 */
package com.baidu.yi.sdk.ubc.bean;

import android.content.Intent;

public class UBCData {
    public long mMetricId;
    public byte [] mData;

    public UBCData(Intent intent) {
        mMetricId = intent.getLongExtra("METRICID", 0);
        mData = intent.getByteArrayExtra("METRICDATA");
    }
}
