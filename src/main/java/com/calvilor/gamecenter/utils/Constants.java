/*
 * Collects app-wide constants: request-type codes for server calls with a name lookup, result
 * codes, action and extra name strings, splash modes, the download provider URI, a class name
 * string, and main-tab indices and labels. It holds no state. getRequestTypeString is its only
 * method, a pure switch over the request codes.
 */
package com.calvilor.gamecenter.utils;

import android.net.Uri;

/**
 * Constants
 */
public final class Constants {
    /**
     * A compile-time constant, so any code that tests it is fixed at build time; as written it is
     * true.
     */
    public static final boolean DEBUG = true;
    /**
     * Channel id kept as a string of digits, not as an int.
     */
    public static final String DEFAULT_CHANNEL = "1000";

	/**
	 * The account-action, parameter-operation and request-type groups all reuse the values 1 to 3,
	 * so a code has meaning only together with the group it came from.
	 */
	public static final int REQ_ACCOUNT_ACTION_GET = 1;
	public static final int REQ_ACCOUNT_ACTION_SET = 2;

	public static final int REQ_PARA_GET = 1;
	public static final int REQ_PARA_ADD = 2;
	public static final int REQ_PARA_DEL = 3;

	/**
	 * Request-type codes run from 1 to 25 without gaps, then jump to 100 to 103, 111 and 112, 120,
	 * and 130 to 132. The declaration order is not numeric order, so check a new code against the
	 * whole list for clashes.
	 */
	public static final int REQ_RECOM_LIST = 1;
    public static final int REQ_ADS = 2;
    public static final int REQ_CATE = 3;
    public static final int REQ_BOARD = 4;
    public static final int REQ_SEARCH_WORDS = 5;
    public static final int REQ_SEARCH = 6;
    public static final int REQ_APP_DETAIL = 7;
    public static final int REQ_SEARCH_SUG = 8;
    public static final int REQ_CATE_APPS = 9;
    public static final int REQ_PACKAGE_CHECK = 10;
    public static final int REQ_UPDATE = 11;
    public static final int REQ_EMREC_LIST = 12;
    public static final int REQ_CONTACT_INFO = 13;
    public static final int REQ_SPLASH = 14;
    public static final int REQ_POP_ADS = 15;
    public static final int REQ_PACKAGE_URL = 16;
    public static final int REQ_FEEDBACK = 17;
    public static final int REQ_RANK_TAB = 18;
    public static final int REQ_STRATEGY_LIST = 19;
    public static final int REQ_STRATEGY_CONTENT = 20;
    public static final int REQ_ACCOUNT = 21;
    public static final int REQ_COLLECTION = 22;
    public static final int REQ_REC_GAME_LIST = 23;
    public static final int REQ_MESSAGE = 24;
    public static final int REQ_REC_GUIDE_GAME_LIST = 25;
    public static final int REQ_SHARE_DETAIL = 100;
    public static final int REQ_ROOT = 101;
    public static final int REQ_TEMPLATE_LIST = 102;
    public static final int REQ_TEMPLATE_DETAIL = 103;
    public static final int REQ_QQ = 130;
    public static final int REQ_BOARD_ADS = 131;
    public static final int REQ_EXIT_ADS = 132;
    public static final int REQ_XPOSED = 111;
    public static final int REQ_CONFIGS = 112;
    public static final int REQ_TIPS_WORD = 120;

