package com.calvilor.gamecenter.model;

import java.util.ArrayList;
import java.util.List;

public class BoardTabInfoList {
	public List<BoardTabInfo> mBoardTabInfos = new ArrayList<BoardTabInfo>();

	public static class BoardTabInfo {
		public long boardid;
		public String sname;
	}
}
