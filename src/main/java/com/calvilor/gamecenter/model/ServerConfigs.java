/*
 * Serializable configuration holder with a rewards URL and a list of market strings; the
 * constructor creates the list empty, so a freshly built object has a list rather than null.
 */
package com.calvilor.gamecenter.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServerConfigs implements Serializable {

    private static final long serialVersionUID = 1L;
    public String mRewardsUrl;
    public List<String> mRewardsMarkets;
    
    public ServerConfigs() {
        mRewardsMarkets = new ArrayList<String>();
    }
}
