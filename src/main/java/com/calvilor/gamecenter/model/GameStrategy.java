/*
 * Plain holder for one strategy article: title, body text, source label and update time, all
 * strings.
 */
package com.calvilor.gamecenter.model;

public class GameStrategy {
	private static final String TAG = "GameStrategy";
	
	public GameStrategy() {
	}
	
	public String mTitle;
	public String mContent;
	public String mFromSource;
	public String mUpdateTime;

}
