/*
 * Serializable record of an app's short name, package name, version code and name, download URL
 * and document id, read and written through getters and setters.
 */
package com.calvilor.gamecenter.model;

import java.io.Serializable;

/**
 * 包名，应用名，下载地址等数据结构
 */
public class UpdateInfo implements Serializable{
	
	private static final long serialVersionUID = -6212792189545387260L;
	private String mSname;
	private String mPkgName;
	private int mVerCode;
	private String mVerName;
	private String mUrl;
	private String mDocid;

	public String getSname() {
		return mSname;
	}
	
	public void setSname(String sname){
		this.mSname = sname;
	}
	
	public String getPkgName() {
		return mPkgName;
	}
	
	public void setPkgName(String pkgName){
		this.mPkgName = pkgName;
	}
	
	public int getVerCode() {
		return mVerCode;
	}
	
	public void setVerCode(int verCode){
		this.mVerCode = verCode;
	}
	
	public String getVerName() {
		return mVerName;
	}
	
	public void setVerName(String verName){
		this.mVerName = verName;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public void setUrl(String url){
		this.mUrl = url;
	}
	
	public String getDocId() {
	    return mDocid;
	}
	
	public void setDocId(String docId) {
	    this.mDocid = docId;
	}
    
    /**
     * Resets the strings to "" and the version code to 0, so later reads return blanks instead of
     * null. mDocid is not touched and keeps its previous value.
     */
    public void setEmpty(){

        this.mSname = "";
        this.mPkgName = "";
        this.mVerCode = 0;
        this.mVerName = "";
        this.mUrl = "";
    }

}
