/*
 * Public fields for a text element: font colour and size, x and y position, text or image content,
 * a download URL, a font id and a related RankAppInfo.
 */
package com.calvilor.gamecenter.model;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;

public class TemplateInfo {
	

    public String fontcolor;
    public int fontsize;
    public BaseAppListAdapter.RankAppInfo mFontInfo;
    public int posx;
    public int posy;
    public String textcontent;
    public String textimg;
    public String downloadUrl;
    public int font_id;
}
