/*
 * Serializable record for a recommended topic: icon URL, name and description, plus board type,
 * version, board id and topic position, all of which default to 0.
 */
package com.calvilor.gamecenter.model;

import java.io.Serializable;

public class RecommTopicInfo  implements Serializable{
	private static final long serialVersionUID = 3732345818360563502L;
	public String mIconUrl= null;
	public String mName = null;
	public String mDescription = null;
    public int mBoardType = 0;
    public int mVersion = 0;
    public int mBoardId = 0;
    public int mTopicPosition =0;
}
