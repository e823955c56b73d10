package com.calvilor.appdeliversdk.web.internal.ubc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.calvilor.appdeliversdk.web.internal.ubc.util.Configuration;
import com.baidu.yi.sdk.ubc.util.UBCConstants;

/**
 * Sends metric data to the UBC service by starting it with a SUBMIT_DATA intent; storage and
 * upload happen in that service.
 */
public class UBCStatistic {

    private Context mContext = null;
    private Configuration mConfig = null;

    private static UBCStatistic INSTANCE = null;

    private UBCStatistic(Context context) {
        mContext = context;
        mConfig = Configuration.getInstance(context);
    }

    /**
     * Get an reference to the statistic singleton.
     *
     * @param context the context in which the statistic object get referenced
     * @return a reference to the statistic singleton
     */
    public static UBCStatistic getInstance(Context context) {
        // Created on first call; the context given then is kept, and later contexts are ignored.
        if (INSTANCE == null) {
            INSTANCE = new UBCStatistic(context);
        }
        return INSTANCE;
    }

    /**
     * Submit metric data to the UBC.
     * 
     * @param metricBuilder
     *            a metric data buffer instance
     */
    public void submit(MetricBuilder metricBuilder) {

        ComponentName componentName = new ComponentName(mContext,
                UBCConstants.UBC_SERVICE_NAME);

        Intent intent = new Intent();
        intent.setComponent(componentName);
        intent.putExtra(UBCConstants.ExtraName.EVENT, UBCConstants.Event.SUBMIT_DATA);
        intent.putExtra(UBCConstants.ExtraName.METRIC_ID,
                metricBuilder.getMetricId());
        // buffer() takes a copy at submit time, so later appends to the builder are not sent.
        intent.putExtra(UBCConstants.ExtraName.METRIC_DATA,
                metricBuilder.buffer());

        mContext.startService(intent);
    }

    /**
     * Judge whether src is equal to dst
     * @param src string
     * @param dst string
     * @return {@code true} equal, {@code false} not equal
     */
    private boolean isSameString(String src, String dst) {
        boolean boolSrcIsBlank = TextUtils.isEmpty(src);
        boolean boolDstIsBlank = TextUtils.isEmpty(dst);
        boolean boolResult = false;

        // Null and empty strings count as equal to each other.
        if (boolSrcIsBlank && boolDstIsBlank) {
            boolResult = true;
        } else if (!boolSrcIsBlank && !boolDstIsBlank) {
            boolResult = src.equals(dst);
        } else {
            boolResult = false;
        }

        return boolResult;
    }

}
