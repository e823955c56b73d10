package com.calvilor.gamecenter.model;

/**
 * A font (or app) of a list, filled by JSONParser from the server's FONT object.
 */
public class AppItemInfo {
	private String mDocid;
	private String mSname;
	private String mPackageName;
	private int mVersioncode;
	private String mVersionname; // font type: "zh", "en" or "zh;en"
	private String mDownloadurl;
	private String mIconUrl; // preview font
	private String mImgUrl;
	private int mSize;
	private String mCategoryShowName; // MD5s of the font files
	private float mScore;
	private String mDescription;
	private String mEditorComment;
	private String mCateid;

	public long mDownloadTimes;
	public long mChannelId;
	public String mTags;
	public String mRibbons;
	public String mShortUrl; // preview image
	public String mCateTags;
	public String mContentTags;
	public int mRocket;
	public long mWeekDownload;
	public boolean mHasStrategy;
	public int mPosition;
	public String mBrief;

	public String getDocid() { return mDocid; }
	public void setDocid(String docid) { mDocid = docid; }
	public String getSname() { return mSname; }
	public void setSname(String sname) { mSname = sname; }
	public String getPackageName() { return mPackageName; }
	public void setPackageName(String packageName) { mPackageName = packageName; }
	public int getVersioncode() { return mVersioncode; }
	public void setVersioncode(int versioncode) { mVersioncode = versioncode; }
	public String getVersionname() { return mVersionname; }
	public void setVersionname(String versionname) { mVersionname = versionname; }
	public String getDownloadurl() { return mDownloadurl; }
	public void setDownloadurl(String downloadurl) { mDownloadurl = downloadurl; }
	public String getIconUrl() { return mIconUrl; }
	public void setIconUrl(String iconUrl) { mIconUrl = iconUrl; }
	public String getmImgUrl() { return mImgUrl; }
	public void setmImgUrl(String imgUrl) { mImgUrl = imgUrl; }
	public int getSize() { return mSize; }
	public void setSize(int size) { mSize = size; }
	public String getCategoryShowName() { return mCategoryShowName; }
	public void setCategoryShowName(String categoryShowName) { mCategoryShowName = categoryShowName; }
	public float getScore() { return mScore; }
	public void setScore(float score) { mScore = score; }
	public String getDescription() { return mDescription; }
	public void setDescription(String description) { mDescription = description; }
	public String getEditorComment() { return mEditorComment; }
	public void setEditorComment(String editorComment) { mEditorComment = editorComment; }
	public String getCateid() { return mCateid; }
	public void setCateid(String cateid) { mCateid = cateid; }

	@Override
	public String toString() {
		return mSname + "(" + mDocid + ", " + mPackageName + ":" + mVersioncode + ")";
	}
}
