package com.calvilor.gamecenter.downloads;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter.RankAppInfo;
import com.calvilor.gamecenter.network.JSONParser;
import com.calvilor.gamecenter.service.GameCenterService;
import com.calvilor.gamecenter.utils.AppUtils;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.Store;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads over HTTP on background threads into Helpers.getDownloadsDir. Every download is a row of the
 * download database (Downloads.Impl), so the list, the progress and the state outlive the process.
 * Listeners are called on the main thread.
 */
public class DownloadMgrImpl implements DownloadMgr {
    private static final String TAG = "DownloadMgrImpl";

    /**
     * At most this many transfers run at once; further ones wait in the executor's queue in the
     * order they were started and keep state WAITING meanwhile.
     */
    private static final int MAX_RUNNING = 2;
    private static final int BUFFER_SIZE = 8 * 1024;
    private static final int TIMEOUT = 20 * 1000;
    /** Least time between two progress reports of a download, in ms. */
    private static final long PROGRESS_INTERVAL = 500L;

    /**
     * Guarded by the class lock that getInstance holds.
     */
    private static DownloadMgrImpl mInstance;

    private final Context mContext;
    private final SQLiteOpenHelper mDbHelper;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor;
    /** The downloads by id, oldest first; guarded by this. */
    private final LinkedHashMap<Long, Entry> mEntries = new LinkedHashMap<Long, Entry>();

    private final CopyOnWriteArrayList<OnStateChangeListener> mStateListeners = new CopyOnWriteArrayList<OnStateChangeListener>();
    private final CopyOnWriteArrayList<OnProgressChangeListener> mProgressListeners = new CopyOnWriteArrayList<OnProgressChangeListener>();

    /** A download and what only the manager needs of it. */
    private static final class Entry {
        final Download mDownload;
        final String mUri;
        /** Held by the transfer writing the file: a resumed transfer waits until a stopped one is out. */
        final Object mFileLock = new Object();
        /** The transfer that is to run or running, null when none. */
        Transfer mTransfer;

        Entry(Download download, String uri) {
            mDownload = download;
            mUri = uri;
        }
    }

    public static synchronized DownloadMgrImpl getInstance(Context ctx) {
        if (mInstance == null) {
            Context app = ctx.getApplicationContext();
            // The application context outlives any activity that hands in ctx; ctx itself is kept
            // only when there is none.
            mInstance = new DownloadMgrImpl(app != null ? app : ctx);
        }
        return mInstance;
    }

