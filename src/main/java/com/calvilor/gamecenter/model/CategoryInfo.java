package com.calvilor.gamecenter.model;

import java.io.Serializable;

public class CategoryInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public int mId;
	public String mName;
	public String mType;
	public String mIconUrl;
	public int mCategoryPosition;
}
