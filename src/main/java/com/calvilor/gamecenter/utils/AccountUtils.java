/*
 * Static account queries: as written, isLogin reports false, the name and uid getters return empty
 * strings, and loginOut does nothing.
 */
package com.calvilor.gamecenter.utils;

public class AccountUtils {

    //TODO: 更换为正式的登录
    public static boolean isLogin() {
        return false;
    }

    public static String getUsrName() {
        return "";
    }

    public static void loginOut() {}

    public static String getUid() {
        return "";
    }
}