    /**
     * Maps a request code to a readable name. Only 20 codes are covered; any other, such as
     * REQ_STRATEGY_LIST (19) or REQ_ROOT (101), returns "Unknown". Some names differ from the
     * constant name: 17 gives "FEEDBACK", 18 "RANKTAB", 21 "REQACCOUNT" and 24 "MESSAGE".
     */
    public static String getRequestTypeString(int reqType) {
        String res = "Unknown";
        switch (reqType) {
        case REQ_RECOM_LIST:
            res = "REQ_RECOM_LIST";
            break;
        case REQ_ADS:
            res = "REQ_ADS";
            break;
        case REQ_CATE:
            res = "REQ_CATE";
            break;
        case REQ_BOARD:
            res = "REQ_BOARD";
            break;
        case REQ_SEARCH_WORDS:
            res = "REQ_SEARCH_WORDS";
            break;
        case REQ_SEARCH:
            res = "REQ_SEARCH";
            break;
        case REQ_APP_DETAIL:
            res = "REQ_APP_DETAIL";
            break;
        case REQ_SEARCH_SUG:
            res = "REQ_SEARCH_SUG";
            break;
        case REQ_CATE_APPS:
            res = "REQ_CATE_APPS";
            break;
        case REQ_PACKAGE_CHECK:
            res = "REQ_PACKAGE_CHECK";
            break;
        case REQ_UPDATE:
            res = "REQ_UPDATE";
            break;
        case REQ_EMREC_LIST:
            res = "REQ_EMREC_LIST";
            break;
        case REQ_CONTACT_INFO:
            res = "REQ_CONTACT_INFO";
            break;
        case REQ_SPLASH:
            res = "REQ_SPLASH";
            break;
        case REQ_POP_ADS:
            res = "REQ_POP_ADS";
            break;
        case REQ_PACKAGE_URL:
            res = "REQ_PACKAGE_URL";
            break;
        case REQ_FEEDBACK:
            res = "FEEDBACK";
            break;
        case REQ_RANK_TAB:
            res = "RANKTAB";
            break;
        case REQ_ACCOUNT:
            res = "REQACCOUNT";
            break;
        case REQ_MESSAGE:
            res = "MESSAGE";
            break;
        default:
            // String.valueOf applied to the String "Unknown" yields that same text, so the default
            // result does not include the numeric code.
            res = String.valueOf(res);
            break;
        }

        return res;
    }

	/**
	 * Result codes: 0 is success, negative values name specific failures, and 10000 and 10001 are
	 * a generic failure and a JSON parse error. The negatives skip several values, and -25 is
	 * declared before -21.
	 */
	public static final int result_success = 0;
	public static final int result_name_pwd_error = -1;
	public static final int result_not_active = -3;
	public static final int result_no_cookie = -4;
	public static final int result_key_invalid = -5;
	public static final int result_bduss_invalid = -6;
	public static final int result_dir_error = -7;
	public static final int result_dir_already_exist = -8;
	public static final int result_dir_not_exist = -9;
	public static final int result_space_full = -10;
	public static final int result_parent_not_exist = -11;
	public static final int result_device_not_reg = -12;
	public static final int result_device_already_bind = -13;
	public static final int result_not_need_bind = -14;
	public static final int result_not_test_user = -25;
	public static final int result_delete_system_folder = -21;
	public static final int result_failed = 10000;
	public static final int result_json_parse_error = 10001;

	/**
	 * Item-type codes for mixed recommendation entries. They are a separate numbering from the
	 * result codes above, despite the shared name prefix.
	 */
	public static final int result_mixed_recommand_type_app = 1;
	public static final int result_mixed_recommand_type_topic = 2;

    /**
     * Action and extra names as plain strings; a sender and a receiver must use exactly the same
     * text. Most share the com.calvilor.gamecenter prefix, but ACTION_CLEANMEM_BEFORE_GAMESTART
     * and ACTION_EXTRA_RECOMMTOPIC_INFO use other prefixes. Some values also differ from their
     * constant names: ACTION_UPDATE_DOWNLOAD_COUNT, for example, ends in "CHECK_DOWNLOAD".
     */
    public static final String ACTION_INSTALL = "com.calvilor.gamecenter.INSTALL_APP";
    public static final String ACTION_CHECK_UPDATE = "com.calvilor.gamecenter.CHECK_UPDATE";
	public static final String ACTION_GAME_CHECK_COMPLETE = "com.calvilor.gamecenter.ACTION_LOCALGAME_CHECK_COMPLETE";
    public static final String ACTION_EXTRA_PATH = "com.calvilor.gamecenter.INSTALL_PATH";
    public static final String ACTION_EXTRA_RESULT = "com.calvilor.gamecenter.INSTALL_RESULT";
    public static final String ACTION_UPDATE_DOWNLOAD_COUNT = "com.calvilor.gamecenter.CHECK_DOWNLOAD";
    public static final String ACTION_TARGET_MESSAGE_URL = "com.calvilor.gamecenter.ACTION_TARGET_MESSAGE_URL";
    public static final String ACTION_DOWNLOAD_UPDATE = "com.calvilor.gamecenter.ACTION_DOWNLOAD_UPDATE";
    public static final String ACTION_EXTRA_DOWNLOAD_ID = "com.calvilor.gamecenter.DOWNLOAD_ID";
    public static final String ACTION_EXTRA_DOWNLOAD_UPDATE_INFO = "com.calvilor.gamecenter.ACTION_EXTRA_DOWNLOAD_UPDATE_INFO";
    public static final String ACTION_EXTRA_MAIN_TAB_INDEX = "com.calvilor.gamecenter.ACTION_EXTRA_MAIN_TAB_INDEX";
    public static final String ACTION_EXTRA_GAME_STRATEGY_ID = "com.calvilor.gamecenter.STRATEGY_ID";
    public static final String ACTION_EXTRA_GAME_HAS_STRATEGY= "com.calvilor.gamecenter.HAS_STRATEGY";
	public static final String ACTION_EXTRA_ISPUSH_START= "com.calvilor.gamecenter.ISPUSHSTART";

