/*
 * Lightweight reference to a strategy entry, holding its numeric id, its title and its list
 * position.
 */
package com.calvilor.gamecenter.model;

public class GameStrategyInfo {
	private static final String TAG = "GameStrategyInfo";

	public GameStrategyInfo() {
	}

	public long mStrategyId;
	public String mStrategyTitle;
	public int mPosition;
}