    private DownloadMgrImpl(Context ctx) {
        mContext = ctx;
        mDbHelper = DownloadProvider.DatabaseHelper.getInstance(ctx);
        mExecutor = Executors.newFixedThreadPool(MAX_RUNNING, new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "download-" + mCount.incrementAndGet());
                // Daemon threads do not keep the process alive for a transfer.
                t.setDaemon(true);
                return t;
            }
        });
        // Fills mEntries before the receiver is registered, so the first network callback already
        // sees every download.
        load();
        // Wi-Fi-only downloads wait for Wi-Fi, and stop when it goes
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onNetworkChanged();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // downloads that waited for Wi-Fi when the process ended
        onNetworkChanged();
    }

    // ---------------------------------------------------------------- the callers' API

    public long enqueue(Request request, RankAppInfo appInfo) {
        // A missing URI is stored as "", which has no scheme, so its transfer ends with
        // STATUS_BAD_REQUEST.
        String uri = request.getUri() == null ? "" : request.getUri().toString().trim();
        // The copy is made by the round trip through JSON; the same JSON goes into the row for
        // load(). If composing or parsing fails, the caller's own object is kept.
        String json = composeRankAppInfo(appInfo);
        RankAppInfo info = json == null ? null : parseRankAppInfo(json);

        Download d = new Download();
        // our own copy: the caller goes on changing its object
        d.mRankAppInfo = info != null ? info : appInfo;
        d.mAllowedNetworkTypes = request.getAllowedNetworkTypes();
        // -1 marks an unknown size: percent() then reports 0 and the space check asks for no more
        // than 1 byte.
        d.mFileLength = (appInfo != null && appInfo.mSize > 0) ? appInfo.mSize : -1L;
        d.mCurrentLength = 0L;
        d.mStartTime = System.currentTimeMillis();
        d.mStatus = Downloads.Impl.STATUS_PENDING;
        d.mState = stateOf(d.mStatus);

        ContentValues values = new ContentValues();
        values.put(Downloads.Impl.COLUMN_URI, uri);
        values.put(Downloads.Impl.COLUMN_STATUS, d.mStatus);
        values.put(Downloads.Impl.COLUMN_TOTAL_BYTES, d.mFileLength);
        values.put(Downloads.Impl.COLUMN_CURRENT_BYTES, d.mCurrentLength);
        values.put(Downloads.Impl.COLUMN_ALLOWED_NETWORK_TYPES, d.mAllowedNetworkTypes);
        values.put(Downloads.Impl.COLUMN_RANK_APP_INFO, json);
        values.put(Downloads.Impl.COLUMN_START_TIME, d.mStartTime);
        long id = mDbHelper.getWritableDatabase().insert(Downloads.Impl.TABLE, null, values);
        // Callers get 0, not -1, for a download that could not be added.
        if (id == -1) {
            Logger.e(TAG, "cannot add the download of " + uri);
            return 0;
        }
        d.mId = id;
        // Before the entry is visible, so the app info already carries the new id.
        attach(d);
        Logger.d(TAG, "enqueue " + id + ": " + uri + ", networks " + d.mAllowedNetworkTypes);

        Download snapshot;
        synchronized (this) {
            Entry e = new Entry(d, uri);
            mEntries.put(id, e);
            // The snapshot is taken after the transfer is queued, so listeners see WAITING first.
            startTransfer(e);
            snapshot = snapshot(d);
        }
        postStateChanged(snapshot);
        startListenerService();
        return id;
    }

    /**
     * Snapshots copy the fields but share mRankAppInfo with the live download.
     */
    public synchronized Download getDownloadInfo(long downloadId) {
        Entry e = mEntries.get(downloadId);
        return e == null ? null : snapshot(e.mDownload);
    }

    public synchronized List<Download> getAllDownloads() {
        ArrayList<Download> list = new ArrayList<Download>(mEntries.size());
        for (Entry e : mEntries.values()) {
            list.add(snapshot(e.mDownload));
        }
        return list;
    }

    /** The font downloads: without the app's own update, the market and other APKs (no docid). */
    public synchronized List<Download> getAllDownloadsExceptSelf() {
        ArrayList<Download> list = new ArrayList<Download>();
        for (Entry e : mEntries.values()) {
            RankAppInfo info = e.mDownload.mRankAppInfo;
            if (info != null && !info.isGameCenterItSelf()) {
                list.add(snapshot(e.mDownload));
            }
        }
        return list;
    }

    /**
     * Removes the download and stops its transfer; listeners get it in state CANCEL. The file goes
     * unless the download had finished: callers that drop a finished download delete its file
     * themselves (FontUtils.deleteFontFiles, GameCenterService.onGameInstalled), and
     * GameCenterService drops the root APK right after handing it to the installer.
     */
    public void delete(long downloadId) {
        Download snapshot;
        boolean finished;
        synchronized (this) {
            Entry e = mEntries.remove(downloadId);
            if (e == null) {
                return;
            }
            // Only flags the transfer: a running one keeps its thread until its next read returns
            // or it next takes this lock.
            stopTransfer(e);
            mDbHelper.getWritableDatabase().delete(Downloads.Impl.TABLE, Downloads.Impl._ID + "=?",
                    new String[] { String.valueOf(downloadId) });
            // Read before the state is overwritten with CANCEL.
            finished = e.mDownload.mState == Download.DownloadState.FINISH;
            e.mDownload.mState = Download.DownloadState.CANCEL;
            snapshot = snapshot(e.mDownload);
        }
        Logger.d(TAG, "delete " + downloadId + ", file " + snapshot.mDownloadFileName);
        // The file goes outside the lock; done() deletes it again if the transfer created it after
        // this point.
        if (!finished && snapshot.mDownloadFileName != null) {
            new File(snapshot.mDownloadFileName).delete();
        }
        postStateChanged(snapshot);
    }

    public void pause(long downloadId) {
        Download snapshot;
        synchronized (this) {
            Entry e = mEntries.get(downloadId);
            if (e == null) {
                return;
            }
            Download.DownloadState state = e.mDownload.mState;
            // Downloads in PAUSE, FAILED or FINISH are left as they are.
            if (state != Download.DownloadState.WAITING && state != Download.DownloadState.DOWNLOADING) {
                return;
            }
            stopTransfer(e);
            // STATUS_PAUSED_BY_APP is not restarted by onNetworkChanged, which restarts only
            // STATUS_QUEUED_FOR_WIFI; only resume() starts it again.
            setStatus(e, Downloads.Impl.STATUS_PAUSED_BY_APP);
            snapshot = snapshot(e.mDownload);
        }
        Logger.d(TAG, "pause " + downloadId);
        postStateChanged(snapshot);
    }

    /** Continues a paused or failed download from where its file ends. */
    public void resume(long downloadId) {
        Download snapshot;
        synchronized (this) {
            Entry e = mEntries.get(downloadId);
            if (e == null) {
                return;
            }
            Download.DownloadState state = e.mDownload.mState;
            // A non-null mTransfer is already queued or running. A stopped transfer still on its
            // thread has been cleared by stopTransfer; the new one waits for it on mFileLock.
            if (state == Download.DownloadState.FINISH || e.mTransfer != null) {
                return;
            }
            // A download queued for Wi-Fi can be resumed too; its transfer ends with
            // STATUS_QUEUED_FOR_WIFI again if Wi-Fi is still needed and missing.
            setStatus(e, Downloads.Impl.STATUS_PENDING);
            startTransfer(e);
            snapshot = snapshot(e.mDownload);
        }
        Logger.d(TAG, "resume " + downloadId);
        postStateChanged(snapshot);
        startListenerService();
    }

    public void registerOnStateChangeListener(OnStateChangeListener listener) {
        if (listener != null) {
            // addIfAbsent keeps a listener from being called twice.
            mStateListeners.addIfAbsent(listener);
        }
    }

    public void unRegisterOnStateChangeListener(OnStateChangeListener listener) {
        mStateListeners.remove(listener);
    }

    public void registerOnProgressChangeListener(OnProgressChangeListener listener) {
        if (listener != null) {
            mProgressListeners.addIfAbsent(listener);
        }
    }

    public void unRegisterOnProgressChangeListener(OnProgressChangeListener listener) {
        mProgressListeners.remove(listener);
    }

    // ---------------------------------------------------------------- state

    /** The state a status stands for. */
    private static Download.DownloadState stateOf(int status) {
        switch (status) {
            case Downloads.Impl.STATUS_PENDING:
                return Download.DownloadState.WAITING;
            case Downloads.Impl.STATUS_RUNNING:
                return Download.DownloadState.DOWNLOADING;
            case Downloads.Impl.STATUS_PAUSED_BY_APP:
            case Downloads.Impl.STATUS_QUEUED_FOR_WIFI:
                return Download.DownloadState.PAUSE;
            case Downloads.Impl.STATUS_SUCCESS:
                return Download.DownloadState.FINISH;
            // These count as FAILED: no network event restarts them, only resume() does.
            case Downloads.Impl.STATUS_WAITING_TO_RETRY:
            case Downloads.Impl.STATUS_WAITING_FOR_NETWORK:
            case Downloads.Impl.STATUS_INSUFFICIENT_SPACE_ERROR:
            case Downloads.Impl.STATUS_DEVICE_NOT_FOUND_ERROR:
                return Download.DownloadState.FAILED;
            default:
                return Downloads.isStatusError(status) ? Download.DownloadState.FAILED
                        : Download.DownloadState.UNKNOWN;
        }
    }

    /** Sets status and state and writes them with the byte counts and the file; hold this. */
    private void setStatus(Entry e, int status) {
        Download d = e.mDownload;
        d.mStatus = status;
        d.mState = stateOf(status);
        save(d);
    }

    /** Writes what changes while downloading; hold this. */
    private void save(Download d) {
        ContentValues values = new ContentValues();
        values.put(Downloads.Impl.COLUMN_STATUS, d.mStatus);
        // _DATA stays null until the transfer has chosen a file.
        values.put(Downloads.Impl._DATA, d.mDownloadFileName);
        values.put(Downloads.Impl.COLUMN_TOTAL_BYTES, d.mFileLength);
        values.put(Downloads.Impl.COLUMN_CURRENT_BYTES, d.mCurrentLength);
        mDbHelper.getWritableDatabase().update(Downloads.Impl.TABLE, values, Downloads.Impl._ID + "=?",
                new String[] { String.valueOf(d.mId) });
    }

    /** Hold this. */
    private void startTransfer(Entry e) {
        Transfer t = new Transfer(e);
        e.mTransfer = t;
        mExecutor.execute(t);
    }

    /** Hold this. */
    private static void stopTransfer(Entry e) {
        if (e.mTransfer != null) {
            e.mTransfer.mStopped = true;
            e.mTransfer = null;
        }
    }

    /** Whether a download with these network types has to wait for Wi-Fi now. */
    private boolean waitsForWifi(int allowedNetworkTypes, boolean onWifi) {
        // A bit test, so the flag counts even when other network types are allowed as well.
        boolean wifiOnly = (allowedNetworkTypes & Request.NETWORK_WIFI) != 0;
        // turning the setting off lets the downloads that waited for it go on
        return wifiOnly && !onWifi && Store.getWifiOnly(mContext);
    }

    private void onNetworkChanged() {
        boolean onWifi = AppUtils.isWifiAvailable(mContext);
        List<Download> changed = new ArrayList<Download>();
        // Snapshots are collected under the lock and posted after it is released.
        synchronized (this) {
            for (Entry e : mEntries.values()) {
                Download d = e.mDownload;
                boolean waits = waitsForWifi(d.mAllowedNetworkTypes, onWifi);
                // Restarts only downloads parked for Wi-Fi, not those paused by the app or failed.
                if (d.mStatus == Downloads.Impl.STATUS_QUEUED_FOR_WIFI && !waits) {
                    Logger.d(TAG, "Wi-Fi is back for " + d.mId);
                    setStatus(e, Downloads.Impl.STATUS_PENDING);
                    startTransfer(e);
                    changed.add(snapshot(d));
                } else if (waits && (d.mState == Download.DownloadState.WAITING
                        || d.mState == Download.DownloadState.DOWNLOADING)) {
                    Logger.d(TAG, "Wi-Fi is gone, " + d.mId + " waits for it");
                    stopTransfer(e);
                    setStatus(e, Downloads.Impl.STATUS_QUEUED_FOR_WIFI);
                    changed.add(snapshot(d));
                }
            }
        }
        for (Download d : changed) {
            postStateChanged(d);
        }
    }

    // ---------------------------------------------------------------- listeners

    private void postStateChanged(final Download snapshot) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The copy-on-write list lets a listener unregister itself while it is being
                // called.
                for (OnStateChangeListener l : mStateListeners) {
                    l.onStateChanged(snapshot.mId, snapshot);
                }
            }
        });
    }

    private void postProgressChanged(final long id, final int percentage) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnProgressChangeListener l : mProgressListeners) {
                    l.onProgressChanged(id, percentage);
                }
            }
        });
    }

    /** GameCenterService listens to the downloads: it posts their notifications and updates AppStateManager. */
    private void startListenerService() {
        try {
            // startService throws when the app is not allowed to start services, as from the
            // background on newer Android releases.
            mContext.startService(new Intent(mContext, GameCenterService.class));
        } catch (RuntimeException e) {
            Logger.w(TAG, "cannot start GameCenterService: " + e);
        }
    }

    // ---------------------------------------------------------------- storage

    private void load() {
        List<Entry> interrupted = new ArrayList<Entry>();
        // Ascending ids keep mEntries oldest first.
        Cursor c = mDbHelper.getReadableDatabase().query(Downloads.Impl.TABLE, null, null, null, null,
                null, Downloads.Impl._ID + " ASC");
        try {
            while (c.moveToNext()) {
                Download d = new Download();
                d.mId = c.getLong(c.getColumnIndexOrThrow(Downloads.Impl._ID));
                d.mDownloadFileName = c.getString(c.getColumnIndexOrThrow(Downloads.Impl._DATA));
                d.mStatus = c.getInt(c.getColumnIndexOrThrow(Downloads.Impl.COLUMN_STATUS));
                d.mState = stateOf(d.mStatus);
                d.mFileLength = c.getLong(c.getColumnIndexOrThrow(Downloads.Impl.COLUMN_TOTAL_BYTES));
                d.mCurrentLength = c.getLong(c.getColumnIndexOrThrow(Downloads.Impl.COLUMN_CURRENT_BYTES));
                d.mAllowedNetworkTypes = c.getInt(c.getColumnIndexOrThrow(Downloads.Impl.COLUMN_ALLOWED_NETWORK_TYPES));
                d.mStartTime = c.getLong(c.getColumnIndexOrThrow(Downloads.Impl.COLUMN_START_TIME));
                String json = c.getString(c.getColumnIndexOrThrow(Downloads.Impl.COLUMN_RANK_APP_INFO));
                d.mRankAppInfo = json == null ? null : parseRankAppInfo(json);
                // A finished download keeps its saved length.
                if (d.mState != Download.DownloadState.FINISH && d.mDownloadFileName != null) {
                    // the file is ahead of the last saved progress
                    File file = new File(d.mDownloadFileName);
                    // A missing file resets the count, so the transfer starts over from byte 0.
                    d.mCurrentLength = file.isFile() ? file.length() : 0L;
                }
                attach(d);
                Entry e = new Entry(d, c.getString(c.getColumnIndexOrThrow(Downloads.Impl.COLUMN_URI)));
                mEntries.put(d.mId, e);
                // RUNNING here means the process ended during the transfer.
                if (d.mStatus == Downloads.Impl.STATUS_PENDING || d.mStatus == Downloads.Impl.STATUS_RUNNING) {
                    interrupted.add(e);
                }
            }
        } finally {
            c.close();
        }
        Logger.d(TAG, "loaded " + mEntries.size() + " downloads, " + interrupted.size() + " to go on");
        synchronized (this) {
            // cut off by the end of the process: they go on
            for (Entry e : interrupted) {
                setStatus(e, Downloads.Impl.STATUS_PENDING);
                startTransfer(e);
            }
        }
    }

    private static String composeRankAppInfo(RankAppInfo info) {
        if (info == null) {
            return null;
        }
        try {
            JSONObject json = JSONParser.composeJSONObject(info);
            return json == null ? null : json.toString();
        } catch (Exception e) {
            Logger.e(TAG, "cannot store the app info " + info + ": " + e);
            return null;
        }
    }

    private static RankAppInfo parseRankAppInfo(String json) {
        try {
            return JSONParser.parseRankListAppItem(new JSONObject(json));
        } catch (Exception e) {
            Logger.e(TAG, "cannot read the app info " + json + ": " + e);
            return null;
        }
    }

    /** Tells the download's app info where it is. */
    private static void attach(Download d) {
        if (d.mRankAppInfo != null) {
            d.mRankAppInfo.mDownloadId = d.mId;
            d.mRankAppInfo.mDownloadFileName = d.mDownloadFileName;
        }
    }

    /** Hold this. */
    private static Download snapshot(Download d) {
        Download s = new Download();
        s.mId = d.mId;
        s.mState = d.mState;
        s.mRankAppInfo = d.mRankAppInfo;
        s.mDownloadFileName = d.mDownloadFileName;
        s.mFileLength = d.mFileLength;
        s.mCurrentLength = d.mCurrentLength;
        s.mStartTime = d.mStartTime;
        s.mStatus = d.mStatus;
        s.mAllowedNetworkTypes = d.mAllowedNetworkTypes;
        return s;
    }

    private static int percent(long current, long total) {
        if (total <= 0) {
            return 0;
        }
        // E.g. 512 of 2048 bytes gives 25; more bytes than expected is capped at 100, and an
        // unknown total (-1) gives 0.
        return (int) Math.min(100L, current * 100L / total);
    }

    /** The last segment of the URL, made safe as a file name. */
    private static String fileNameOf(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            name = "download";
        }
        return name.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }

    /** A file in dir named after name that no file and no other download has; hold this. */
    private File uniqueFile(File dir, String name) {
        // "game.apk" becomes "game-1.apk", then "game-2.apk". A name whose only dot comes first,
        // like ".x", has no extension and becomes ".x-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File file = new File(dir, name);
        // isUsed matters because a reserved name has no file on disk until its transfer opens it.
        for (int i = 1; file.exists() || isUsed(file.getPath()); i++) {
            file = new File(dir, base + "-" + i + ext);
        }
        return file;
    }

    /** Hold this. */
    private boolean isUsed(String path) {
        for (Entry e : mEntries.values()) {
            if (path.equals(e.mDownload.mDownloadFileName)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- the transfer

    /** Fetches one download; stopped by pause, delete or the loss of Wi-Fi. */
    private final class Transfer implements Runnable {
        private final Entry mEntry;
        private final long mId;
        volatile boolean mStopped;

        Transfer(Entry entry) {
            mEntry = entry;
            mId = entry.mDownload.mId;
        }

        @Override
        public void run() {
            // Only one transfer of a download writes its file at a time. The mStopped check skips
            // a transfer that was stopped while it waited in the queue.
            synchronized (mEntry.mFileLock) {
                if (mStopped) {
                    return;
                }
                try {
                    transfer();
                } catch (RuntimeException e) {
                    Logger.e(TAG, "download " + mId + " failed: " + e);
                    // Unchecked errors end like a broken connection, and done() still runs.
                    end(Downloads.Impl.STATUS_WAITING_TO_RETRY);
                } finally {
                    done();
                }
            }
        }

        private void transfer() {
            int allowedNetworkTypes;
            String path;
            long total;
            // The fields are read under the manager lock; the network and storage checks then run
            // without it.
            synchronized (DownloadMgrImpl.this) {
                allowedNetworkTypes = mEntry.mDownload.mAllowedNetworkTypes;
                path = mEntry.mDownload.mDownloadFileName;
                total = mEntry.mDownload.mFileLength;
            }
            // Checked again here because resume() and load() start transfers without looking at
            // the network.
            if (waitsForWifi(allowedNetworkTypes, AppUtils.isWifiAvailable(mContext))) {
                end(Downloads.Impl.STATUS_QUEUED_FOR_WIFI);
                return;
            }
            if (!AppUtils.isNetworkAvailable(mContext)) {
                end(Downloads.Impl.STATUS_WAITING_FOR_NETWORK);
                return;
            }
            String uri = mEntry.mUri;
            String scheme = Uri.parse(uri).getScheme();
            if (scheme == null || !(scheme.toLowerCase(Locale.US).equals("http")
                    || scheme.toLowerCase(Locale.US).equals("https"))) {
                Logger.w(TAG, "download " + mId + ": no http URL: " + uri);
                end(Downloads.Impl.STATUS_BAD_REQUEST);
                return;
            }

            File file;
            if (path == null) {
                // At least 1 byte is asked for, since total is -1 when the size is unknown.
                File dir = Helpers.getDownloadsDir(mContext, Math.max(total, 1L));
                if (dir == null) {
                    end(noStorageStatus());
                    return;
                }
                synchronized (DownloadMgrImpl.this) {
                    // A download stopped by now reserves no file name.
                    if (mStopped) {
                        return;
                    }
                    // Choosing and saving the name under one lock keeps two transfers from picking
                    // the same file.
                    file = uniqueFile(dir, fileNameOf(uri));
                    mEntry.mDownload.mDownloadFileName = file.getPath();
                    attach(mEntry.mDownload);
                    save(mEntry.mDownload);
                }
            } else {
                file = new File(path);
                File dir = file.getParentFile();
                // E.g. total 10000 with 4000 bytes on disk needs 6000 bytes free. With an unknown
                // total, left is negative and the space check always passes.
                long left = total - (file.isFile() ? file.length() : 0L);
                if (!Helpers.isExternalMediaMounted() || dir == null || !(dir.isDirectory() || dir.mkdirs())
                        || dir.getUsableSpace() < left) {
                    end(noStorageStatus());
                    return;
                }
            }

            long offset = file.isFile() ? file.length() : 0L;
            // No request is made when the file already has every byte.
            if (total > 0 && offset == total) {
                // the whole file was written before the process ended
                finished(offset);
                return;
            }
            HttpURLConnection conn = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                conn = (HttpURLConnection) new URL(uri).openConnection();
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                conn.setInstanceFollowRedirects(true);
                // With identity encoding, Content-Length and the range offsets count the same
                // bytes that land in the file.
                conn.setRequestProperty("Accept-Encoding", "identity");
                if (offset > 0) {
                    // E.g. 4096 bytes on disk ask for "bytes=4096-".
                    conn.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                int code = conn.getResponseCode();
                Logger.d(TAG, "download " + mId + ": HTTP " + code + " for " + uri + " from " + offset);
                if (code == HttpURLConnection.HTTP_OK) {
                    // a full answer, also when the server ignored the range: start over
                    offset = 0L;
                } else if (code != HttpURLConnection.HTTP_PARTIAL || offset == 0) {
                    end(code >= 400 ? code : Downloads.Impl.STATUS_UNHANDLED_HTTP_CODE);
                    return;
                }
                long length = contentLength(conn);
                if (length >= 0) {
                    // E.g. offset 4096 and a Content-Length of 6000 give a total of 10096. Without
                    // the header the earlier total is kept.
                    total = offset + length;
                }
                // RUNNING and the new total are saved before the first byte is written.
                if (!started(offset, total)) {
                    return;
                }

                in = conn.getInputStream();
                try {
                    // Appends when resuming and truncates when starting over, including a 200
                    // answer to a range request.
                    out = new FileOutputStream(file, offset > 0);
                } catch (IOException e) {
                    Logger.e(TAG, "download " + mId + ": cannot write " + file + ": " + e);
                    end(Downloads.Impl.STATUS_FILE_ERROR);
                    return;
                }
                byte[] buffer = new byte[BUFFER_SIZE];
                long current = offset;
                int reported = percent(current, total);
                long reportTime = SystemClock.uptimeMillis();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // A stopped transfer returns without calling end(), so the status set by
                    // pause, delete or the Wi-Fi check stays.
                    if (mStopped) {
                        return;
                    }
                    try {
                        out.write(buffer, 0, n);
                    } catch (IOException e) {
                        Logger.e(TAG, "download " + mId + ": cannot write " + file + ": " + e);
                        end(Downloads.Impl.STATUS_FILE_ERROR);
                        return;
                    }
                    current += n;
                    int percentage = percent(current, total);
                    long now = SystemClock.uptimeMillis();
                    // A report needs a new percentage and at least PROGRESS_INTERVAL since the
                    // last one. With an unknown total the percentage stays 0, so the byte count is
                    // never saved mid-transfer; load() takes it from the file length instead.
                    boolean report = percentage != reported && now - reportTime >= PROGRESS_INTERVAL;
                    if (!progress(current, report)) {
                        return;
                    }
                    if (report) {
                        postProgressChanged(mId, percentage);
                        reported = percentage;
                        reportTime = now;
                    }
                }
                try {
                    // Closed before finished(), so the file is complete by the time listeners see
                    // FINISH.
                    out.close();
                    out = null;
                } catch (IOException e) {
                    end(Downloads.Impl.STATUS_FILE_ERROR);
                    return;
                }
                // A short body is retried later. With an unknown total, any end of the stream
                // counts as success.
                if (total > 0 && current < total) {
                    Logger.w(TAG, "download " + mId + " ended at " + current + " of " + total);
                    end(Downloads.Impl.STATUS_WAITING_TO_RETRY);
                    return;
                }
                // The total becomes the byte count actually written.
                finished(current);
            } catch (IOException e) {
                Logger.w(TAG, "download " + mId + " broke off: " + e);
                // STATUS_WAITING_TO_RETRY maps to FAILED, so nothing here retries it; resume()
                // continues from the file's end.
                end(Downloads.Impl.STATUS_WAITING_TO_RETRY);
            } finally {
                close(in);
                close(out);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        private int noStorageStatus() {
            // Helpers.getDownloadsDir can return null either way, so the mount state decides which
            // error is reported.
            return Helpers.isExternalMediaMounted() ? Downloads.Impl.STATUS_INSUFFICIENT_SPACE_ERROR
                    : Downloads.Impl.STATUS_DEVICE_NOT_FOUND_ERROR;
        }

        /** The transfer runs from offset; false when it was stopped meanwhile. */
        private boolean started(long offset, long total) {
            Download snapshot;
            synchronized (DownloadMgrImpl.this) {
                // started, progress, finished and end all check mStopped under the manager lock,
                // so a stopped transfer never overwrites the status set by whoever stopped it.
                if (mStopped) {
                    return false;
                }
                mEntry.mDownload.mCurrentLength = offset;
                mEntry.mDownload.mFileLength = total;
                setStatus(mEntry, Downloads.Impl.STATUS_RUNNING);
                snapshot = snapshot(mEntry.mDownload);
            }
            postStateChanged(snapshot);
            return true;
        }

        /** Counts the bytes, written to the database when reported; false when stopped meanwhile. */
        private boolean progress(long current, boolean save) {
            synchronized (DownloadMgrImpl.this) {
                if (mStopped) {
                    return false;
                }
                mEntry.mDownload.mCurrentLength = current;
                if (save) {
                    save(mEntry.mDownload);
                }
                return true;
            }
        }

        private void finished(long length) {
            Download snapshot;
            synchronized (DownloadMgrImpl.this) {
                if (mStopped) {
                    return;
                }
                mEntry.mDownload.mCurrentLength = length;
                mEntry.mDownload.mFileLength = length;
                setStatus(mEntry, Downloads.Impl.STATUS_SUCCESS);
                leave();
                snapshot = snapshot(mEntry.mDownload);
            }
            Logger.d(TAG, "download " + mId + " finished: " + snapshot.mDownloadFileName + ", " + length + " bytes");
            postStateChanged(snapshot);
        }

        /** Ends the transfer with a status other than success, unless it was stopped. */
        private void end(int status) {
            Download snapshot;
            synchronized (DownloadMgrImpl.this) {
                if (mStopped) {
                    return;
                }
                setStatus(mEntry, status);
                leave();
                snapshot = snapshot(mEntry.mDownload);
            }
            Logger.d(TAG, "download " + mId + " ends with status " + status);
            postStateChanged(snapshot);
        }

        /** No longer the download's transfer: it may be resumed; hold DownloadMgrImpl.this. */
        private void leave() {
            // After a stop and a resume, mTransfer is the newer transfer and must stay.
            if (mEntry.mTransfer == this) {
                mEntry.mTransfer = null;
            }
        }

        private void done() {
            String partFile = null;
            synchronized (DownloadMgrImpl.this) {
                leave();
                // The entry is gone or replaced only when delete() removed it. A successful
                // download is never deleted here, because finished() does not set success once the
                // transfer is stopped.
                if (mEntries.get(mId) != mEntry
                        && mEntry.mDownload.mStatus != Downloads.Impl.STATUS_SUCCESS) {
                    // deleted while it ran: the file may have come after delete() looked
                    partFile = mEntry.mDownload.mDownloadFileName;
                }
            }
            if (partFile != null) {
                new File(partFile).delete();
            }
        }
    }

    private static long contentLength(HttpURLConnection conn) {
        // Parsed as a long: the int of getContentLength cannot hold sizes above 2 GiB.
        String value = conn.getHeaderField("Content-Length");
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                // unknown length
            }
        }
        // -1 when the header is missing or not a number.
        return -1L;
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
