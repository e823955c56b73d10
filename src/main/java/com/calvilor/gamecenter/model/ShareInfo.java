/*
 * Serializable pair of share text and image URL, both public and unset until assigned.
 */
package com.calvilor.gamecenter.model;

import java.io.Serializable;

public class ShareInfo implements Serializable {
	private static final long serialVersionUID = -3847060420126281068L;
	
	public String text;
	
	public String imageUrl;
	
}
