/*
 * Keeps a list of recommendation objects of any type beside a list of Integer type codes; the
 * constructor creates both empty so callers can append at once.
 */
package com.calvilor.gamecenter.model;

import java.io.Serializable;
import java.util.ArrayList;

public class MixedRecommList implements Serializable {

	private static final long serialVersionUID = 8376530718867186509L;
	public ArrayList<Object> mMixedRecommList;
    public ArrayList<Integer> mMixedRecommTypeList;
    
    public MixedRecommList() {
        super();
        mMixedRecommList = new ArrayList<Object>();
        mMixedRecommTypeList = new ArrayList<Integer>();
    }

}
