/*
 * Holds one sampling profile: metrics keyed by id, a flow threshold and an enabled flag.
 * ProfileManager fills it while parsing and later asks it for per-metric capacities.
 */
package com.baidu.yi.sdk.ubc.parser;

import com.baidu.yi.sdk.ubc.bean.Metric;
import com.calvilor.appdeliversdk.web.internal.util.Logger;

import java.util.HashMap;

public class UBCProfile {

	private static final String TAG = UBCProfile.class.getSimpleName();
	private HashMap<Long, Metric> mMetricsMap = null;
	/**
	 * Used when a profile has no FlowThreshold.
	 */
	private int mFlowThreshold = 1024;
	private boolean mIsEnable;
	
	/**
	 * default constructor
	 */
	public UBCProfile(){
		
		this.mMetricsMap = new HashMap<Long, Metric>();
		// New profiles start enabled; parsing may disable them through EnableFlag.
		this.mIsEnable = true;
	}
	
	/**
	 * 获取当前流量阀值，默认为1024
	 * @return 流量阀值
	 */
	public int getThroughputThreshold(){
		return this.mFlowThreshold;
	}
		
	/**
	 * 设置最大流量阀值
	 * @param newThreshold 流量阀值
	 */
	public void setThroughputThreshold(int newThreshold){
		this.mFlowThreshold = newThreshold;
	}
	
	/**
	 * 添加一个metric项
	 * 当服务器Profile应答的时候系统就会调用该方法添加新的统计列表
	 * @param m 指定metric实例
	 */
	public void addMetric(Metric m){
		// A second metric with the same id replaces the first.
		this.mMetricsMap.put(m.id, m);
	}
	
	/**
	 * 获取配置列表
	 * 动态配置sample取决于配置文件
	 * @return HashMap<Long, Metric>: Metric列表
	 */
	public HashMap<Long, Metric> getMetricsMap(){
		return this.mMetricsMap;
	}
	
	public void enable(boolean flag){
		this.mIsEnable = flag;
	}
	
	public synchronized void clear(){
		if(this.mMetricsMap != null){
			this.mMetricsMap.clear();
		}
	}
	
	public boolean isEnabled(){	
		return this.mIsEnable;  
	}
	
	/**
	 * Synchronized with clear so that a lookup does not run while the map is being emptied. An
	 * unknown id gives 1000, and larger limits are capped, e.g. a MaxItem of Integer.MAX_VALUE
	 * gives 1000 while 5 stays 5.
	 */
	public synchronized int getCapacity(long metricId){

		final int MAX_SIZE = 1000;
		
		int capacity;
		Metric metric = mMetricsMap.get(metricId);
		if(metric == null){
			Logger.e(TAG, "metric is cleared.");
			capacity = MAX_SIZE;
		}else{
			capacity = metric.maxItem;
			if(capacity > MAX_SIZE){
				capacity = MAX_SIZE;
			}
			Logger.d(TAG, "capacity of id(" + metricId + ") is " + capacity);
		}
	
		return capacity;
	}
}
