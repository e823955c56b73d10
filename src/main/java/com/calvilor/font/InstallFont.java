/*
 * InstallFactory returns this contract per device: callers run preinstall, call install when it
 * returns true, and call restore on demand.
 */
package com.calvilor.font;

import android.app.Activity;
import android.content.Context;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter.RankAppInfo;

public interface InstallFont {
    /**
     * 判断是否需要继续安装字体
     */
    boolean preinstall(Context context, RankAppInfo rankAppInfo);

    /**
     * 安装字体步骤
     */
    void install(Context context, RankAppInfo rankAppInfo);

    /**
     * 还原字体
     */
    void restore(Activity activity);
}
