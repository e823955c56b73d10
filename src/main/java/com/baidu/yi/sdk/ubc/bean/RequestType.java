/*
 * Integer codes written into the request Header's RequestType element.
 */
package com.baidu.yi.sdk.ubc.bean;

public interface RequestType {
	int INQUIRE_TACTICS = 0;
	int REPORT_STATUS = 4;
	int PURGE_REPORT = 5;
	int MAXVAL = 255;
}
