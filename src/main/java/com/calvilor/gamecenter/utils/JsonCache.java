/*
 * Keeps JSON strings keyed by URL in two levels: a map of soft references in memory, and one file
 * per key under the app's cache directory. get checks memory, then disk, and copies any disk hit
 * back into memory. put stores to memory at once and queues the disk write on a single background
 * thread. At either level an entry older than CACHE_VALID_TIME counts as missing. When the one
 * shared instance is built, a stored version entry is compared with the package versionCode, and
 * any mismatch wipes both levels.
 */
package com.calvilor.gamecenter.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JsonCache {

    /**
     * Stamps cacheTime when constructed, so a memory entry's age counts from when it entered
     * memory, not from when the data was fetched.
     */
    public static class JsonContent {
        public String json;
        public long cacheTime;

        public JsonContent(String js) {
            json = js;
            cacheTime = System.currentTimeMillis();
        }
    }

    private static final String TAG = "JsonCache";

    private static final String JSON_CACHE_PATH = "/json_cache/";

    private static JsonCache mInstance = null;

    private Context mCtx;
    /**
     * Values are soft references, so the garbage collector may clear them under memory pressure; a
     * cleared entry reads as a miss and get falls back to the disk copy.
     */
    private ConcurrentHashMap<String, SoftReference<JsonContent>> memoryCache;

    private String diskCachePath;
    /**
     * Stays false unless the constructor finds the cache directory present; while false, disk
     * reads return null and queued disk writes only log a warning.
     */
    private boolean diskCacheEnabled = false;

    /**
     * Has one worker thread, so disk writes run in the order put was called; two puts of the same
     * URL leave the later JSON on disk.
     */
    private ExecutorService writeThread;

    /**
     * Lifetime in milliseconds (600 * 1000 = ten minutes), checked against the memory timestamp
     * and the file modification time alike.
     */
    private static int CACHE_VALID_TIME = 600 * 1000; // 缓存数据的有效时间
    // 存放缓存版本号的键，当版本号发生变化，旧的缓存将失效
    private static String CACHE_KEY_VERSION = "com.calvilor.gamecenter.version";

    private JsonCache(Context ctx) {
        // Keeps the application context rather than the caller's, so the long-lived singleton
        // holds no shorter-lived context.
        mCtx = ctx.getApplicationContext();
        memoryCache = new ConcurrentHashMap<String, SoftReference<JsonContent>>();
        diskCachePath = mCtx.getCacheDir().getAbsolutePath() + JSON_CACHE_PATH;
        File outFile = new File(diskCachePath);
        outFile.mkdirs();
        // mkdirs returns false when the directory already exists, so existence is checked
        // afterwards to cover both the new and the existing case.
        diskCacheEnabled = outFile.exists();
        Log.d(TAG, "diskCachePath = " + diskCachePath + ", diskCacheEnabled = " + diskCacheEnabled);
        writeThread = Executors.newSingleThreadExecutor();
        // 检查缓存的版本号，版本号发生变化，旧版本的缓存将无效
        checkCacehVersion();
    }

    /**
     * Must run after diskCachePath, diskCacheEnabled and writeThread are set, because it calls
     * get, clear and put. A missing entry, an unparsable one, or a version lookup failure all
     * count as invalid.
     */
    private void checkCacehVersion() {
        boolean cacheValid = true;
        PackageManager pm = mCtx.getPackageManager();
        int gameCenterVersion = 0;
        try {
            gameCenterVersion = pm.getPackageInfo(mCtx.getPackageName(), 0).versionCode;
            String jsonCacheVersion = get(CACHE_KEY_VERSION);
            Log.d(TAG, "checkCacehVersion, gameCenterVersion = " + gameCenterVersion
                    + ", jsonCacheVersion = " + jsonCacheVersion);
            if(!TextUtils.isEmpty(jsonCacheVersion)) {
                // A disk read appends "\n" after every line, so a stored "42" comes back as "42\n"
                // and would otherwise fail to parse.
                int jsonCacheInt = Integer.parseInt(jsonCacheVersion.replace("\n", ""));
                if(jsonCacheInt != gameCenterVersion) {
                    cacheValid = false;
                }
            } else {
                cacheValid = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            cacheValid = false;
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            cacheValid = false;
        }
        if(!cacheValid) {
            Log.d(TAG, "checkCacehVersion, cache is invalid, clear it!");
            clear();
            // Records the current versionCode after clearing; if the package lookup threw,
            // gameCenterVersion is still 0 and 0 is stored.
            put(CACHE_KEY_VERSION, String.valueOf(gameCenterVersion));
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; later calls ignore
     * their ctx argument.
     */
    public static synchronized JsonCache getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new JsonCache(ctx);
        }
        return mInstance;
    }

    /**
     * Takes a null content, for example a cleared soft reference, as invalid. With cacheTime
     * 1,000,000 the entry is valid up to now 1,600,000 and stale at 1,600,001; a negative age, as
     * after the clock moves back, is also rejected.
     */
    private boolean isValid(JsonContent content) {
        boolean z = false;
        if (null != content) {
            long dis = System.currentTimeMillis() - content.cacheTime;
            if (dis <= CACHE_VALID_TIME && dis >= 0)
                z = true;
        }
        return z;
    }

    private boolean isValid(File cacheFile) {
        boolean z = false;
        if (null != cacheFile) {
            long dis = System.currentTimeMillis()
                    - cacheFile.lastModified();
            if (dis <= CACHE_VALID_TIME && dis >= 0)
                z = true;
        }
        return z;
    }

    private String getJsonFromCache(String url) {
        SoftReference<JsonContent> ref = memoryCache.get(getCacheKey(url));
        if (ref != null) {
            JsonContent content = ref.get();
            if (isValid(content)) {
                return content.json;
            }
        }
        return null;
    }

    /**
     * An expired file is left on disk and reported as a miss; it is replaced by the next put for
     * that URL.
     */
    private String getJsonFromDisk(String url) {
        String json = null;
        if (diskCacheEnabled) {
            FileInputStream stream = null;
            File cacheFile = new File(getFilePath(url));
            if (cacheFile.exists()) {
                if (!isValid(cacheFile)) {
                    Log.d(TAG, "cache time out!");
                    return null;
                }
                try {
                    stream = new FileInputStream(cacheFile);
                    StringBuffer buffer = new StringBuffer();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

                    // Reads line by line and adds "\n" after each line, including the last, so
                    // "\r\n" line breaks come back as "\n" and a trailing newline always ends the
                    // result.
                    String line = reader.readLine();
                    while (line != null) {
                        buffer.append(line);
                        buffer.append("\n");
                        line = reader.readLine();
                    }

                    json = buffer.toString();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }

                }
            }
        }
        return json;
    }

    public String getFilePath(String url) {
        return diskCachePath + getCacheKey(url);
    }

    public String get(String url) {
        String json = null;
        if (null != url) {
            json = getJsonFromCache(url);
            if (null == json) {
                json = getJsonFromDisk(url);
                if (json != null) {
                    // Builds a new JsonContent, so a promoted disk hit gets a fresh timestamp and
                    // stays in memory for a full period from this read.
                    cacheJsonToMemory(url, json);
                }
            }
        }
        return json;
    }

    /**
     * Returns before the disk write finishes; only the memory copy is sure to be visible to an
     * immediate get.
     */
    public void put(String url, String json) {
        cacheJsonToMemory(url, json);
        cacheJsonToDisk(url, json);
    }

    /**
     * Rejects a null URL with a RuntimeException; get and remove check for null first, but put
     * does not.
     */
    private String getCacheKey(String url) {
        if (url == null) {
            throw new RuntimeException("Null url passed in");
        }
        return AppUtils.getKey(url);
    }

    private void cacheJsonToMemory(String url, String json) {
        Log.d(TAG, "cacheJsonToMemory");
        memoryCache.put(getCacheKey(url), new SoftReference<JsonContent>(
                new JsonContent(json)));
    }

    private void cacheJsonToDisk(final String url, final String json) {
        Log.d(TAG, "cacheJsonToDisk");
        writeThread.execute(new Runnable() {
            public void run() {
                if (diskCacheEnabled) {
                    OutputStream ostream = null;
                    try {
                        ostream = new FileOutputStream(new File(diskCachePath,
                                getCacheKey(url)));
                        // getBytes uses the platform default charset, the same one the
                        // InputStreamReader in getJsonFromDisk decodes with.
                        ostream.write(json.getBytes());
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } finally {
                        if (ostream != null) {
                            try {
                                ostream.flush();
                                ostream.close();
                            } catch (IOException ex) {
                            }
                        }
                    }
                } else {
                    Log.w(TAG, "iskCacheEnabled is false");
                }
            }
        });
    }

    /**
     * Drops the memory entry and deletes the file right away, on the caller's thread rather than
     * the write thread.
     */
    public void remove(String url) {
        if (null != url) {
            memoryCache.remove(getCacheKey(url));
            File f = new File(diskCachePath, getCacheKey(url));
            if (f.exists() && f.isFile()) {
                f.delete();
            }
        }
    }

    // 清空所有的缓存数据
    public void clear() {
        memoryCache.clear();
        File cachedFileDir = new File(diskCachePath);
        if (cachedFileDir.exists() && cachedFileDir.isDirectory()) {
            // Deletes only the regular files directly inside the cache directory; the directory
            // itself stays.
            File[] cachedFiles = cachedFileDir.listFiles();
            if (cachedFiles != null) {
                for (File f : cachedFiles) {
                    if (f.exists() && f.isFile()) {
                        f.delete();
                    }
                }
            }
        }
    }
}
