package com.calvilor.gamecenter.model;

import java.io.Serializable;

/**
 * A tab's argument, read by BaseFragment from "tab_info".
 */
public class TabInfo implements Serializable {
	private static final long serialVersionUID = 1L;
}
