package com.calvilor.appdeliversdk.web.internal.ubc.parser;

import com.baidu.yi.sdk.ubc.bean.Metric;
import com.calvilor.appdeliversdk.web.internal.util.Logger;

import java.util.HashMap;

public class UBCProfile {

    private static final String TAG = UBCProfile.class.getSimpleName();

    // all metric instances, keyed by metric id
    private HashMap<Long, Metric> mMetricsMap = null;

    // network throughput threshold
    private int mFlowThreshold = 1024;

    // the enable flag
    private boolean mIsEnable;

    public UBCProfile() {
        mMetricsMap = new HashMap<Long, Metric>();
        mIsEnable = true;
    }

    // Get the network throughput threshold
    public int getThroughputThreshold() {
        return mFlowThreshold;
    }

    // Set the network throughput threshold
    public void setThroughputThreshold(int newThreshold) {
        mFlowThreshold = newThreshold;
    }

    // Add the metric instance into metrics list
    public void addMetric(Metric m) {
        // A metric whose id is already present replaces the earlier one.
        mMetricsMap.put(m.id, m);
    }

    // Get the map list of metric
    public HashMap<Long, Metric> getMetricsMap() {
        // Returns the live map, so clear() empties it for every holder too.
        return mMetricsMap;
    }

    // Set profile enabling flag.
    public void enable(boolean flag) {
        mIsEnable = flag;
    }

    public synchronized void clear() {
        if (mMetricsMap != null)
            mMetricsMap.clear();
    }

    // Judge whether the profile is enabled or not
    public boolean isEnabled() {
        return mIsEnable;
    }

    // Capacity of a metric, capped at 1000; unknown metrics get 1000.
    public synchronized int getCapacity(long id) {
        final int defaultCap = 1000;
        int currCap = defaultCap;
        Metric m = mMetricsMap.get(id);
        if (m == null) {
            Logger.d(TAG, "metric is cleared.");
            return currCap;
        }

        // MaxItem is capped at 1000, so the Integer.MAX_VALUE that parseMetric uses for no limit
        // yields 1000. An id missing from the map also gets 1000.
        currCap = m.maxItem;
        if (currCap > defaultCap) {
            currCap = defaultCap;
        }
        Logger.d(TAG, "capacity of id(" + id + ") is " + currCap);

        return currCap;
    }
}
