/*
 * Progress snapshot for listeners: a message and a value out of max.
 */
package com.calvilor.gamecenter.network;

public class Progress {
	public String msg;
	public long value;
	public long max;
}
