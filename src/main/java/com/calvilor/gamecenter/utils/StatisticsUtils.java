/*
 * Turns app actions (screen lifecycle, clicks, informational values, and download or install
 * events) into analytics records sent to two sinks: StatService events and UBCStatistic metrics.
 * Most public trackers follow one order: build a descriptive string, pass it to
 * LogToFile.enableUbc, and only when that returns true send a StatService event, submit a UBC
 * record through ubcSubmitClick, ubcSubmitInfo or ubcSubmitEvent, then write a debug log. Those
 * three helpers share one record shape: a group number (1111 click, 1112 info, 1113 event), the
 * current time in whole seconds, a label of the form id + ":" + label, and an extra string. The
 * lifecycle and page methods instead forward to StatService and UBCHelper view tracking behind a
 * null guard, and requestSuccess and requestFail skip the enableUbc check. The class holds only
 * constants, and each call gets the instances it needs through getInstance on the passed Context.
 */
package com.calvilor.gamecenter.utils;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.baidu.yi.sdk.ubc.MetricBuilder;
import com.baidu.yi.sdk.ubc.UBCStatistic;
import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.downloads.DownloadMgr;
import com.calvilor.gamecenter.ubc.UBCHelper;

/**
 * All members are static and every field is a compile-time constant, so callers need no setup
 * beyond a usable Context; each method obtains LogToFile, UBCHelper or UBCStatistic through
 * getInstance on that Context.
 */
public class StatisticsUtils {

    /**
     * Evaluates to "StatisticsUtils" and tags every debug line written here, including the
     * null-guard messages of the lifecycle methods.
     */
    private static final String TAG = StatisticsUtils.class.getSimpleName();

    // metric
    private static final int METRIC_CLICK = 1111;
    /**
     * Evaluates to 1112 (1111 + 1); ubcSubmitInfo passes it as the MetricBuilder group number,
     * which keeps info ids apart from click ids that reuse the same small numbers.
     */
    private static final int METRIC_INFO = METRIC_CLICK + 1;
    /**
     * Evaluates to 1113; ubcSubmitEvent uses it, so event id 1 (download start) and click id 1
     * (top banner) land in different groups even though both labels begin with "1:".
     */
    private static final int METRIC_EVENT = METRIC_INFO + 1;

    // click:
    private static final int METRIC_CLICK_RECOMM_TOP_BANNER = 1;
    /**
     * Click ids become the text before the first colon of the UBC label built by ubcSubmitClick,
     * so a new id must not repeat an existing click id or the two actions become indistinguishable
     * in the click group; reuse across the info and event groups is harmless because their group
     * numbers differ.
     */
    private static final int METRIC_CLICK_RECOMM_TOP_RECOMM = 2;
    private static final int METRIC_CLICK_RECOMM_BOTTOM_BANNER = 3;
    private static final int METRIC_CLICK_RECOMM_BOTTOM_RECOMM = 4;
    private static final int METRIC_CLICK_CATEGORY = 5;
    private static final int METRIC_CLICK_MGR_DELETE = 6;
    private static final int METRIC_CLICK_MGR_DETAIL = 7;
    private static final int METRIC_CLICK_MGR_INSTALL = 8;
    private static final int METRIC_CLICK_MGR_UNINSTALL = 9;
    private static final int METRIC_CLICK_MGR_UPDATE = 10;
    private static final int METRIC_CLICK_MGR_IGNORE = 11;
    private static final int METRIC_CLICK_MGR_UPDATE_ALL = 12;
    private static final int METRIC_CLICK_SETTINGS_NETWORK = 13;
    private static final int METRIC_CLICK_SETTINGS_SAVE_MODEL = 14;
    private static final int METRIC_CLICK_SETTINGS_UPDATE_NOTIFY = 15;
    private static final int METRIC_CLICK_SETTINGS_AUTO_INSTALL = 16;
    private static final int METRIC_CLICK_SETTINGS_PUSH_NOTIFY = 17;
    private static final int METRIC_CLICK_SETTINGS_CONTACT_US = 18;
    /**
     * The numbering jumps from 18 to 20 here; no constant in this class takes 19, so it is free
     * for reuse within the click group.
     */
    private static final int METRIC_CLICK_SETTINGS_CHECK_UPDATE = 20;
    private static final int METRIC_CLICK_DETAIL_DESCRIPTION = 21;
    private static final int METRIC_CLICK_DETAIL_PERMISSION = 22;
    private static final int METRIC_CLICK_DETAIL_GUESS_YOU_LIKE = 23;
    private static final int METRIC_CLICK_SEARCH_BTN = 24;
    private static final int METRIC_CLICK_SEARCH_HOTWORD = 25;
    private static final int METRIC_CLICK_SEARCH_RECOMM = 26;
    private static final int METRIC_CLICK_BOARD_LIST_DOWNLOAD = 27;
    private static final int METRIC_CLICK_BOARD_LIST_DETAIL = 28;
    private static final int METRIC_CLICK_SEARCH_LIST_DOWNLOAD = 29;
    private static final int METRIC_CLICK_SEARCH_LIST_DETAIL = 30;
    private static final int METRIC_CLICK_RECOMM_TOPIC_LIST_DOWNLOAD = 31;
    private static final int METRIC_CLICK_RECOMM_TOPIC_LIST_DETAIL = 32;
    private static final int METRIC_CLICK_CATEGORY_APP_LIST_DOWNLOAD = 33;
    private static final int METRIC_CLICK_CATEGORY_APP_LIST_DETAIL = 34;
    private static final int METRIC_CLICK_PUSH_NOTIFICATION = 35;

    // ads
    private static final int METRIC_CLICK_POP_ADS_SKIP = 36;
    /**
     * The ad-related ids continue the single click numbering rather than starting a new range, and
     * all of them are submitted through ubcSubmitClick under group 1111.
     */
    private static final int METRIC_CLICK_POP_ADS_ONE_KEY_INSTALL = 37;
    private static final int METRIC_CLICK_POP_ADS_OPEN_GAME = 38;
    private static final int METRIC_CLICK_POP_ADS_IMAGE = 39;
    private static final int METRIC_CLICK_SHARE_BTN = 40;
    private static final int METRIC_CLICK_MORE_GAME = 41;
    private static final int METRIC_CLICK_SETTINGS_ROCKET_ENABLED = 42;
    private static final int METRIC_CLICK_UPDATE_IGNORE = 43;
    private static final int METRIC_CLICK_TOPIC_LIST_ITEM = 44;
    private static final int METRIC_CLICK_GAME_STRATEGY_LIST_ITEM = 45;
    private static final int METRIC_CLICK_ADD_GAME = 46;
    private static final int METRIC_CLICK_FOLDER_GAME_DOWNLOAD = 47;
    private static final int METRIC_CLICK_FOLDER_GAME_CHANGE = 48;
    private static final int METRIC_CLICK_COLLECT = 49;
    private static final int METRIC_CLICK_UNCOLLECT = 50;
    private static final int METRIC_CLICK_MY_MSG = 51;
    private static final int METRIC_CLICK_MY_FAVOR = 52;
    private static final int METRIC_CLICK_FAVOR_LIST_ITEM = 53;
    private static final int METRIC_CLICK_RECOMM_BOTTOM_DOWNLOAD = 54;
    private static final int METRIC_CLICK_FIRST_TOPIC_APP_CLICKED = 55;
    private static final int METRIC_CLICK_DETAIL_DOWNLOAD = 56;
    private static final int METRIC_CLICK_DETAIL_INSTALL = 57;
    private static final int METRIC_CLICK_MENU_HELP = 58;
    private static final int METRIC_CLICK_ROOT_DIALOG_CHECKBOX = 59;
    private static final int METRIC_CLICK_ROOT_CLICKED = 60;
    private static final int METRIC_CLICK_SHARE_CONTENT = 61;
    private static final int METRIC_CLICK_TEMPLATE_ITEM_CLICK = 62;
    private static final int METRIC_CLICK_TEMPLATE = 63;
    private static final int METRIC_CLICK_TEMPLATE_CHANGE_FONT = 64;
    private static final int METRIC_CLICK_TEMPLATE_CHANGE_COLOR = 65;
    private static final int METRIC_CLICK_TEMPLATE_CHANGE_SIZE = 66;
    private static final int METRIC_CLICK_TEMPLATE_CHANGE_GRAVITY = 67;
    private static final int METRIC_CLICK_TEMPLATE_SHARE = 68;
    private static final int METRIC_CLICK_TEMPLATE_DOWNLOAD_FONT = 69;
    /**
     * Ids from 70 upward drop the CLICK prefix in their names, yet every one of them is still sent
     * through ubcSubmitClick, so they share the click group and must stay unique against the ids
     * above.
     */
    private static final int METRIC_ENTER_APP_FONT_SETTINGS = 70;
    private static final int METRIC_APP_FONT_SET = 71;
    private static final int METRIC_REACH_MAX_APP = 72;
    private static final int METRIC_XPOSED_DISABLE = 73;
    private static final int METRIC_SEARCH_MENU = 74;
    private static final int METRIC_CLICK_SEARCH_SUGGESTION = 75;
    private static final int METRIC_SET_FONT_TO_SYSTEM = 76;
    private static final int METRIC_SET_FONT_TO_APP = 77;
    private static final int METRIC_RATE_MENU = 78;
    private static final int METRIC_RATE_BUTTON = 79;
    private static final int METRIC_FEEDBACK_BUTTON = 80;
    private static final int METRIC_restoreFontClick = 81;
    private static final int METRIC_diyFontClick = 82;
    /**
     * The sequence jumps from 82 to 86; 85 is declared further down next to the board ids, and 83
     * and 84 are not declared in this class.
     */
    private static final int METRIC_diyFontItemClick = 86;
    private static final int METRIC_pickTttFileBtn = 87;
    private static final int METRIC_uploadTtfFileBtn= 88;
    private static final int METRIC_APP_FONT_COLOR = 89;
    private static final int METRIC_CLICK_TEMPLATE_SHARE_BTN = 91;
    private static final int METRIC_CLICK_TEMPLATE_SHARE_SAVE_BTN = 92;
    /**
     * Declaration order does not follow numeric order: 108 to 114 appear before 85 and the 100 to
     * 107 block, so scan the whole list before picking a new click id.
     */
    private static final int METRIC_tiebaClick = 108;
    private static final int METRIC_goToDownload = 109;
    private static final int METRIC_downloadClickDetail = 110;
    private static final int METRIC_showExitAds = 111;
    private static final int METRIC_clickExitAds = 112;
    private static final int METRIC_installExitAds = 113;
    private static final int METRIC_closeExitAds = 114;
    /**
     * Sent by rateMenuAutoShow; it sits between the 100s by position only and belongs to the same
     * click group.
     */
    private static final int METRIC_RATE_MENU_AUTO = 85;
    /**
     * The 100 to 107 range is used only by the board* click methods near the end of the class,
     * each sending an empty label and the passed name as extra.
     */
    private static final int METRIC_CLICK_BOARD_STORE = 100;
    private static final int METRIC_CLICK_BOARD_ADS= 101;
    private static final int METRIC_CLICK_BOARD_MY_FONT = 102;
    private static final int METRIC_CLICK_BOARD_XPOSED = 103;
    private static final int METRIC_CLICK_BOARD_CARD = 104;
    private static final int METRIC_CLICK_BOARD_TOOL = 105;
    private static final int METRIC_CLICK_BOARD_CAT = 106;
    private static final int METRIC_CLICK_BOARD_MORE = 107;
    // info:
    private static final int METRIC_INFO_LAUNCH_NETWORK_TYPE = 1;
    /**
     * Info ids 1 to 3 overlap click ids 1 to 3, which is allowed because ubcSubmitInfo tags them
     * with group 1112.
     */
    private static final int METRIC_INFO_LAUNCH_INSTALLED_GAME = 2;
    private static final int METRIC_INFO_SEARCH_REQUEST = 3;

