/*
 * Holds one metric entry of a profile as public fields; maxItem starts at -1, the others at 0.
 */
package com.baidu.yi.sdk.ubc.bean;

/**
 * metric object in profile
 *
 */
public class Metric {
	public long id = 0;
	public int  type = 0;
	public int weight = 0;
	public int maxItem = -1;
	@Override
	public String toString() {
		return "Metric [id=" + id + ", type=" + type + ", weight=" + weight
				+ ", maxItem=" + maxItem + "]";
	}
}
