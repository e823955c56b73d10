package com.calvilor.gamecenter.downloads;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The download table (served by DownloadProvider) and its status codes. The status numbers follow the
 * platform's download provider: 1xx pending or paused, 200 done, 4xx/5xx errors.
 */
public final class Downloads {

    /**
     * An error that a new attempt from the same state cannot mend (an HTTP error answer or a file error):
     * such a download is started again from scratch; any other failure is resumed.
     */
    public static boolean isStatusError(int status) {
        return status >= 400 && status < 600;
    }

    public static final class Impl implements BaseColumns {

        public static final String AUTHORITY = "com.alrorio.fontcon.downloads";

        static final String TABLE = "downloads";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

        /** Full path of the downloaded file. */
        public static final String _DATA = "_data";
        public static final String COLUMN_URI = "uri";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_TOTAL_BYTES = "total_bytes";
        public static final String COLUMN_CURRENT_BYTES = "current_bytes";
        public static final String COLUMN_ALLOWED_NETWORK_TYPES = "allowed_network_types";
        /** The RankAppInfo of the download as JSON (JSONParser.composeJSONObject). */
        public static final String COLUMN_RANK_APP_INFO = "rank_app_info";
        public static final String COLUMN_START_TIME = "start_time";

        /** Queued, not started yet. */
        public static final int STATUS_PENDING = 190;
        public static final int STATUS_RUNNING = 192;
        /** Paused by the user. */
        public static final int STATUS_PAUSED_BY_APP = 193;
        /** The transfer broke off; a retry resumes it. */
        public static final int STATUS_WAITING_TO_RETRY = 194;
        /** No network when it was to start; a retry resumes it. */
        public static final int STATUS_WAITING_FOR_NETWORK = 195;
        /** Wi-Fi only and not on Wi-Fi: paused until Wi-Fi comes back. */
        public static final int STATUS_QUEUED_FOR_WIFI = 196;
        public static final int STATUS_INSUFFICIENT_SPACE_ERROR = 198;
        /** No external storage mounted. */
        public static final int STATUS_DEVICE_NOT_FOUND_ERROR = 199;
        public static final int STATUS_SUCCESS = 200;
        /** The URI is no http(s) URL. */
        public static final int STATUS_BAD_REQUEST = 400;
        public static final int STATUS_FILE_ERROR = 492;
        /** An HTTP answer that is neither an error nor usable (e.g. a redirect that was not followed). */
        public static final int STATUS_UNHANDLED_HTTP_CODE = 494;
    }
}