    // event:
    private static final int METRIC_EVENT_DOWNLOAD_START = 1;
    /**
     * Event ids run from 1 to 17 without gaps and are sent only through ubcSubmitEvent under group
     * 1113.
     */
    private static final int METRIC_EVENT_DOWNLOAD_SUCCESS = 2;
    private static final int METRIC_EVENT_DOWNLOAD_FAIL = 3;
    private static final int METRIC_EVENT_DOWNLOAD_USER_CANCEL = 4;
    private static final int METRIC_EVENT_DOWNLOAD_AUTO_INSTALL = 5;
    private static final int METRIC_EVENT_REQUEST_SUCCESS = 6;
    private static final int METRIC_EVENT_REQUEST_FAIL = 7;
    private static final int METRIC_EVENT_GAME_INSTALLED = 8;
    private static final int METRIC_EVENT_SHOW_POP_ADS = 9;
    private static final int METRIC_EVENT_DETAIL_ACTIVITY_VISITED = 10;
    private static final int METRIC_EVENT_PASS_INSTALL_AS_STORAGE_LESS = 11;
    private static final int METRIC_EVENT_GAME_STRATEGY_VISITED = 12;
    private static final int METRIC_EVENT_DOWNLOAD_SUCCESS_FROM_WIDGET = 13;
    private static final int METRIC_EVENT_DOWNLOAD_FAIL_FROM_WIDGET = 14;
    private static final int METRIC_EVENT_DATA_STORAGE_STATE = 15;
    private static final int METRIC_EVENT_FONT_INSTALLED = 16;
    private static final int METRIC_EVENT_TEMPLATE_LSIT_SHOW = 17;

    /**
     * Reports a fragment becoming visible; both the fragment and its host activity must be
     * non-null, so a detached fragment whose getActivity() returns null produces only a debug line
     * and no analytics record.
     */
    public static void onResume(Fragment fragment) {
        if (null != fragment && fragment.getActivity() != null) {
            // The host activity, not the fragment, is handed to UBCHelper.getInstance, and the
            // fragment's fully qualified class name is the view key, so onPause(Fragment) on the
            // same fragment reports the identical key.
            UBCHelper.getInstance(fragment.getActivity()).viewOnResume(fragment.getClass().getName());
            // StatService receives the fragment object itself, unlike UBCHelper which receives
            // only its class name.
            StatService.onResume(fragment);
            Log.d(TAG, "onResume: " + fragment.getClass().getName());
        } else {
            Log.d(TAG, "onResume: null pointer for fragment or fragment.getActivity()");
        }
    }

    /**
     * Counterpart of onResume(Fragment) with the same guard; UBCHelper is called before
     * StatService here, matching the resume order for fragments.
     */
    public static void onPause(Fragment fragment) {
        if (null != fragment && fragment.getActivity() != null) {
            UBCHelper.getInstance(fragment.getActivity()).viewOnPause(fragment.getClass().getName());
            StatService.onPause(fragment);
            Log.d(TAG, "onPause: " + fragment.getClass().getName());
        } else {
            Log.d(TAG, "onPause: null pointer for fragment or fragment.getActivity()");
        }
    }

    /**
     * Context variant of the resume hook; only a null context is rejected, and the view key is the
     * context's runtime class name, so an Activity subclass reports under its own class rather
     * than under Context.
     */
    public static void onResume(Context context) {
        if (null != context) {
            StatService.onResume(context);
            UBCHelper.getInstance(context).viewOnResume(context.getClass().getName());
            Log.d(TAG, "onResume: " + context.getClass().getName());
        } else {
            Log.d(TAG, "onResume: null pointer for context");
        }
    }

    /**
     * Pairs with onResume(Context); passing the same object to both yields the same class-name key
     * for viewOnResume and viewOnPause.
     */
    public static void onPause(Context context) {
        if (null != context) {
            StatService.onPause(context);
            UBCHelper.getInstance(context).viewOnPause(context.getClass().getName());
            Log.d(TAG, "onPause: " + context.getClass().getName());
        } else {
            Log.d(TAG, "onPause: null pointer for context");
        }
    }

    /**
     * Tracks a named page rather than a class; TextUtils.isEmpty is true for both null and "", so
     * either skips both sinks and only logs.
     */
    public static void onPageStart(Context context, String pageName) {
        if (null != context && !TextUtils.isEmpty(pageName)) {
            StatService.onPageStart(context, pageName);
            // The page name doubles as the UBC view key here, so onPageEnd must receive exactly
            // the same string to report the matching pause.
            UBCHelper.getInstance(context).viewOnResume(pageName);
            Log.d(TAG, "onPageStart: " + pageName);
        } else {
            Log.d(TAG, "onPageStart: null pointer for context or empty pageName");
        }
    }

    /**
     * Closing half of onPageStart with the same guard; an empty name is logged and nothing is
     * sent, so an unmatched start cannot be closed by passing an empty string.
     */
    public static void onPageEnd(Context context, String pageName) {
        if (null != context && !TextUtils.isEmpty(pageName)) {
            StatService.onPageEnd(context, pageName);
            UBCHelper.getInstance(context).viewOnPause(pageName);
            Log.d(TAG, "onPageEnd: " + pageName);
        } else {
            Log.d(TAG, "onPageEnd: null pointer for context or empty pageName");
        }
    }

