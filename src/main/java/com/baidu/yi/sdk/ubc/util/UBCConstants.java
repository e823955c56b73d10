package com.baidu.yi.sdk.ubc.util;

/**
 * constants class for UBC service.
 *
 */
public class UBCConstants {

    public static final String UBC_SERVICE_NAME = "com.calvilor.appdeliversdk.web.internal.ubc.UBCService";

    /**
     * key name for data when using {@link android.content.Intent}.
     */
    public interface ExtraName {
        String EVENT = "EVENT";
        String METRIC_ID = "METRICID";
        String METRIC_DATA = "METRICDATA";
    }
    /**
     * message event.
     */
    public enum Event {
        SUBMIT_DATA,
        NETWORK_CONNECTED,
        STOP_SERVICE
    }

}
