/*
 * Remembers a version number for each game-list id and tells callers when a list's version has
 * changed. The id-to-version map lives in memory and is mirrored in SharedPreferences as one
 * string of "id,version;" pairs. The singleton loads that string once on creation, and each
 * accepted update rewrites the whole string.
 */
package com.calvilor.gamecenter.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GameListManager {
    private static final String TAG = "GameListManager";

    private static final String PREF_NAME = "gamelist";
    private static final String PREF_GAMELIST_VERSION = "listversion";
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Integer> mListVersions = new HashMap<Integer, Integer>();

    private static GameListManager mInstance;
    private Context mCtx;

    public synchronized static GameListManager getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new GameListManager(ctx);
        }

        return mInstance;
    }

    private GameListManager(Context ctx) {
        mCtx = ctx.getApplicationContext();
        initFromStorage();
    }

    /**
     * Returns true only when the id is known and the version differs: with 3 stored, asking about
     * 4 gives true, and the stored value stays 3 until updateGameListVersion is called. An unknown
     * id is recorded and reported as unchanged, so the first sighting never counts as an update.
     */
    public boolean isGameListUpdate(int id, int version) {
        boolean res = false;
        if (mListVersions.containsKey(id)) {
            int oldversion = mListVersions.get(id);
            if (version != oldversion) {
                res = true;
            }
        } else {
            updateGameListVersion(id, version);
        }

        return res;
    }

    public boolean updateGameListVersion(int id, int version) {
        boolean res = false;

        // Ids of zero or below are refused and not stored, matching initFromStorage, which also
        // drops them.
        if (id > 0) {
            mListVersions.put(id, version);
            wirteToStorage();
            res = true;
        }

        return res;
    }

    private void wirteToStorage() {
        String str = "";
        Iterator<Map.Entry<Integer, Integer>> iter = mListVersions.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, Integer> ele = iter.next();
            int id = ele.getKey();
            int version = ele.getValue();
            // A map of {5→2, 9→7} is written as "5,2;9,7;", in HashMap iteration order.
            str = str + id+","+version+";";
        }

        setListVersion(mCtx, str);
    }

    private void initFromStorage() {
        String str = getListVersion(mCtx);
        // String.split drops the trailing empty piece after the last ';'. An empty stored string
        // splits into one empty record: Integer.valueOf("") then throws, the catch leaves listid
        // at -1, and the id check skips the record.
        String[] idandversion = str.split(";");
        int listid = -1;
        int listversion = 0;
        for (int i = 0; i < idandversion.length; i++) {
            String[] listinfo = idandversion[i].split(",");
            try {
                listid = Integer.valueOf((listinfo[0]));
                listversion = Integer.valueOf((listinfo[1]));
            } catch(NumberFormatException ex) {
                ex.printStackTrace();
            }
            if (listid > 0) {
                mListVersions.put(listid, listversion);
            }
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getPreferencesEditor(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
    }

    private static String getListVersion(Context context) {
        return getPreferences(context).getString(PREF_GAMELIST_VERSION, "");
    }

    private static boolean setListVersion(Context context, String str) {
        // commit writes synchronously and reports success; wirteToStorage ignores that result.
        return getPreferencesEditor(context).putString(PREF_GAMELIST_VERSION, str).commit();
    }
}