    /**
     * Records a visit to a game's detail screen. The gate string is "detailActivityVisited:" +
     * gameName + ":" + docId; when LogToFile allows it, StatService gets the game name as label
     * and UBC gets event 10. For docId "d1" and gameName "G", the UBC label is "10:d1" and the
     * extra is "G".
     */
    public static void detailActivityVisited(Context ctx, String docId, String gameName) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "detailActivityVisited:" + gameName + ":" + docId);
        if (res) {
            /* DEFINE_EVENT_BEGIN(detailActivityVisited) */
            StatService.onEvent(ctx, "detailActivityVisited", gameName);
            // The docId goes into the label and the game name into the extra, the reverse of the
            // StatService call above which only sees the game name.
            ubcSubmitEvent(ctx, METRIC_EVENT_DETAIL_ACTIVITY_VISITED, docId, gameName);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_EVENT_DETAIL_ACTIVITY_VISITED + ":detailActivityVisited: " + gameName + ":"
                    + docId);
        }
    }

    /**
     * Records an install that skipped the storage check; the int version code is turned into text
     * by "" + versionCode, so 42 becomes the extra "42" next to the label "11:" + pkgName.
     */
    public static void passInstallAsStorageLess(Context ctx, String pkgName, int versionCode) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "passInstallAsStorageLess:" + pkgName + ":" + versionCode);
        if (res) {
            StatService.onEvent(ctx, "passInstallAsStorageLess", pkgName);
            ubcSubmitEvent(ctx, METRIC_EVENT_PASS_INSTALL_AS_STORAGE_LESS, pkgName, ""
                    + versionCode);

            Log.d(TAG, METRIC_EVENT_PASS_INSTALL_AS_STORAGE_LESS + ":passInstallAsStorageLess: "
                    + pkgName + ":" + versionCode);
        }
    }

    /**
     * Same flow as detailActivityVisited but with event 12; docId "d9" and name "G" produce the
     * UBC label "12:d9" and extra "G".
     */
    public static void gameStrategyVisited(Context ctx, String docId, String gameName) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "gameStrategyVisited:" + gameName + ":" + docId);
        if (res) {
            /* DEFINE_EVENT_BEGIN(gameStrategyVisited) */
            StatService.onEvent(ctx, "gameStrategyVisited", gameName);
            ubcSubmitEvent(ctx, METRIC_EVENT_GAME_STRATEGY_VISITED, docId, gameName);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_EVENT_GAME_STRATEGY_VISITED + ":gameStrategyVisited: " + gameName + ":"
                    + docId);
        }
    }

    /**
     * Reports a download completed from the widget as event 13, with docId in the label and game
     * name as both the StatService label and the UBC extra.
     */
    public static void gameDownloadSuccessFromWidget(Context ctx, String docId, String gameName) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "gameDownloadSuccessFromWidget" + ":" + gameName + ":" + docId);
        if (res) {
            /* DEFINE_EVENT_BEGIN(gameDownloadSuccessFromWidget) */
            StatService.onEvent(ctx, "gameDownloadSuccessFromWidget", gameName);
            ubcSubmitEvent(ctx, METRIC_EVENT_DOWNLOAD_SUCCESS_FROM_WIDGET, docId, gameName);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_EVENT_DOWNLOAD_SUCCESS_FROM_WIDGET + ":METRIC_EVENT_DOWNLOAD_SUCCESS_FROM_WIDGET: "
                    + gameName + ":" + docId);
        }
    }

    /**
     * Widget cancellation tracker; on the UBC side it submits event 14 (the widget-fail id), so
     * widget cancellations are counted under 14 in the event group while StatService names them
     * gameDownloadCancelFromWidget.
     */
    public static void gameDownloadCancelFromWidget(Context ctx, String docId, String gameName) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "gameDownloadCancelFromWidget" + ":" + gameName + ":" + docId);
        if (res) {
            /* DEFINE_EVENT_BEGIN(gameDownloadCancelFromWidget) */
            StatService.onEvent(ctx, "gameDownloadCancelFromWidget", gameName);
            ubcSubmitEvent(ctx, METRIC_EVENT_DOWNLOAD_FAIL_FROM_WIDGET, docId, gameName);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_EVENT_DOWNLOAD_FAIL_FROM_WIDGET + ":gameDownloadCancelFromWidget: "
                    + gameName + ":" + docId);
        }
    }

    /**
     * Sends only a UBC event, with no StatService call; both longs become decimal text, so total
     * 64000000000 and available 1024 give label "15:64000000000" and extra "1024".
     */
    public static void deviceDataStorageState(Context ctx, long total, long availiable) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "deviceDataStorageState:" + total + ":" + availiable);
        if (res) {
            /* DEFINE_EVENT_BEGIN(deviceDataStorageState) */
            ubcSubmitEvent(ctx, METRIC_EVENT_DATA_STORAGE_STATE, "" + total, "" + availiable);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_EVENT_DATA_STORAGE_STATE + ":deviceDataStorageState: "
                    + total + ":" + availiable);
        }
    }

    /**
     * For a top banner tap, StatService receives the banner position, not the game, and UBC
     * receives click 1 with label "1:" + docid and an empty extra; gameName only appears in the
     * gate string and the log.
     */
    public static void recommTopBannerClick(Context ctx, String gameName, String docid, int bannerPos) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "recommTopBannerClick:" + gameName + ":" + docid + ", bannerPos:" + bannerPos);
        if (res) {
            /* DEFINE_EVENT_BEGIN(recommTopBannerClick) */
            StatService.onEvent(ctx, "recommTopBannerClick", String.valueOf(bannerPos));
            ubcSubmitClick(ctx, METRIC_CLICK_RECOMM_TOP_BANNER, docid, "");
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_RECOMM_TOP_BANNER + ":recommTopBannerClick: "
                    + gameName + ":" + docid);
        }
    }

    /**
     * Index-only variant: index 4 with itemName "Hot" yields StatService label "4", UBC label
     * "2:4" and UBC extra "Hot".
     */
    public static void recommTopRecommClick(Context ctx, int index, String itemName) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "recommTopRecommClick:" + index + ":" + itemName);
        if (res) {
            /* DEFINE_EVENT_BEGIN(recommTopRecommClick) */
            StatService.onEvent(ctx, "recommTopRecommClick", String.valueOf(index));
            ubcSubmitClick(ctx, METRIC_CLICK_RECOMM_TOP_RECOMM, String.valueOf(index), itemName);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_RECOMM_TOP_RECOMM + ":recommTopRecommClick: "
                    + String.valueOf(index) + ":" + itemName);
        }
    }

    /**
     * Same click id 2 as the three-argument overload, but the extra becomes docid instead of
     * itemName, so the extra of click 2 holds either an item name or a docid depending on which
     * overload was called.
     */
    public static void recommTopRecommClick(Context ctx, int index, String itemName, String docid) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "recommTopRecommClick:" + index + ":" + itemName + ":" + docid);
        if (res) {
            /* DEFINE_EVENT_BEGIN(recommTopRecommClick) */
            StatService.onEvent(ctx, "recommTopRecommClick", String.valueOf(index));
            ubcSubmitClick(ctx, METRIC_CLICK_RECOMM_TOP_RECOMM, String.valueOf(index), docid);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_RECOMM_TOP_RECOMM + ":recommTopRecommClick: "
                    + String.valueOf(index) + ":" + itemName + ":" + docid);
        }
    }

    /**
     * Bottom banner counterpart of recommTopBannerClick using click 3; position goes only to
     * StatService and docid only to UBC.
     */
    public static void recommBottomBannerClick(Context ctx, String gameName, String docid, int bannerPos) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "recommBottomBannerClick:" + gameName + ":" + docid + ":" + bannerPos);
        if (res) {
            /* DEFINE_EVENT_BEGIN(recommBottomBannerClick) */
            StatService.onEvent(ctx, "recommBottomBannerClick", String.valueOf(bannerPos));
            ubcSubmitClick(ctx, METRIC_CLICK_RECOMM_BOTTOM_BANNER, docid, "");
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_RECOMM_BOTTOM_BANNER + ":recommBottomBannerClick: "
                    + gameName);
        }
    }

    /**
     * StatService sees the item name while UBC sees the index and docid: index 2, docid "d5" gives
     * label "4:2" and extra "d5".
     */
    public static void recommBottomRecommClick(Context ctx, int index, String itemName, String docid) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "recommBottomRecommClick:" + index + ":" + itemName + ":" + docid);
        if (res) {
            /* DEFINE_EVENT_BEGIN(recommBottomRecommClick) */
            StatService.onEvent(ctx, "recommBottomRecommClick", itemName);
            ubcSubmitClick(ctx, METRIC_CLICK_RECOMM_BOTTOM_RECOMM, String.valueOf(index), docid);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_RECOMM_BOTTOM_RECOMM + ":recommBottomRecommClick: "
                    + String.valueOf(index) + ":" + itemName + ":" + docid);
        }
    }

    /**
     * Category tap: StatService gets the category name, UBC gets click 5 with label "5:" + index
     * and the name as extra, e.g. index 0 and "Puzzle" give "5:0" and extra "Puzzle".
     */
    public static void categoryClick(Context ctx, int index, String categoryName) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "categoryClick:" + index + ":" + categoryName);
        if (res) {
            /* DEFINE_EVENT_BEGIN(categoryClick) */
            StatService.onEvent(ctx, "categoryClick", categoryName);
            ubcSubmitClick(ctx, METRIC_CLICK_CATEGORY, String.valueOf(index), categoryName);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_CATEGORY + ":categoryClick: " + String.valueOf(index)
                    + ":" + categoryName);
        }
    }

    /**
     * Delete from the download manager; status must be non-null because toString() is called on it
     * directly for both sinks, while the final log concatenation would tolerate null.
     */
    public static void mgrClickDelete(Context ctx, DownloadMgr.Download.DownloadState status, String gameName, String docid) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "mgrClickDelete:" + gameName + ":" + docid);
        if (res) {
            /* DEFINE_EVENT_BEGIN(mgrClickDelete) */
            StatService.onEvent(ctx, "mgrClickDelete", status.toString());
            // The state's toString() text becomes the extra, so the UBC record carries docid as
            // label and the download state as extra.
            ubcSubmitClick(ctx, METRIC_CLICK_MGR_DELETE, docid, status.toString());
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_MGR_DELETE + ":mgrClickDelete: " + gameName + ":" + docid
                    + ":" + status);
        }
    }

    /**
     * Detail open from the manager list, click 7: label "7:" + docid, empty extra, with only the
     * game name going to StatService.
     */
    public static void mgrClickDetail(Context ctx, String gameName, String docid) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "mgrClickDetail:" + gameName + ":" + docid);
        if (res) {
            /* DEFINE_EVENT_BEGIN(mgrClickDetail) */
            StatService.onEvent(ctx, "mgrClickDetail", gameName);
            ubcSubmitClick(ctx, METRIC_CLICK_MGR_DETAIL, docid, "");
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_MGR_DETAIL + ":mgrClickDetail: " + docid);
        }
    }

    /**
     * Same shape as mgrClickDetail but with click id 110 and its own StatService event name, so
     * the two entry points can be told apart.
     */
    public static void downloadClickDetail(Context ctx, String gameName, String docid) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "downloadClickDetail:" + gameName + ":" + docid);
        if (res) {
            /* DEFINE_EVENT_BEGIN(downloadClickDetail) */
            StatService.onEvent(ctx, "downloadClickDetail", gameName);
            ubcSubmitClick(ctx, METRIC_downloadClickDetail, docid, "");
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_downloadClickDetail + ":downloadClickDetail: " + docid);
        }
    }

    /**
     * Install from the manager, click 8; docid is the UBC label and the extra is empty.
     */
    public static void mgrClickInstall(Context ctx, String gameName, String docid) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "mgrClickInstall:" + gameName + ":" + docid);
        if (res) {
            /* DEFINE_EVENT_BEGIN(mgrClickInstall) */
            StatService.onEvent(ctx, "mgrClickInstall", gameName);
            ubcSubmitClick(ctx, METRIC_CLICK_MGR_INSTALL, docid, "");
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_MGR_INSTALL + ":mgrClickInstall: " + docid);
        }
    }

    /**
     * Uninstall from the manager, click 9, with the same docid label and empty extra as the
     * install tracker.
     */
    public static void mgrClickUninstall(Context ctx, String gameName, String docid) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "mgrClickUninstall:" + gameName + ":" + docid);
        if (res) {
            /* DEFINE_EVENT_BEGIN(mgrClickUninstall) */
            StatService.onEvent(ctx, "mgrClickUninstall", gameName);
            ubcSubmitClick(ctx, METRIC_CLICK_MGR_UNINSTALL, docid, "");
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_MGR_UNINSTALL + ":mgrClickUninstall: " + docid);
        }
    }

    /**
     * Update from the manager, click 10; the new version string travels as the UBC extra, e.g.
     * docid "d3" and "2.1" give label "10:d3" and extra "2.1".
     */
    public static void mgrClickUpdate(Context ctx, String gameName, String newVersion, String docid) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "mgrClickUpdate:" + gameName + ":" + newVersion + ":" + docid);
        if (res) {
            /* DEFINE_EVENT_BEGIN(mgrClickUpdate) */
            StatService.onEvent(ctx, "mgrClickUpdate", gameName);
            ubcSubmitClick(ctx, METRIC_CLICK_MGR_UPDATE, docid, newVersion);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_MGR_UPDATE + ":mgrClickUpdate: " + gameName + ":"
                    + newVersion + ":" + docid);
        }
    }

    /**
     * Ignore-update tap, click 11, carrying docid and new version exactly as mgrClickUpdate does.
     */
    public static void mgrClickIgnore(Context ctx, String gameName, String newVersion, String docid) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "mgrClickIgnore:" + gameName + ":" + newVersion + ":" + docid);
        if (res) {
            /* DEFINE_EVENT_BEGIN(mgrClickIgnore) */
            StatService.onEvent(ctx, "mgrClickIgnore", gameName);
            ubcSubmitClick(ctx, METRIC_CLICK_MGR_IGNORE, docid, newVersion);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_MGR_IGNORE + ":mgrClickIgnore: " + gameName + ":"
                    + newVersion + ":" + docid);
        }
    }

    /**
     * Booleans are rendered as "true" or "false"; version "1.2" with isIgnore true yields
     * StatService label "1.2:true", UBC label "43:1.2" and extra "true".
     */
    public static void updateIgnoreClick(Context ctx, String gcVersionName, boolean isIgnore) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "updateIgnoreClick:" + gcVersionName + ":" + isIgnore);
        if (res) {
            StatService.onEvent(ctx, "updateIgnoreClick", gcVersionName + ":" + isIgnore);
            ubcSubmitClick(ctx, METRIC_CLICK_UPDATE_IGNORE, gcVersionName, "" + isIgnore);
            Log.d(TAG, METRIC_CLICK_UPDATE_IGNORE + ":updateIgnoreClick: " + gcVersionName + ":"
                    + isIgnore);
        }
    }

    /**
     * The update count becomes the label, so 5 pending updates produce "12:5" with an empty extra.
     */
    public static void mgrClickUpdateAll(Context ctx, int totalCount) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("mgrClickUpdateAll:" + totalCount);
        if (res) {
            /* DEFINE_EVENT_BEGIN(mgrClickUpdateAll) */
            StatService.onEvent(ctx, "mgrClickUpdateAll", String.valueOf(totalCount));
            ubcSubmitClick(ctx, METRIC_CLICK_MGR_UPDATE_ALL, String.valueOf(totalCount), "");
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_MGR_UPDATE_ALL + ":mgrClickUpdateAll: "
                    + String.valueOf(totalCount));
        }
    }

    /**
     * Toggle trackers like this one put the new state in the label: turning the option on sends
     * "13:true", off sends "13:false", with an empty extra.
     */
    public static void settingsItemNetwork(Context ctx, boolean open) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("settingsItemNetwork:" + open);
        if (res) {
            /* DEFINE_EVENT_BEGIN(settingsItemNetwork) */
            StatService.onEvent(ctx, "settingsItemNetwork", String.valueOf(open));
            ubcSubmitClick(ctx, METRIC_CLICK_SETTINGS_NETWORK, String.valueOf(open), "");
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_SETTINGS_NETWORK + ":settingsItemNetwork: " + String.valueOf(open));
        }
    }

    /**
     * Same toggle pattern with click 14, so the save-mode switch reports "14:true" or "14:false".
     */
    public static void settingsItemSaveModel(Context ctx, boolean open) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("settingsItemSaveModel:" + open);
        if (res) {
            /* DEFINE_EVENT_BEGIN(settingsItemSaveModel) */
            StatService.onEvent(ctx, "settingsItemSaveModel", String.valueOf(open));
            ubcSubmitClick(ctx, METRIC_CLICK_SETTINGS_SAVE_MODEL, String.valueOf(open), "");
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_SETTINGS_SAVE_MODEL + ":settingsItemSaveModel: " + String.valueOf(open));
        }
    }

    /**
     * Toggle pattern with click 15 for the update-notification switch.
     */
    public static void settingsItemUpdateNotify(Context ctx, boolean open) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "settingsItemUpdateNotify:" + open);
        if (res) {
            /* DEFINE_EVENT_BEGIN(settingsItemUpdateNotify) */
            StatService.onEvent(ctx, "settingsItemUpdateNotify", String.valueOf(open));
            ubcSubmitClick(ctx, METRIC_CLICK_SETTINGS_UPDATE_NOTIFY, String.valueOf(open), "");
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_SETTINGS_UPDATE_NOTIFY + ":settingsItemUpdateNotify: "
                    + String.valueOf(open));
        }
    }

    /**
     * Toggle pattern with click 16 for the auto-install switch.
     */
    public static void settingsItemAutoInstall(Context ctx, boolean open) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "settingsItemAutoInstall:" + open);
        if (res) {
            /* DEFINE_EVENT_BEGIN(settingsItemAutoInstall) */
            StatService.onEvent(ctx, "settingsItemAutoInstall", String.valueOf(open));
            ubcSubmitClick(ctx, METRIC_CLICK_SETTINGS_AUTO_INSTALL, String.valueOf(open), "");
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_SETTINGS_AUTO_INSTALL + ":settingsItemAutoInstall: "
                    + String.valueOf(open));
        }
    }

    /**
     * Reports only to UBC (click 42) and makes no StatService call, unlike the neighbouring
     * settings toggles.
     */
    public static void settingsRocketEabled(Context ctx, boolean open) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "settingsItemAutoInstall:" + open);
        if (res) {
            /* DEFINE_EVENT_BEGIN(settingsRocketEabled) */
            ubcSubmitClick(ctx, METRIC_CLICK_SETTINGS_ROCKET_ENABLED, String.valueOf(open), "");
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_SETTINGS_ROCKET_ENABLED + ":settingsRocketEabled: "
                    + String.valueOf(open));
        }
    }

    /**
     * Toggle pattern with click 17 for the push-notification switch.
     */
    public static void settingsItemPushNotify(Context ctx, boolean open) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "settingsItemPushNotify:" + open);
        if (res) {
            /* DEFINE_EVENT_BEGIN(settingsItemPushNotify) */
            StatService.onEvent(ctx, "settingsItemPushNotify", String.valueOf(open));
            ubcSubmitClick(ctx, METRIC_CLICK_SETTINGS_PUSH_NOTIFY, String.valueOf(open), "");
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_SETTINGS_PUSH_NOTIFY + ":settingsItemPushNotify: "
                    + String.valueOf(open));
        }
    }

    /**
     * No arguments beyond the context, so both UBC label and extra are empty and the label ends up
     * as "18:".
     */
    public static void settingsItemContactUs(Context ctx) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("settingsItemContactUs");
        if (res) {
            /* DEFINE_EVENT_BEGIN(settingsItemContactUs) */
            StatService.onEvent(ctx, "settingsItemContactUs", "");
            ubcSubmitClick(ctx, METRIC_CLICK_SETTINGS_CONTACT_US, "", "");
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_SETTINGS_CONTACT_US + ":settingsItemContactUs:");
        }
    }

    /**
     * The update-check outcome is the label: "20:true" when an update was found, "20:false"
     * otherwise.
     */
    public static void settingsItemCheckUpate(Context ctx, boolean hasUpdate) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "settingsItemCheckUpate:" + hasUpdate);
        if (res) {
            /* DEFINE_EVENT_BEGIN(settingsItemCheckUpate) */
            StatService.onEvent(ctx, "settingsItemCheckUpate", String.valueOf(hasUpdate));
            ubcSubmitClick(ctx, METRIC_CLICK_SETTINGS_CHECK_UPDATE, String.valueOf(hasUpdate), "");
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_SETTINGS_CHECK_UPDATE + ":settingsItemCheckUpate: "
                    + String.valueOf(hasUpdate));
        }
    }

    /**
     * Root switch tap, click 60, with the checked state as label text.
     */
    public static void rootClicked(Context ctx, boolean checked) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("rootClicked:" + checked);
        if (res) {
            StatService.onEvent(ctx, "rootClicked", String.valueOf(checked));
            ubcSubmitClick(ctx, METRIC_CLICK_ROOT_CLICKED, String.valueOf(checked), "");
            Log.d(TAG, METRIC_CLICK_ROOT_CLICKED + ":rootClicked: " + String.valueOf(checked));
        }
    }

    /**
     * Checkbox inside the root dialog, click 59, reported with the same "true"/"false" label as
     * rootClicked.
     */
    public static void rootDialogCheckbox(Context ctx, boolean checked) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("rootDialogCheckbox:" + checked);
        if (res) {
            StatService.onEvent(ctx, "rootDialogCheckbox", String.valueOf(checked));
            ubcSubmitClick(ctx, METRIC_CLICK_ROOT_DIALOG_CHECKBOX, String.valueOf(checked), "");
            Log.d(TAG, METRIC_CLICK_ROOT_DIALOG_CHECKBOX + ":rootDialogCheckbox: " + String.valueOf(checked));
        }
    }

    /**
     * Sends the fixed text "click" as both StatService label and UBC label, giving "58:click" with
     * an empty extra.
     */
    public static void menuHelpClick(Context ctx) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("menuHelpClick:");
        if (res) {
            StatService.onEvent(ctx, "menuHelpClick", "click");
            ubcSubmitClick(ctx, METRIC_CLICK_MENU_HELP, "click", "");
            Log.d(TAG, METRIC_CLICK_MENU_HELP + ":menuHelpClick: ");
        }
    }


    /**
     * Fixed-label tracker: the method name itself is the label, so UBC receives
     * "87:pickTttFileBtn".
     */
    public static void pickTttFileBtn(Context ctx) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("pickTttFileBtn:");
        if (res) {
            StatService.onEvent(ctx, "pickTttFileBtn", "pickTttFileBtn");
            ubcSubmitClick(ctx, METRIC_pickTttFileBtn, "pickTttFileBtn", "");
            Log.d(TAG, METRIC_pickTttFileBtn + ":pickTttFileBtn: ");
        }
    }

    /**
     * Fixed-label tracker like pickTttFileBtn, producing "88:uploadTtfFileBtn".
     */
    public static void uploadTtfFileBtn(Context ctx) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("uploadTtfFileBtn:");
        if (res) {
            StatService.onEvent(ctx, "uploadTtfFileBtn", "uploadTtfFileBtn");
            ubcSubmitClick(ctx, METRIC_uploadTtfFileBtn, "uploadTtfFileBtn", "");
            Log.d(TAG, METRIC_uploadTtfFileBtn + ":uploadTtfFileBtn: ");
        }
    }

    /**
     * Expand or collapse of the description section, click 21, with the open state as label.
     */
    public static void detailDescription(Context ctx, boolean open) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("detailDescription:" + open);
        if (res) {
            /* DEFINE_EVENT_BEGIN(detailDescription) */
            StatService.onEvent(ctx, "detailDescription", String.valueOf(open));
            ubcSubmitClick(ctx, METRIC_CLICK_DETAIL_DESCRIPTION, String.valueOf(open), "");
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_DETAIL_DESCRIPTION + ":detailDescription: " + String.valueOf(open));
        }
    }

    /**
     * Expand or collapse of the permission section, click 22, using the same boolean label as
     * detailDescription.
     */
    public static void detailPermission(Context ctx, boolean open) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("detailPermission:" + open);
        if (res) {
            /* DEFINE_EVENT_BEGIN(detailPermission) */
            StatService.onEvent(ctx, "detailPermission", String.valueOf(open));
            ubcSubmitClick(ctx, METRIC_CLICK_DETAIL_PERMISSION, String.valueOf(open), "");
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_DETAIL_PERMISSION + ":detailPermission: " + String.valueOf(open));
        }
    }

    // infos
    public static void launchNetworkType(Context ctx, String type) {
        // Reports the launch network type as info 1 in group 1112; a type of "wifi" becomes label
        // "1:wifi" with an empty value.
        boolean res = LogToFile.getInstance(ctx).enableUbc("launchNetworkType:" + type);
        if (res) {
            /* DEFINE_INFO_BEGIN(launchNetworkType) */
            StatService.onEvent(ctx, "launchNetworkType", type);
            // Goes through ubcSubmitInfo, so the empty string here is the info value that becomes
            // the builder's extra field.
            ubcSubmitInfo(ctx, METRIC_INFO_LAUNCH_NETWORK_TYPE, type, "");
            /* DEFINE_INFO_END */

            Log.d(TAG, METRIC_INFO_LAUNCH_NETWORK_TYPE + ":launchNetworkType: " + type);
        }
    }

    // Intentionally does nothing.
    private static void checkString(String str) {
    }

    /**
     * Records an installed game as info 2 with docid in the label and version as the value; no
     * StatService event is sent, and gameName reaches only the gate string and log.
     */
    public static void localInstalledGame(Context ctx, String gameName, String version, String docid) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "localInstalledGame:" + gameName + ":" + version + ":" + docid);
        if (res) {
            /* DEFINE_EVENT_BEGIN(localInstalledGame) */
            checkString(gameName);
            ubcSubmitInfo(ctx, METRIC_INFO_LAUNCH_INSTALLED_GAME, docid, version);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_INFO_LAUNCH_INSTALLED_GAME + ":localInstalledGame: " + gameName
                    + ":" + version);
        }
    }

    //search
    public static void searchBtnClick(Context ctx, String searchWord) {
        // A search-button press produces up to two UBC records: click 24 with the word as label
        // (e.g. "24:chess") and then info 3 via searchRequest.
        boolean res = LogToFile.getInstance(ctx).enableUbc("searchBtnClick:" + searchWord);
        if (res) {
            /* DEFINE_EVENT_BEGIN(searchBtnClick) */
            checkString(searchWord);
            StatService.onEvent(ctx, "searchBtnClick", searchWord);
            ubcSubmitClick(ctx, METRIC_CLICK_SEARCH_BTN, searchWord, "");
            // searchRequest runs its own enableUbc check with a "searchRequest:" prefix, so the
            // info record can be suppressed even when this click was allowed.
            searchRequest(ctx, searchWord);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_SEARCH_BTN + ":searchBtnClick: " + searchWord);
        }
    }

    /**
     * Hot-word tap: StatService and UBC label both use the index, the word goes in the UBC extra,
     * and the search itself is then recorded by searchRequest.
     */
    public static void searchHotwordClick(Context ctx, int index, String searchWord) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "searchHotwordClick:" + index + ":" + searchWord);
        if (res) {
            /* DEFINE_EVENT_BEGIN(searchHotwordClick) */
            checkString(searchWord);
            StatService.onEvent(ctx, "searchHotwordClick", String.valueOf(index));
            ubcSubmitClick(ctx, METRIC_CLICK_SEARCH_HOTWORD, String.valueOf(index), searchWord);
            searchRequest(ctx, searchWord);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_SEARCH_HOTWORD + ":searchHotwordClick: " + String.valueOf(index)
                    + ":" + searchWord);
        }
    }

    /**
     * The word fills both UBC label and extra, e.g. "75:chess" with extra "chess", before
     * searchRequest records the query.
     */
    public static void searchSuggestionClick(Context ctx, String searchWord) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("searchSuggestionClick:" + searchWord);
        if (res) {
            /* DEFINE_EVENT_BEGIN(searchSuggestionClick) */
            checkString(searchWord);
            StatService.onEvent(ctx, "searchSuggestionClick", searchWord);
            ubcSubmitClick(ctx, METRIC_CLICK_SEARCH_SUGGESTION, searchWord, searchWord);
            searchRequest(ctx, searchWord);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_SEARCH_SUGGESTION + ":searchSuggestionClick: " + searchWord);
        }
    }

    /**
     * Recommended-item tap on the search screen, click 26: index in the label, docid as extra.
     */
    public static void searchRecommClick(Context ctx, int index, String docid) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "searchRecommClick:" + index + ":" + docid);
        if (res) {
            /* DEFINE_EVENT_BEGIN(searchRecommClick) */
            StatService.onEvent(ctx, "searchRecommClick", String.valueOf(index));
            ubcSubmitClick(ctx, METRIC_CLICK_SEARCH_RECOMM, String.valueOf(index), docid);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_SEARCH_RECOMM + ":searchRecommClick: " + String.valueOf(index)
                    + ":" + docid);
        }
    }

    /**
     * Reached only from the three search-click trackers above; it submits info 3 with the word as
     * label, so the query "chess" becomes "3:chess" with an empty value.
     */
    private static void searchRequest(Context ctx, String word) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("searchRequest:" + word);
        if (res) {
            /* DEFINE_INFO_BEGIN(searchRequest) */
            checkString(word);
            StatService.onEvent(ctx, "searchRequest", word);
            ubcSubmitInfo(ctx, METRIC_INFO_SEARCH_REQUEST, word, "");
            /* DEFINE_INFO_END */

            Log.d(TAG, METRIC_INFO_SEARCH_REQUEST + ":searchRequest: " + word);
        }
    }

    /**
     * Related-item tap on the detail screen, click 23: label "23:" + index, extra docid.
     */
    public static void detailGuessYouLike(Context ctx, int index, String docid) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "detailGuessYouLike:" + index + ":" + docid);
        if (res) {
            /* DEFINE_EVENT_BEGIN(detailGuessYouLike) */
            StatService.onEvent(ctx, "detailGuessYouLike", String.valueOf(index));
            ubcSubmitClick(ctx, METRIC_CLICK_DETAIL_GUESS_YOU_LIKE, String.valueOf(index), docid);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_DETAIL_GUESS_YOU_LIKE + ":detailGuessYouLike: "
                    + String.valueOf(index) + ":" + docid);
        }
    }

    /**
     * Download tap on a ranking board; boardType selects which StatService event name is used,
     * while the UBC click 27 record is the same for every type.
     */
    public static void boardListDownloadClick(Context ctx, String docId, String gameName, int boardType) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "boardListDownloadClick:" + docId + ":" + gameName + ":" + boardType);
        if (res) {
            // Only types 0, 1 and 2 are mapped; any other value sends no StatService event at all
            // but still reaches the UBC submission below.
            if (boardType == 0) {
                StatService.onEvent(ctx, "onLineBoardListDownloadClick", gameName);
            } else if (boardType == 1) {
                StatService.onEvent(ctx, "hotBoardListDownloadClick", gameName);
            } else if (boardType == 2) {
                StatService.onEvent(ctx, "rocketUpBoardListDownloadClick", gameName);
            }
            // Type is folded into the extra: docId "d4", gameName "G" and boardType 1 give label
            // "27:d4" and extra "G:1".
            ubcSubmitClick(ctx, METRIC_CLICK_BOARD_LIST_DOWNLOAD, docId, gameName + ":" + boardType);
            Log.d(TAG, METRIC_CLICK_BOARD_LIST_DOWNLOAD + ":boardListDownloadClick: " + docId + ":" + gameName + ":" + boardType);
        }
    }

    /**
     * Detail tap on a ranking board with the same 0/1/2 mapping as the download tracker; its gate
     * string leaves out docId, though UBC click 28 still carries it as label.
     */
    public static void boardListDetailClick(Context ctx, String docId, String gameName, int boardType) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "boardListDetailClick:" + gameName + ":" + boardType);
        if (res) {
            if (boardType == 0) {
                StatService.onEvent(ctx, "onLineBoardListDetailClick", gameName);
            } else if (boardType == 1) {
                StatService.onEvent(ctx, "hotBoardListDetailClick", gameName);
            } else if (boardType == 2) {
                StatService.onEvent(ctx, "rocketUpBoardListDetailClick", gameName);
            }
            ubcSubmitClick(ctx, METRIC_CLICK_BOARD_LIST_DETAIL, docId, gameName + ":" + boardType);
            Log.d(TAG, METRIC_CLICK_BOARD_LIST_DETAIL + ":boardListDetailClick: " + docId + ":" + gameName + ":" + boardType);
        }
    }

    /**
     * String.valueOf on a String argument resolves to the Object overload, so a null game name
     * becomes the text "null" for StatService; UBC gets click 29 with the index as label and the
     * name as extra.
     */
    public static void searchListDownloadClick(Context ctx, int index, String gameName) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "searchListDownloadClick:" + index + ":" + gameName);
        if (res) {
            /* DEFINE_EVENT_BEGIN(searchListDownloadClick) */
            StatService.onEvent(ctx, "searchListDownloadClick", String.valueOf(gameName));
            ubcSubmitClick(ctx, METRIC_CLICK_SEARCH_LIST_DOWNLOAD, String.valueOf(index),
                    gameName);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_SEARCH_LIST_DOWNLOAD + ":searchListDownloadClick: "
                    + String.valueOf(index) + ":" + gameName);
        }
    }

    /**
     * Detail tap in search results; StatService receives the index here, not the game name, while
     * UBC click 30 mirrors the download tracker.
     */
    public static void searchListDetailClick(Context ctx, int index, String gameName) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "searchListDetailClick:" + index + ":" + gameName);
        if (res) {
            /* DEFINE_EVENT_BEGIN(searchListDetailClick) */
            StatService.onEvent(ctx, "searchListDetailClick", String.valueOf(index));
            ubcSubmitClick(ctx, METRIC_CLICK_SEARCH_LIST_DETAIL, String.valueOf(index), gameName);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_SEARCH_LIST_DETAIL + ":searchListDetailClick: "
                    + String.valueOf(index) + ":" + gameName);
        }
    }


    /**
     * StatService label combines topic and game as "topic:game"; UBC click 31 uses the game name
     * as label and docid as extra, so the topic is not part of the UBC record.
     */
    public static void recommTopicAppListDownloadClick(Context ctx, String gameNae, String docid,
                                                       String topicName) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "recommTopicAppListDownloadClick:" + gameNae + ":" + docid + ":" + topicName);
        if (res) {
            /* DEFINE_EVENT_BEGIN(recommTopicAppListDownloadClick) */
            StatService.onEvent(ctx, "recommTopicAppListDownloadClick", topicName + ":" + gameNae);
            ubcSubmitClick(ctx, METRIC_CLICK_RECOMM_TOPIC_LIST_DOWNLOAD, gameNae, docid);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_RECOMM_TOPIC_LIST_DOWNLOAD + ":recommTopicAppListDownloadClick: "
                    + gameNae + ":" + docid + ":" + topicName);
        }
    }

    /**
     * Detail counterpart of the topic download tracker with click 32 and the same label layout.
     */
    public static void recommTopicAppListDetailClick(Context ctx, String gameNae, String docid,
                                                     String topicName) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "recommTopicAppListDetailClick:" + gameNae + ":" + docid + ":" + topicName);
        if (res) {
            /* DEFINE_EVENT_BEGIN(recommTopicAppListDetailClick) */
            StatService.onEvent(ctx, "recommTopicAppListDetailClick", topicName + ":" + gameNae);
            ubcSubmitClick(ctx, METRIC_CLICK_RECOMM_TOPIC_LIST_DETAIL, gameNae, docid);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_RECOMM_TOPIC_LIST_DETAIL + ":recommTopicAppListDetailClick: "
                    + gameNae + ":" + docid + ":" + topicName);
        }
    }

    /**
     * Category list download tap, click 33: category in the label, game name as extra, and both
     * joined with ":" for StatService.
     */
    public static void categoryAppListDownloadClick(Context ctx, String categoryName, String gameName) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "categoryAppListDownloadClick:" + categoryName + ":" + gameName);
        if (res) {
            /* DEFINE_EVENT_BEGIN(categoryAppListDownloadClick) */
            StatService.onEvent(ctx, "categoryAppListDownloadClick", categoryName + ":"
                    + gameName);
            ubcSubmitClick(ctx, METRIC_CLICK_CATEGORY_APP_LIST_DOWNLOAD, categoryName, gameName);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_CATEGORY_APP_LIST_DOWNLOAD
                    + ":categoryAppListDownloadClick: " + categoryName + ":" + gameName);
        }
    }

    /**
     * Detail counterpart of the category download tracker, click 34, same layout.
     */
    public static void categoryAppListDetailClick(Context ctx, String categoryName, String gameName) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "categoryAppListDetailClick:" + categoryName + ":" + gameName);
        if (res) {
            /* DEFINE_EVENT_BEGIN(categoryAppListDetailClick) */
            StatService.onEvent(ctx, "categoryAppListDetailClick", categoryName + ":"
                    + gameName);
            ubcSubmitClick(ctx, METRIC_CLICK_CATEGORY_APP_LIST_DETAIL, categoryName, gameName);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_CLICK_CATEGORY_APP_LIST_DETAIL + ":categoryAppListDetailClick: "
                    + categoryName + ":" + gameName);
        }
    }

    // event
    public static void downloadStart(Context ctx, BaseAppListAdapter.RankAppInfo appInfo) {
        // appInfo must be non-null because its fields are read while building the gate string. The
        // UBC extra joins package, channel and position with colons, so "com.a", 3 and 7 give
        // "com.a:3:7" under label "1:" + docid.
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "downloadStart:" + appInfo.appName + ":" + appInfo.appName + ":" + appInfo.docid
                        + ":" + appInfo.packageName + ":"+appInfo.mChannelId + ":" + appInfo.mPosition);
        if (res) {
            /* DEFINE_EVENT_BEGIN(downloadStart) */
            checkString(appInfo.appName);
            StatService.onEvent(ctx, "downloadStart", appInfo.appName);
            // Download start is event 1 in group 1113, distinct from click 1 by its group number.
            ubcSubmitEvent(ctx, METRIC_EVENT_DOWNLOAD_START, appInfo.docid, appInfo.packageName + ":" +appInfo.mChannelId + ":" + appInfo.mPosition);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_EVENT_DOWNLOAD_START + ":downloadStart: " + appInfo.appName);
        }
    }

    /**
     * Same record layout as downloadStart, with event 2 and the app name as StatService label.
     */
    public static void downloadSuccess(Context ctx, BaseAppListAdapter.RankAppInfo appInfo) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "downloadSuccess:" + appInfo.appName + ":" + appInfo.docid + ":" + appInfo.packageName + ":" + appInfo.mChannelId + ":" + appInfo.mPosition);
        if (res) {
            /* DEFINE_EVENT_BEGIN(downloadSuccess) */
            checkString(appInfo.appName);
            StatService.onEvent(ctx, "downloadSuccess", appInfo.appName);
            ubcSubmitEvent(ctx, METRIC_EVENT_DOWNLOAD_SUCCESS, appInfo.docid, appInfo.packageName  + ":" +appInfo.mChannelId + ":" + appInfo.mPosition);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_EVENT_DOWNLOAD_SUCCESS + ":downloadSuccess: " + appInfo.appName);
        }
    }

    /**
     * The failure reason is both the StatService label and a fourth field of the UBC extra:
     * package "com.a", channel 3, position 7 and reason "timeout" give "com.a:3:7:timeout".
     */
    public static void downloadFail(Context ctx, String reason, BaseAppListAdapter.RankAppInfo appInfo) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "downloadFail:" + appInfo.appName + ":" + appInfo.appName + ":" + appInfo.docid + ":" + appInfo.packageName + ":"+appInfo.mChannelId + ":" + appInfo.mPosition);
        if (res) {
            /* DEFINE_EVENT_BEGIN(downloadFail) */
            checkString(appInfo.appName);
            StatService.onEvent(ctx, "downloadFail", reason);
            ubcSubmitEvent(ctx, METRIC_EVENT_DOWNLOAD_FAIL, appInfo.docid, appInfo.packageName  + ":"+appInfo.mChannelId + ":" + appInfo.mPosition+ ":" + reason);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_EVENT_DOWNLOAD_FAIL + ":downloadFail: " + reason);
        }
    }

    /**
     * Same layout as downloadStart with event 4, recorded when the user cancels.
     */
    public static void downloadUserCancel(Context ctx, BaseAppListAdapter.RankAppInfo appInfo) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "downloadUserCancel:" + appInfo.appName + ":" + appInfo.appName + ":" + appInfo.docid + ":" + appInfo.packageName + ":"+appInfo.mChannelId + ":" + appInfo.mPosition);
        if (res) {
            /* DEFINE_EVENT_BEGIN(downloadUserCancel) */
            checkString(appInfo.appName);
            StatService.onEvent(ctx, "downloadUserCancel", appInfo.appName);
            ubcSubmitEvent(ctx, METRIC_EVENT_DOWNLOAD_USER_CANCEL, appInfo.docid, appInfo.packageName + ":"+appInfo.mChannelId + ":" + appInfo.mPosition);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_EVENT_DOWNLOAD_USER_CANCEL + ":downloadUserCancel: " + appInfo.appName);
        }
    }

    /**
     * Auto-install after download, event 5, with docid as label and name as extra.
     */
    public static void downloadedAutoInstall(Context ctx, String name, String docid) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "downloadedAutoInstall:" + name + ":" + docid + ":" + name + ":" + docid);
        if (res) {
            /* DEFINE_EVENT_BEGIN(downloadedAutoInstall) */
            checkString(name);
            StatService.onEvent(ctx, "downloadedAutoInstall", name);
            ubcSubmitEvent(ctx, METRIC_EVENT_DOWNLOAD_AUTO_INSTALL, docid, name);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_EVENT_DOWNLOAD_AUTO_INSTALL + ":downloadedAutoInstall: " + name);
        }
    }

    /**
     * Unlike the gated trackers, this reports unconditionally: there is no enableUbc check, so
     * every call sends both records, e.g. type "list" becomes label "6:list".
     */
    public static void requestSuccess(Context ctx, String type) {
        StatService.onEvent(ctx, "requestSuccess", type);
        ubcSubmitEvent(ctx, METRIC_EVENT_REQUEST_SUCCESS, type, "");

        Log.d(TAG, METRIC_EVENT_REQUEST_SUCCESS + ":requestSuccess: " + type);
    }

    /**
     * Also ungated; StatService gets "type:errorInfo" as one label while UBC splits them into
     * label "7:" + type and extra errorInfo.
     */
    public static void requestFail(Context ctx, String type, String errorInfo) {
        StatService.onEvent(ctx, "requestFail", type + ":" + errorInfo);
        ubcSubmitEvent(ctx, METRIC_EVENT_REQUEST_FAIL, type, errorInfo);

        Log.d(TAG, METRIC_EVENT_REQUEST_FAIL + ":requestFail: " + type + ":" + errorInfo);
    }

    /**
     * Submits UBC event 16 with docid in the label and the name in the extra; docid "f2" and name
     * "Sans" give "16:f2" and extra "Sans".
     */
    public static void fontInstalled(Context ctx, String gameName, String docid) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "localInstalledGame:" + gameName + ":" + docid + ":" );
        if (res) {
            /* DEFINE_EVENT_BEGIN(fontInstalled) */
            checkString(gameName);
            StatService.onEvent(ctx, "localInstalledGame", gameName);
            ubcSubmitEvent(ctx, METRIC_EVENT_FONT_INSTALLED, docid, gameName);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_EVENT_FONT_INSTALLED + ":gameInstalled: " + gameName
                    + ":" + docid + ":");
        }
    }

    public static void templateListShow(Context ctx, String templateName) {
        // Logged before the gate check, so this debug line appears even when enableUbc returns
        // false and nothing is reported.
        Log.d(TAG, METRIC_EVENT_TEMPLATE_LSIT_SHOW + ":templateListShow: " + templateName);
        boolean res = LogToFile.getInstance(ctx).enableUbc("templateListShow:" + templateName);
        if (res) {
			/* DEFINE_EVENT_BEGIN(templateListShow) */
            StatService.onEvent(ctx, "templateListShow", templateName);
            // The label part is empty, so every record reads "17:" and the template name travels
            // only in the extra.
            ubcSubmitEvent(ctx, METRIC_EVENT_TEMPLATE_LSIT_SHOW, "", templateName);
        }
    }

    /**
     * Installed game, event 8: docid as label and version name as extra, with the game name going
     * only to StatService.
     */
    public static void gameInstalled(Context ctx, String gameName, String docid, String versionName) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "gameInstalled:" + gameName + ":" + docid + ":" + versionName);
        if (res) {
            /* DEFINE_EVENT_BEGIN(gameInstalled) */
            checkString(gameName);
            StatService.onEvent(ctx, "gameInstalled", gameName);
            ubcSubmitEvent(ctx, METRIC_EVENT_GAME_INSTALLED, docid, versionName);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_EVENT_GAME_INSTALLED + ":gameInstalled: " + gameName + ":" + docid
                    + ":" + versionName);
        }
    }

    /**
     * Pop-up ad shown, event 9, laid out like gameInstalled with docid label and version extra.
     */
    public static void showPopAds(Context ctx, String gameName, String docid, String versionName) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "showPopAds:" + gameName + ":" + docid + ":" + versionName);
        if (res) {
            /* DEFINE_EVENT_BEGIN(showPopAds) */
            checkString(gameName);
            StatService.onEvent(ctx, "showPopAds", gameName);
            ubcSubmitEvent(ctx, METRIC_EVENT_SHOW_POP_ADS, docid, versionName);
            /* DEFINE_EVENT_END */

            Log.d(TAG, METRIC_EVENT_SHOW_POP_ADS + ":showPopAds: " + gameName + ":" + docid + ":"
                    + versionName);
        }
    }

    /**
     * Shared sink for every click tracker: builds one MetricBuilder in group 1111 and submits it.
     * Click 5 with label "0" and extra "Puzzle" becomes label "5:0" and extra "Puzzle"; the last
     * argument is the constant (short) 1 for every record.
     */
    private static void ubcSubmitClick(Context ctx, int eventId, String label, String extraInfo) {

        // Milliseconds are divided by 1000 before the int cast, so 12345678 ms becomes 12345 s;
        // the cast holds the value only while the seconds count is at most 2147483647.
        MetricBuilder builder = new MetricBuilder(METRIC_CLICK,
                (int) (System.currentTimeMillis() / 1000), String.valueOf(eventId) + ":" + label,
                extraInfo, (short) 1);
        // UBCStatistic.getInstance is called on every submission with the user id and integer
        // channel read from AppUtils at that moment.
        UBCStatistic.getInstance(ctx, AppUtils.getUid(ctx),AppUtils.getIntAppChannel(ctx)).submit(builder);
    }

    /**
     * Same record shape as ubcSubmitClick in group 1112; the info value is placed where the click
     * helper puts its extra.
     */
    private static void ubcSubmitInfo(Context ctx, int infoId, String infoLabel, String infoValue) {

        MetricBuilder builder = new MetricBuilder(METRIC_INFO,
                (int) (System.currentTimeMillis() / 1000), String.valueOf(infoId) + ":" + infoLabel,
                infoValue, (short) 1);
        UBCStatistic.getInstance(ctx, AppUtils.getUid(ctx),AppUtils.getIntAppChannel(ctx)).submit(builder);
    }

    /**
     * Same record shape in group 1113, used by the event trackers and by the ungated request
     * trackers.
     */
    private static void ubcSubmitEvent(Context ctx, int eventId, String eventLabel, String extraInfo) {

        MetricBuilder builder = new MetricBuilder(METRIC_EVENT,
                (int) (System.currentTimeMillis() / 1000), String.valueOf(eventId) + ":" + eventLabel,
                extraInfo, (short) 1);
        UBCStatistic.getInstance(ctx, AppUtils.getUid(ctx),AppUtils.getIntAppChannel(ctx)).submit(builder);
    }

    /**
     * Push notification tap, click 35: the action is label and extraInfo passes through unchanged
     * as extra, so caller formatting shows up as-is in the record.
     */
    public static void pushNotificationClick(Context ctx, String action, String extraInfo) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "pushNotificationClick:" + action + ":" + extraInfo);
        if (res) {
            StatService.onEvent(ctx, "pushNotificationClick", action);
            ubcSubmitClick(ctx, METRIC_CLICK_PUSH_NOTIFICATION, action, extraInfo);
            Log.d(TAG, METRIC_CLICK_PUSH_NOTIFICATION + ":pushNotificationClick: " + action);
        }
    }

    /**
     * Skip tap on the pop-up ad, click 36: docid label and the version code string as extra.
     */
    public static void popAdsSkipClick(Context ctx, String gameName, String docid, String versionCode) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "popAdsSkipClick:" + gameName + ":" + docid + ":" + versionCode);
        if (res) {
            checkString(gameName);
            StatService.onEvent(ctx, "popAdsSkipClick", gameName);
            ubcSubmitClick(ctx, METRIC_CLICK_POP_ADS_SKIP, docid, versionCode);
            Log.d(TAG, METRIC_CLICK_POP_ADS_SKIP + ":popAdsSkipClick: " + gameName);
        }
    }

    /**
     * One-key install tap on the pop-up ad, click 37, laid out like popAdsSkipClick.
     */
    public static void popAdsOneKeyInstallClick(Context ctx, String gameName, String docid, String versionName) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "popAdsOneKeyInstallClick:" + gameName + ":" + docid + ":" + versionName);
        if (res) {
            checkString(gameName);
            StatService.onEvent(ctx, "popAdsOneKeyInstallClick", gameName);
            ubcSubmitClick(ctx, METRIC_CLICK_POP_ADS_ONE_KEY_INSTALL, docid, versionName);
            Log.d(TAG, METRIC_CLICK_POP_ADS_ONE_KEY_INSTALL + ":popAdsOneKeyInstallClick: " + gameName);
        }
    }

    /**
     * Open-game tap on the pop-up ad, click 38, same docid and version layout.
     */
    public static void popAdsOpenGameClick(Context ctx, String gameName, String docid, String versionName) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "popAdsOpenGameClick:" + gameName + ":" + docid + ":" + versionName);
        if (res) {
            checkString(gameName);
            StatService.onEvent(ctx, "popAdsOpenGameClick", gameName);
            ubcSubmitClick(ctx, METRIC_CLICK_POP_ADS_OPEN_GAME, docid, versionName);
            Log.d(TAG, METRIC_CLICK_POP_ADS_OPEN_GAME + ":popAdsOpenGameClick: " + gameName);
        }
    }

    /**
     * Tap on the pop-up ad image, click 39, same layout as the other pop-up ad trackers.
     */
    public static void popAdsImageClick(Context ctx, String gameName, String docid, String versionName) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "popAdsImageClick:" + gameName + ":" + docid + ":" + versionName);
        if (res) {
            checkString(gameName);
            StatService.onEvent(ctx, "popAdsImageClick", gameName);
            ubcSubmitClick(ctx, METRIC_CLICK_POP_ADS_IMAGE, docid, versionName);
            Log.d(TAG, METRIC_CLICK_POP_ADS_IMAGE + ":popAdsImageClick: " + gameName);
        }
    }

    /**
     * The gate string holds only the share target package; StatService gets the app name, UBC gets
     * label "40:" + sharePkg with appName as extra.
     */
    public static void shareBtnClick(Context ctx, String sharePkg, String appName) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("shareBtnClick:" + sharePkg);
        if (res) {
            StatService.onEvent(ctx, "shareBtnClick", appName);
            ubcSubmitClick(ctx, METRIC_CLICK_SHARE_BTN, sharePkg, appName);
            Log.d(TAG, METRIC_CLICK_SHARE_BTN + ":shareBtnClick: " + sharePkg + ":" + appName);
        }
    }

    /**
     * No parameters, so the literal "click" fills StatService label, UBC label and UBC extra,
     * producing "41:click".
     */
    public static void moreGameTextViewClick(Context ctx) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("moreGameTextViewClick");
        if (res) {
            StatService.onEvent(ctx, "moreGameTextViewClick", "click");
            ubcSubmitClick(ctx, METRIC_CLICK_MORE_GAME, "click", "click");
            Log.d(TAG, METRIC_CLICK_MORE_GAME + ":moreGameTextViewClick");
        }
    }

    /**
     * The gate string is joined without a separator, e.g. "topListItemClickedtopicName = T,
     * position = 2"; UBC click 44 gets the topic as label and the position text as extra.
     */
    public static void topListItemClicked(Context ctx, String topicName, int position) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("topListItemClicked" + "topicName = "
                + topicName + ", position = " + position);
        if (res) {
            StatService.onEvent(ctx, "topListItemClicked", topicName);
            ubcSubmitClick(ctx, METRIC_CLICK_TOPIC_LIST_ITEM, topicName, "" + position);
            Log.d(TAG, METRIC_CLICK_TOPIC_LIST_ITEM + ":" + "topListItemClicked" + "topicName = " + topicName
                    + ", position = " + position);
        }
    }

    /**
     * Strategy list tap, click 45: game name as label, position as extra, e.g. "45:G" with extra
     * "2".
     */
    public static void gameStrategyListItemClicked(Context ctx, String gameName, int position) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "gameStrategyListItemClicked, gameName = " + gameName + ", position = " + position);
        if (res) {
            StatService.onEvent(ctx, "gameStrategyListItemClicked", gameName);
            ubcSubmitClick(ctx, METRIC_CLICK_GAME_STRATEGY_LIST_ITEM, gameName, "" + position);
            Log.d(TAG, METRIC_CLICK_GAME_STRATEGY_LIST_ITEM + ":" + "gameStrategyListItemClicked, gameName = "
                    + gameName + ", position = " + position);
        }
    }

    /**
     * Parameterless add-game tap; both UBC fields are empty, so the label is just "46:".
     */
    public static void addGameClicked(Context ctx) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("addGameClicked");
        if (res) {
            StatService.onEvent(ctx, "addGameClicked", "addGameClicked");
            ubcSubmitClick(ctx, METRIC_CLICK_ADD_GAME, "", "");
            Log.d(TAG, METRIC_CLICK_ADD_GAME + ":addGameClicked");
        }
    }

    /**
     * Parameterless share tracker, click 61, with an empty label and extra like addGameClicked.
     */
    public static void shareContent(Context ctx) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("shareContent");
        if (res) {
            StatService.onEvent(ctx, "shareContent", "shareContent");
            ubcSubmitClick(ctx, METRIC_CLICK_SHARE_CONTENT, "", "");
            Log.d(TAG, METRIC_CLICK_SHARE_CONTENT + ":shareContent");
        }
    }


    /**
     * The game name goes only in the extra; the label is empty, producing "47:".
     */
    public static void folderGameDownloadClicked(Context ctx, String gameName) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "folderGameDownloadClicked:" + gameName);
        if (res) {
            StatService.onEvent(ctx, "folderGameDownloadClicked", gameName);
            ubcSubmitClick(ctx, METRIC_CLICK_FOLDER_GAME_DOWNLOAD, "", gameName);
            Log.d(TAG, METRIC_CLICK_FOLDER_GAME_DOWNLOAD + ":folderGameDownloadClicked:"
                    + gameName);
        }
    }

    /**
     * Parameterless folder change tap, click 48.
     */
    public static void folderGameChangeClicked(Context ctx) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("folderGameChangeClicked");
        if (res) {
            StatService.onEvent(ctx, "folderGameChangeClicked", "folderGameChangeClicked");
            ubcSubmitClick(ctx, METRIC_CLICK_FOLDER_GAME_CHANGE, "", "");
            Log.d(TAG, METRIC_CLICK_FOLDER_GAME_CHANGE + ":folderGameChangeClicked");
        }
    }

    /**
     * Favourite-add tap, click 49: game name label and docId extra; docId is not part of the gate
     * string.
     */
    public static void collectGameClicked(Context ctx, String gameName, String docId) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "collectGameClicked:" + gameName);
        if (res) {
            StatService.onEvent(ctx, "collectGameClicked", gameName);
            ubcSubmitClick(ctx, METRIC_CLICK_COLLECT, gameName, docId);
            Log.d(TAG, METRIC_CLICK_COLLECT + ":collectGameClicked");
        }
    }

    /**
     * Favourite-remove tap, click 50, same layout as collectGameClicked.
     */
    public static void unCollectGameClicked(Context ctx, String gameName, String docId) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "unCollectGameClicked:" + gameName);
        if (res) {
            StatService.onEvent(ctx, "unCollectGameClicked", gameName);
            ubcSubmitClick(ctx, METRIC_CLICK_UNCOLLECT, gameName, docId);
            Log.d(TAG, METRIC_CLICK_UNCOLLECT + ":unCollectGameClicked");
        }
    }

    /**
     * A null uid is replaced with "" only after the gate, so the gate string contains the text
     * "null" while StatService and UBC receive an empty string.
     */
    public static void myMessageClicked(Context ctx, String uid) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "myMessageClicked:" + uid);
        if (res) {
            if (uid == null) {
                uid = "";
            }
            StatService.onEvent(ctx, "myMessageClicked", uid);
            ubcSubmitClick(ctx, METRIC_CLICK_MY_MSG, "", uid);
            Log.d(TAG, METRIC_CLICK_MY_MSG + ":myMessageClicked");
        }
    }

    /**
     * Same null-to-empty handling as myMessageClicked, with click 52.
     */
    public static void myFavorClicked(Context ctx, String uid) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "myFavorClicked:" + uid);
        if (res) {
            if (uid == null) {
                uid = "";
            }
            StatService.onEvent(ctx, "myFavorClicked", uid);
            ubcSubmitClick(ctx, METRIC_CLICK_MY_FAVOR, "", uid);
            Log.d(TAG, METRIC_CLICK_MY_FAVOR + ":myFavorClicked");
        }
    }

    /**
     * Favourites list tap, click 53, with an empty label and the game name as extra.
     */
    public static void favorListItemClicked(Context ctx, String gameName) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("favorListItemClicked:"
                + gameName);
        if (res) {
            StatService.onEvent(ctx, "favorListItemClicked", gameName);
            ubcSubmitClick(ctx, METRIC_CLICK_FAVOR_LIST_ITEM, "", gameName);
            Log.d(TAG, METRIC_CLICK_FAVOR_LIST_ITEM + ":favorListItemClicked");
        }
    }

    /**
     * Download tap in the bottom recommendations, click 54: index label, docid extra, item name to
     * StatService.
     */
    public static void recommBottomDownlloadClick(Context ctx, int index, String itemName, String docid) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "recommBottomDownlloadClick:" + index + ":" + itemName + ":" + docid);
        if (res) {
            StatService.onEvent(ctx, "recommBottomDownlloadClick", itemName);
            ubcSubmitClick(ctx, METRIC_CLICK_RECOMM_BOTTOM_DOWNLOAD, String.valueOf(index), docid);
            Log.d(TAG, METRIC_CLICK_RECOMM_BOTTOM_DOWNLOAD + ":recommBottomDownlloadClick: "
                    + String.valueOf(index) + ":" + itemName + ":" + docid);
        }
    }

    /**
     * First topic item tap, click 55: app name label, position text as extra.
     */
    public static void firstTopItemAppClicked(Context ctx, String appName, int position) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("firstTopItemAppClicked" + "appName = "
                + appName + ", position = " + position);
        if (res) {
            StatService.onEvent(ctx, "firstTopItemAppClicked", appName);
            ubcSubmitClick(ctx, METRIC_CLICK_FIRST_TOPIC_APP_CLICKED, appName, "" + position);
            Log.d(TAG, METRIC_CLICK_FIRST_TOPIC_APP_CLICKED + ":" + "firstTopItemAppClicked"
                    + "appName = " + appName + ", position = " + position);
        }
    }

    /**
     * Download button on the detail screen, click 56: app name label, docId extra.
     */
    public static void gameDetailDownloadBtnClicked(Context ctx, String appName, String docId) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("gameDetailDownloadBtnClicked"
                + "appName = " + appName + ", docId = " + docId);
        if (res) {
            StatService.onEvent(ctx, "gameDetailDownloadBtnClicked", appName);
            ubcSubmitClick(ctx, METRIC_CLICK_DETAIL_DOWNLOAD, appName, docId);
            Log.d(TAG, METRIC_CLICK_DETAIL_DOWNLOAD + ":" + "gameDetailDownloadBtnClicked"
                    + "appName = " + appName + ", docId = " + docId);
        }
    }

    /**
     * Install button on the detail screen, click 57, same layout as the download button.
     */
    public static void gameDetailInstallBtnClicked(Context ctx, String appName, String docId) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("gameDetailInstallBtnClicked"
                + "appName = " + appName + ", docId = " + docId);
        if (res) {
            StatService.onEvent(ctx, "gameDetailInstallBtnClicked", appName);
            ubcSubmitClick(ctx, METRIC_CLICK_DETAIL_INSTALL, appName, docId);
            Log.d(TAG, METRIC_CLICK_DETAIL_INSTALL + ":" + "gameDetailInstallBtnClicked"
                    + "appName = " + appName + ", docId = " + docId);
        }
    }

    /**
     * Font settings entry for an app, click 70: app name label, package name extra.
     */
    public static void enterAppFontSettingsActivity(Context ctx, String appName, String pkgName) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("enterAppFontSettingsActivity"
                + "appName = " + appName + ", pkgName = " + pkgName);
        if (res) {
            StatService.onEvent(ctx, "enterAppFontSettingsActivity", appName);
            ubcSubmitClick(ctx, METRIC_ENTER_APP_FONT_SETTINGS, appName, pkgName);
            Log.d(TAG, METRIC_ENTER_APP_FONT_SETTINGS + ":" + "enterAppFontSettingsActivity"
                    + "appName = " + appName + ", pkgName = " + pkgName);
        }
    }

    /**
     * Font applied to an app, click 71; StatService gets "app:font" while UBC splits them into
     * label and extra.
     */
    public static void appFontSet(Context ctx, String appName, String fontName) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("appFontSet"
                + "appName = " + appName + ", fontName = " + fontName);
        if (res) {
            StatService.onEvent(ctx, "appFontSet", appName + ":" + fontName);
            ubcSubmitClick(ctx, METRIC_APP_FONT_SET, appName, fontName);
            Log.d(TAG, METRIC_APP_FONT_SET + ":" + "appFontSet"
                    + "appName = " + appName + ", fontName = " + fontName);
        }
    }

    /**
     * The int colour is rendered in signed decimal, so 0xFFFF0000 becomes "-65536" in both
     * StatService and UBC extra.
     */
    public static void appFontColor(Context ctx, String appName, int fontColor) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("appFontColor"
                + "appName = " + appName + ", fontColor = " + fontColor);
        if (res) {
            StatService.onEvent(ctx, "appFontColor", appName + ":" + fontColor);
            ubcSubmitClick(ctx, METRIC_APP_FONT_COLOR, appName, "" + fontColor);
            Log.d(TAG, METRIC_APP_FONT_COLOR + ":" + "appFontColor"
                    + "appName = " + appName + ", fontColor = " + fontColor);
        }
    }

    /**
     * The int is converted once and reused for every field: 3 yields StatService label "3", UBC
     * label "72:3" and extra "3".
     */
    public static void reachFontMaxLimit(Context ctx, int time) {
        String value = String.valueOf(time);
        boolean res = LogToFile.getInstance(ctx).enableUbc("reachFontMaxLimit" + "value = " + value);
        if (res) {
            StatService.onEvent(ctx, "reachFontMaxLimit", value);
            ubcSubmitClick(ctx, METRIC_REACH_MAX_APP, value, value);
            Log.d(TAG, METRIC_REACH_MAX_APP + ":" + "reachFontMaxLimit" + "time = " + value);
        }
    }

    /**
     * Template tap, click 63: empty label and the position as extra, so position 4 gives "63:" and
     * "4".
     */
    public static void templateClick(Context ctx, int pos) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("templateClick" + "pos = " + pos);
        if (res) {
            StatService.onEvent(ctx, "templateClick", "" + pos);
            ubcSubmitClick(ctx, METRIC_CLICK_TEMPLATE, "", "" + pos);
            Log.d(TAG, METRIC_CLICK_TEMPLATE + ":" + "templateClick" + "pos = " + pos);
        }
    }

    /**
     * Restore-font tap, click 81, with the same empty-label and position-extra layout as
     * templateClick.
     */
    public static void restoreFontClick(Context ctx, int pos) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("restoreFontClick" + "pos = " + pos);
        if (res) {
            StatService.onEvent(ctx, "restoreFontClick", "" + pos);
            ubcSubmitClick(ctx, METRIC_restoreFontClick, "", "" + pos);
            Log.d(TAG, METRIC_restoreFontClick + ":" + "restoreFontClick" + "pos = " + pos);
        }
    }

    /**
     * tiebaClick sends click 108 with an empty label and the position as extra.
     */
    public static void tiebaClick(Context ctx, int pos) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("tiebaClick" + "pos = " + pos);
        if (res) {
            StatService.onEvent(ctx, "tiebaClick", "" + pos);
            ubcSubmitClick(ctx, METRIC_tiebaClick, "", "" + pos);
            Log.d(TAG, METRIC_tiebaClick + ":" + "tiebaClick" + "pos = " + pos);
        }
    }

    /**
     * "" + name turns a null name into "null" for both StatService and the UBC extra, so a null
     * input is still reported.
     */
    public static void diyFontClick(Context ctx, String name) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("diyFontClick" + "name = " + name);
        if (res) {
            StatService.onEvent(ctx, "diyFontClick", "" + name);
            ubcSubmitClick(ctx, METRIC_diyFontClick, "", "" + name);
            Log.d(TAG, METRIC_diyFontClick + ":" + "diyFontClick" + "name = " + name);
        }
    }

    /**
     * Same layout as diyFontClick with click 86.
     */
    public static void diyFontItemClick(Context ctx, String name) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("diyFontItemClick" + "name = " + name);
        if (res) {
            StatService.onEvent(ctx, "diyFontItemClick", "" + name);
            ubcSubmitClick(ctx, METRIC_diyFontItemClick, "", "" + name);
            Log.d(TAG, METRIC_diyFontItemClick + ":" + "diyFontItemClick" + "name = " + name);
        }
    }

    /**
     * Template editing trackers from here on share one layout: empty label and the template id as
     * extra, e.g. id 12 gives "64:" and "12".
     */
    public static void templateChangeFontClick(Context ctx, int tplId) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("templateChangeFontClick" + "tplId = " + tplId);
        if (res) {
            StatService.onEvent(ctx, "templateChangeFontClick", "" + tplId);
            ubcSubmitClick(ctx, METRIC_CLICK_TEMPLATE_CHANGE_FONT, "", "" + tplId);
            Log.d(TAG, METRIC_CLICK_TEMPLATE_CHANGE_FONT + ":" + "templateChangeFontClick" + "tplId = " + tplId);
        }
    }

    /**
     * Colour change in the template editor, click 65, template id as extra.
     */
    public static void templateChangeColorClick(Context ctx, int tplId) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("templateChangeColorClick" + "tplId = " + tplId);
        if (res) {
            StatService.onEvent(ctx, "templateChangeColorClick", "" + tplId);
            ubcSubmitClick(ctx, METRIC_CLICK_TEMPLATE_CHANGE_COLOR, "", "" + tplId);
            Log.d(TAG, METRIC_CLICK_TEMPLATE_CHANGE_COLOR + ":" + "templateChangeColorClick" + "tplId = " + tplId);
        }
    }

    /**
     * Size change in the template editor, click 66, template id as extra.
     */
    public static void templateChangeSizeClick(Context ctx, int tplId) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("templateChangeSizeClick" + "tplId = " + tplId);
        if (res) {
            StatService.onEvent(ctx, "templateChangeSizeClick", "" + tplId);
            ubcSubmitClick(ctx, METRIC_CLICK_TEMPLATE_CHANGE_SIZE, "", "" + tplId);
            Log.d(TAG, METRIC_CLICK_TEMPLATE_CHANGE_SIZE + ":" + "templateChangeFontClick" + "tplId = " + tplId);
        }
    }

    /**
     * Gravity change in the template editor, click 67, template id as extra.
     */
    public static void templateChangeGravityClick(Context ctx, int tplId) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("templateChangeGravityClick" + "tplId = " + tplId);
        if (res) {
            StatService.onEvent(ctx, "templateChangeGravityClick", "" + tplId);
            ubcSubmitClick(ctx, METRIC_CLICK_TEMPLATE_CHANGE_GRAVITY, "", "" + tplId);
            Log.d(TAG, METRIC_CLICK_TEMPLATE_CHANGE_GRAVITY + ":" + "templateChangeGravityClick" + "tplId = " + tplId);
        }
    }

    /**
     * Template share, click 68, template id as extra.
     */
    public static void templateShareClick(Context ctx, int tplId) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("templateShareClick" + "tplId = " + tplId);
        if (res) {
            StatService.onEvent(ctx, "templateShareClick", "" + tplId);
            ubcSubmitClick(ctx, METRIC_CLICK_TEMPLATE_SHARE, "", "" + tplId);
            Log.d(TAG, METRIC_CLICK_TEMPLATE_SHARE + ":" + "templateShareClick" + "tplId = " + tplId);
        }
    }

    /**
     * Share button in the template share view, click 91, template id as extra.
     */
    public static void templateShareBtnClick(Context ctx, int tplId) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("templateShareBtnClick" + "tplId = " + tplId);
        if (res) {
            StatService.onEvent(ctx, "templateShareBtnClick", "" + tplId);
            ubcSubmitClick(ctx, METRIC_CLICK_TEMPLATE_SHARE_BTN, "", "" + tplId);
            Log.d(TAG, METRIC_CLICK_TEMPLATE_SHARE_BTN + ":" + "templateShareBtnClick" + "tplId = " + tplId);
        }
    }

    /**
     * Save button in the template share view, click 92, template id as extra.
     */
    public static void templateShareSaveBtnClick(Context ctx, int tplId) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("templateShareSaveBtnClick" + "tplId = " + tplId);
        if (res) {
            StatService.onEvent(ctx, "templateShareSaveBtnClick", "" + tplId);
            ubcSubmitClick(ctx, METRIC_CLICK_TEMPLATE_SHARE_SAVE_BTN, "", "" + tplId);
            Log.d(TAG, METRIC_CLICK_TEMPLATE_SHARE_SAVE_BTN + ":" + "templateShareSaveBtnClick" + "tplId = " + tplId);
        }
    }

    /**
     * Font download from a template, click 69, template id as extra.
     */
    public static void templateDlFontClick(Context ctx, int tplId) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("templateDlFontClick" + "tplId = " + tplId);
        if (res) {
            StatService.onEvent(ctx, "templateDlFontClick", "" + tplId);
            ubcSubmitClick(ctx, METRIC_CLICK_TEMPLATE_DOWNLOAD_FONT, "", "" + tplId);
            Log.d(TAG, METRIC_CLICK_TEMPLATE_DOWNLOAD_FONT + ":" + "templateDlFontClick" + "tplId = " + tplId);
        }
    }

    /**
     * The long id becomes the label and the board name the extra, e.g. id 900 on board "hot" gives
     * "62:900" and "hot".
     */
    public static void templateListItemClick(Context ctx, String boardName, long id) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("templateDlFontClick" + "id = " + id
                + ", pos = " + boardName);
        if (res) {
            StatService.onEvent(ctx, "templateListItemClick", boardName);
            ubcSubmitClick(ctx, METRIC_CLICK_TEMPLATE_ITEM_CLICK, "" + id, "" + boardName);
            Log.d(TAG, METRIC_CLICK_TEMPLATE_ITEM_CLICK + ":" + "templateDlFontClick"
                    + "id = " + id
                    + ", pos = " + boardName);
        }
    }

    /**
     * Reports the module-disabled state as click 73: version as label and "model:md5" as extra,
     * with all three joined for StatService.
     */
    public static void xposedDisable(Context ctx, String model, int version, String md5) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("xposedDisable" + "version = " + version
                + ", model = " + model + ", md5= " + md5);
        if (res) {
            StatService.onEvent(ctx, "xposedDisable", model + ":" + version + ":" + md5);
            ubcSubmitClick(ctx, METRIC_XPOSED_DISABLE, "" + version, model + ":" + md5);
            Log.d(TAG, METRIC_XPOSED_DISABLE + ":" + "xposedDisable" + "version = " + version
                    + ", model = " + model + ":" + md5);
        }
    }

    /**
     * Search menu tap, click 74; the method name is used as the fixed label.
     */
    public static void searchMenuClick(Context ctx) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("searchMenuClick");
        if (res) {
            StatService.onEvent(ctx, "searchMenuClick", "searchMenuClick");
            ubcSubmitClick(ctx, METRIC_SEARCH_MENU, "searchMenuClick", "");
            Log.d(TAG, METRIC_SEARCH_MENU + ":searchMenuClick");
        }
    }

    /**
     * Rate menu tap, click 78, with the method name as fixed label.
     */
    public static void rateMenuClick(Context ctx) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("rateMenuClick");
        if (res) {
            StatService.onEvent(ctx, "rateMenuClick", "rateMenuClick");
            ubcSubmitClick(ctx, METRIC_RATE_MENU, "rateMenuClick", "");
            Log.d(TAG, METRIC_RATE_MENU + ":rateMenuClick");
        }
    }

    /**
     * Automatic display of the rate prompt, sent through the click group as id 85 with a fixed
     * label.
     */
    public static void rateMenuAutoShow(Context ctx) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("rateMenuAutoShow");
        if (res) {
            StatService.onEvent(ctx, "rateMenuAutoShow", "rateMenuAutoShow");
            ubcSubmitClick(ctx, METRIC_RATE_MENU_AUTO, "rateMenuAutoShow", "");
            Log.d(TAG, METRIC_RATE_MENU_AUTO + ":rateMenuAutoShow");
        }
    }

    /**
     * Rate button tap, click 79, fixed label.
     */
    public static void rateMenuButton(Context ctx) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("rateMenuButton");
        if (res) {
            StatService.onEvent(ctx, "rateMenuButton", "rateMenuButton");
            ubcSubmitClick(ctx, METRIC_RATE_BUTTON, "rateMenuButton", "");
            Log.d(TAG, METRIC_RATE_BUTTON + ":rateMenuButton");
        }
    }

    /**
     * Feedback button tap, click 80, fixed label.
     */
    public static void feedbackMenuButton(Context ctx) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("feedbackMenuButton");
        if (res) {
            StatService.onEvent(ctx, "feedbackMenuButton", "feedbackMenuButton");
            ubcSubmitClick(ctx, METRIC_FEEDBACK_BUTTON, "feedbackMenuButton", "");
            Log.d(TAG, METRIC_FEEDBACK_BUTTON + ":feedbackMenuButton");
        }
    }

    /**
     * The docid fills both label and extra, so "d6" yields "76:d6" and "d6".
     */
    public static void setFontToSystem(Context ctx, String docid) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("setFontToSystem, docid = " + docid);
        if (res) {
            StatService.onEvent(ctx, "setFontToSystem", docid);
            ubcSubmitClick(ctx, METRIC_SET_FONT_TO_SYSTEM, docid, docid);
            Log.d(TAG, METRIC_SET_FONT_TO_SYSTEM + ":" + "setFontToSystem"
                    + "docid = " + docid);
        }
    }

    /**
     * Same double-docid layout as setFontToSystem with click 77.
     */
    public static void setFontToApp(Context ctx, String docid) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("setFontToApp, docid = " + docid);
        if (res) {
            StatService.onEvent(ctx, "setFontToApp", docid);
            ubcSubmitClick(ctx, METRIC_SET_FONT_TO_APP, docid, docid);
            Log.d(TAG, METRIC_SET_FONT_TO_APP + ":" + "setFontToApp"
                    + "docid = " + docid);
        }
    }

    /**
     * Board trackers from here share one layout: empty label and the passed name as extra, so name
     * "x" under click 100 gives "100:" and "x".
     */
    public static void boardFontStoreClick(Context ctx, String name) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("boardFontStoreClick" + "name = " + name);
        if (res) {
            StatService.onEvent(ctx, "boardFontStoreClick", name);
            ubcSubmitClick(ctx, METRIC_CLICK_BOARD_STORE, "", name);
            Log.d(TAG, METRIC_CLICK_BOARD_STORE + ":" + "boardFontStoreClick" + "name = " + name);
        }
    }

    /**
     * Board ads tap, click 101, name as extra.
     */
    public static void boardAdsClick(Context ctx, String name) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("boardAdsClick" + "name = " + name);
        if (res) {
            StatService.onEvent(ctx, "boardAdsClick", name);
            ubcSubmitClick(ctx, METRIC_CLICK_BOARD_ADS, "", name);
            Log.d(TAG, METRIC_CLICK_BOARD_ADS + ":" + "boardAdsClick" + "name = " + name);
        }
    }

    /**
     * Board my-font tap, click 102, name as extra.
     */
    public static void boardMyFontClick(Context ctx, String name) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("boardMyFontClick" + "name = " + name);
        if (res) {
            StatService.onEvent(ctx, "boardMyFontClick", name);
            ubcSubmitClick(ctx, METRIC_CLICK_BOARD_MY_FONT, "", name);
            Log.d(TAG, METRIC_CLICK_BOARD_MY_FONT + ":" + "boardMyFontClick" + "name = " + name);
        }
    }

    /**
     * Board entry tap for click 103, name as extra.
     */
    public static void boardXposedClick(Context ctx, String name) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("boardXposedClick" + "name = " + name);
        if (res) {
            StatService.onEvent(ctx, "boardXposedClick", name);
            ubcSubmitClick(ctx, METRIC_CLICK_BOARD_XPOSED, "", name);
            Log.d(TAG, METRIC_CLICK_BOARD_XPOSED + ":" + "templateClick" + "name = " + name);
        }
    }

    /**
     * Board card tap, click 104, name as extra.
     */
    public static void boardCardClick(Context ctx, String name) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("boardCardClick" + "name = " + name);
        if (res) {
            StatService.onEvent(ctx, "boardCardClick", name);
            ubcSubmitClick(ctx, METRIC_CLICK_BOARD_CARD, "", name);
            Log.d(TAG, METRIC_CLICK_BOARD_CARD + ":" + "boardCardClick" + "name = " + name);
        }
    }

    /**
     * Board tool tap, click 105, name as extra.
     */
    public static void boardToolClick(Context ctx, String name) {
        boolean res = LogToFile.getInstance(ctx).enableUbc("boardToolClick" + "name = " + name);
        if (res) {
            StatService.onEvent(ctx, "boardToolClick", name);
            ubcSubmitClick(ctx, METRIC_CLICK_BOARD_TOOL, "", name);
            Log.d(TAG, METRIC_CLICK_BOARD_TOOL + ":" + "boardToolClick" + "name = " + name);
        }
    }

    /**
     * Board cat tap, click 106, name as extra.
     */
    public static void boardTouchCatClick(Context ctx, String name) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "boardTouchCatClick" + "name = " + name);
        if (res) {
            StatService.onEvent(ctx, "boardTouchCatClick", name);
            ubcSubmitClick(ctx, METRIC_CLICK_BOARD_CAT, "", name);
            Log.d(TAG, METRIC_CLICK_BOARD_CAT + ":" + "boardTouchCatClick" + "name = " + name);
        }
    }

    /**
     * Board more tap, click 107, name as extra.
     */
    public static void boardMoreClick(Context ctx, String name) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "boardMoreClick" + "name = " + name);
        if (res) {
            StatService.onEvent(ctx, "boardMoreClick", name);
            ubcSubmitClick(ctx, METRIC_CLICK_BOARD_MORE, "", name);
            Log.d(TAG, METRIC_CLICK_BOARD_MORE + ":" + "boardMoreClick" + "name = " + name);
        }
    }
    /**
     * Go-to-download tap, click 109, with the same empty label and name extra as the board
     * trackers.
     */
    public static void goToDownload(Context ctx, String name) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "goToDownload" + "name = " + name);
        if (res) {
            StatService.onEvent(ctx, "goToDownload", name);
            ubcSubmitClick(ctx, METRIC_goToDownload, "", name);
            Log.d(TAG, METRIC_goToDownload + ":" + "goToDownload" + "name = " + name);
        }
    }

    /**
     * Exit-ad display is sent through the click group as id 111 with the name as extra.
     */
    public static void showExitAds(Context ctx, String name) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "showExitAds" + "name = " + name);
        if (res) {
            StatService.onEvent(ctx, "showExitAds", name);
            ubcSubmitClick(ctx, METRIC_showExitAds, "", name);
            Log.d(TAG, METRIC_showExitAds + ":" + "showExitAds" + "name = " + name);
        }
    }
    /**
     * Exit-ad tap, click 112, name as extra.
     */
    public static void clickExitAds(Context ctx, String name) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "clickExitAds" + "name = " + name);
        if (res) {
            StatService.onEvent(ctx, "clickExitAds", name);
            ubcSubmitClick(ctx, METRIC_clickExitAds, "", name);
            Log.d(TAG, METRIC_clickExitAds + ":" + "clickExitAds" + "name = " + name);
        }
    }
    /**
     * Exit-ad close, click 114, name as extra.
     */
    public static void closeExitAds(Context ctx, String name) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "closeExitAds" + "name = " + name);
        if (res) {
            StatService.onEvent(ctx, "closeExitAds", name);
            ubcSubmitClick(ctx, METRIC_closeExitAds, "", name);
            Log.d(TAG, METRIC_closeExitAds + ":" + "closeExitAds" + "name = " + name);
        }
    }
    /**
     * Exit-ad install, click 113, name as extra; the numbering here is not in declaration order
     * with closeExitAds.
     */
    public static void installExitAds(Context ctx, String name) {
        boolean res = LogToFile.getInstance(ctx).enableUbc(
                "installExitAds" + "name = " + name);
        if (res) {
            StatService.onEvent(ctx, "installExitAds", name);
            ubcSubmitClick(ctx, METRIC_installExitAds, "", name);
            Log.d(TAG, METRIC_installExitAds + ":" + "installExitAds" + "name = " + name);
        }
    }

}