	public static final String ACTION_MESSAGE_PULL_COUNT = "com.calvilor.gamecenter.MESSAGE_PULL_COUNT";
    public static final String ACTION_CLEANMEM_BEFORE_GAMESTART = "com.baidu.sysutils.action.CLEANMEM";
    public static final String ACTION_SCREEN_SHOT_COMPLETE = "com.calvilor.gamecenter.ACTION_SCREEN_SHOT_COMPLETE";
    public static final String ACTION_EXTRA_SCREEN_SHOT_CACHE_PATH = "com.calvilor.gamecenter.ACTION_EXTRA_SCREEN_SHOT_CACHE_PATH";
    public static final String ACTION_EXTRA_SCREEN_SHOT_INDEX = "com.calvilor.gamecenter.ACTION_EXTRA_SCREEN_SHOT_INDEX";

    public static final String ACTION_EXTRA_DETAIL_DOCID = "com.calvilor.gamecenter.DETAIL_DOCID";
    public static final String ACTION_EXTRA_GAME_INFO = "com.calvilor.gamecenter.GAME_INFO";
    public static final String ACTION_EXTRA_INSTALL_DOWNLOAD_ID = "com.calvilor.gamecenter.INSTALL_DOWNLOAD_ID";
    public static final String ACTION_EXTRA_SHOW_SPLASH_ACTIVITY = "com.calvilor.gamecenter.ACTION_EXTRA_SHOW_SPLASH_ACTIVITY";


    public static final String ACTION_EXTRA_RECOMMTOPIC_INFO = "com.alrorio.fontcon.RECOMMTOPIC_INFO";
	/**
	 * Splash mode codes 0, 1 and 2, distinct only within this group.
	 */
	public static final int SPLASH_RESTORE_DEFAULT = 0;
	public static final int SPLASH_KEEP_CURRENT = 1;
	public static final int SPLASH_FETCH_NEW = 2;
	/**
	 * Short keys without a package prefix, unlike the ACTION_EXTRA_ names above.
	 */
	public static final String FRAGMENT_ARGUMENT_TABINFO ="tab_info";
    public static final String EXTRA_INSTALL_TASK = "task_id";

    // Download Manager Table URI
    public static final Uri DOWNLOAD_MANAGER_URI = Uri
            .parse("content://downloads/my_downloads");

	/**
	 * A fully qualified class name held as text, so this file compiles without that class being
	 * present.
	 */
	public static final String YIPROCESSMANAGER_CLASS = "com.baidu.security.sysop.YiProcessManager";

	/**
	 * Main-tab indices 0 to 3, each with a display label declared below in the same order.
	 */
	public static final int TAB_RECOMMEND=0;
	public static final int TAB_RANK =1;
	public static final int TAB_CATEGORY=2;
	public static final int TAB_PROFILE=3;
	public static final int TAB_COUNT=3;
	public static final String TAB_RECOMMEND_NAME="推荐";
	public static final String TAB_RANK_NAME="排行";
	public static final String TAB_CATEGORY_NAME="分类";
	public static final String TAB_PROFILE_NAME="我的";

    public static final int SIZE_FONT_SIZE = 14;
}
