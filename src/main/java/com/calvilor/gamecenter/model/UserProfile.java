/*
 * Serializable profile holding an int mGender and three Integer lists: mMsgUReadList, mMsgReadList
 * and mFavorList.
 */
package com.calvilor.gamecenter.model;

import java.io.Serializable;
import java.util.ArrayList;

public class UserProfile implements Serializable {

    private static final long serialVersionUID = 1325660274881890674L;

    public int mGender;
    public ArrayList<Integer> mMsgUReadList;
    public ArrayList<Integer> mMsgReadList;
    public ArrayList<Integer> mFavorList;

    {
        // The instance initializer runs before any constructor body, so each new profile starts
        // with three empty lists instead of null.
        mMsgUReadList = new ArrayList<Integer>();
        mMsgReadList = new ArrayList<Integer>();
        mFavorList = new ArrayList<Integer>();
    }
}
