package com.alrorio.fontcon;

/**
 * An exit ad: the recommended app's package name and its image URL.
 */
public class Ads {
	public String packageName;
	public String image;
}
