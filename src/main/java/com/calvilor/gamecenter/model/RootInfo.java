/*
 * Serializable public-field record of a title, an int type and several strings; it also defines
 * the int codes SUPPORT (1), NO (0) and NOT_SURE (2) and a SEPARATOR string.
 */
package com.calvilor.gamecenter.model;

import java.io.Serializable;

public class RootInfo implements Serializable {
	public static final String SEPARATOR = "  @  ";
	public static final int SUPPORT = 1;
	public static final int NO = 0;
	public static final int NOT_SURE = 2;
	
	public String title;
	public int type;
	public String adsNames;
	public String adsUrls;
	public String rootUrl;
	public String adsText;
}
