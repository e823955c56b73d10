package com.calvilor.gamecenter.model;

import java.util.ArrayList;

public class AdsList {
	public ArrayList<AdsInfo> adsInfos = new ArrayList<AdsInfo>();
}
