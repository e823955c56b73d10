/*
 * Integer codes matched against the ResponseType values parsed from server responses.
 */
package com.baidu.yi.sdk.ubc.bean;

public interface ResponseType {
    int UPDATE_PROFILE = 3;
    int TRANSFER_DATA = 6;
    int MAXVAL = 255;
}
