/*
 * Lets the user pick launchable apps that should show a chosen font, or go back to the system
 * font, by writing per-app entries through Common. onCreate reads the font from the intent and
 * starts LoadAppsTask. In the background, that task works out the TTF file for the font and lists
 * the apps, then fills the adapter on the UI thread. A pick in onItemClick writes or clears the
 * app's entry and redraws the list, and each row reads its app's current font name back from
 * Common. Until the task ends the list is empty; if no usable TTF was found, mTtfPath stays null
 * and a pick only shows a warning.
 */
package com.alrorio.fontcon.x;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvilor.gamecenter.ui.BaseActivity;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.calvilor.gamecenter.utils.Store;
import com.alrorio.fontcon.R;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Lists the launchable apps; picking one gives it the font of the extras "name_key" (font name)
 * and "path_key" (the downloaded font package or TTF), through the Xposed module.
 * The default font package gives the app back the system font.
 */
public class AppsListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "AppsListActivity";

    public static final String EXTRA_NAME = "name_key";
    public static final String EXTRA_PATH = "path_key";

    /** TTF files shorter than this are no fonts (as FontUtils.fileExist has it). */
    private static final int MIN_FONT_LENGTH = 50;

    /**
     * mFontName is shown in the title and stored as the font's name; mFontPath is the font as
     * given; mTtfPath is the file actually written for an app and is set only when the load task
     * finishes; mIsDefaultFont switches picks from setting to clearing.
     */
    private String mFontName;
    private String mFontPath;
    private String mTtfPath;
    private boolean mIsDefaultFont;

    private ListView mListView;
    private View mLoadingView;
    private View mEmptyView;
    private View mTipsView;
    private AppsAdapter mAdapter;
    /**
     * Held so onDestroy can cancel a load that is still running; cleared when the load finishes.
     */
    private LoadAppsTask mLoadTask;

    static class AppItem {
        String packageName;
        String label;
        Drawable icon;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mFontName = intent.getStringExtra(EXTRA_NAME);
        mFontPath = intent.getStringExtra(EXTRA_PATH);
        // Without a path there is nothing to apply, so the screen closes at once and no task is
        // started.
        if (TextUtils.isEmpty(mFontPath)) {
            Logger.w(TAG, "no font given");
            finish();
            return;
        }
        if (TextUtils.isEmpty(mFontName)) {
            mFontName = FontUtils.getFontFileName(mFontPath);
        }
        // The default backup font path means the system font: no TTF is resolved for it, and a
        // pick clears the app's entry instead.
        mIsDefaultFont = FontUtils.DEFAULT_BAK_FONT_PATH.equals(mFontPath);

        setContentView(R.layout.x_apps_list);
        setupActionBar();
        setTitle(getString(R.string.apps_list_title, mFontName));

        mTipsView = findViewById(R.id.x_apps_tips);
        mLoadingView = findViewById(R.id.x_apps_loading);
        mEmptyView = findViewById(R.id.x_apps_empty);
        mListView = (ListView) findViewById(R.id.x_apps_list);
        mAdapter = new AppsAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // The hint stays visible until the first successful pick hides it and marks it as seen.
        if (Store.showXposedListTips(this)) {
            mTipsView.setVisibility(View.VISIBLE);
        }

        mLoadTask = new LoadAppsTask();
        mLoadTask.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatisticsUtils.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatisticsUtils.onPause(this);
    }

    @Override
    protected void onDestroy() {
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
            mLoadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppItem item = mAdapter.getItem(position);
        if (mIsDefaultFont) {
            Common.clearAppFont(this, item.packageName);
            Toast.makeText(this, getString(R.string.apps_list_font_cleared, item.label),
                    Toast.LENGTH_LONG).show();
        } else if (mTtfPath == null) {
            Toast.makeText(this, R.string.apps_list_font_missing, Toast.LENGTH_LONG).show();
            return;
        } else {
            Common.setAppFont(this, item.packageName, mFontName, mTtfPath);
            Toast.makeText(this, getString(R.string.apps_list_font_set, mFontName, item.label),
                    Toast.LENGTH_LONG).show();
        }
        if (mTipsView.getVisibility() == View.VISIBLE) {
            Store.setXposedListTips(this);
            mTipsView.setVisibility(View.GONE);
        }
        // Redraws the rows so the picked app's row shows its new font name, or loses it after a
        // clear.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The TTF the app will use: the path itself for a TTF, else the Chinese font of the
     * package (unzipped when needed), or its English font when it has only that.
     */
    private String resolveTtfPath() {
        // The check ignores case, so a path ending in "Font.TTF" is used as is; any other path is
        // treated as a font package.
        String lower = mFontPath.toLowerCase(Locale.US);
        if (lower.endsWith(".ttf")) {
            return isFont(mFontPath) ? mFontPath : null;
        }
        String zh = FontUtils.getZhFontFilePath(this, mFontPath);
        String en = FontUtils.getEnFontFilePath(this, mFontPath);
        // Unzips only when neither file is there yet, so a package whose fonts were unzipped
        // before is not unzipped again.
        if (!isFont(zh) && !isFont(en)) {
            try {
                FontUtils.unzip(mFontPath, en, zh);
            } catch (IOException e) {
                Logger.w(TAG, "unzip " + mFontPath + ": " + e);
                return null;
            }
        }
        // The Chinese font wins; for a package with only an English file, zh stays missing and en
        // is returned; with neither file, the result is null.
        if (isFont(zh)) {
            return zh;
        }
        return isFont(en) ? en : null;
    }

    private static boolean isFont(String path) {
        // File.length is 0 for a missing file, so a null path, a missing file and a too-short file
        // all count as no font.
        return path != null && new File(path).length() >= MIN_FONT_LENGTH;
    }

    private List<AppItem> loadApps() {
        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> infos = pm.queryIntentActivities(launcher, 0);
        List<AppItem> apps = new ArrayList<AppItem>();
        Set<String> seen = new HashSet<String>();
        // Seeding the set with this app's own package leaves it out of the list. Later launcher
        // activities of a package already seen are skipped, so each app shows once, with its first
        // activity.
        seen.add(getPackageName());
        for (ResolveInfo info : infos) {
            String pkg = info.activityInfo.packageName;
            if (!seen.add(pkg)) {
                continue;
            }
            AppItem item = new AppItem();
            item.packageName = pkg;
            CharSequence label = info.activityInfo.applicationInfo.loadLabel(pm);
            // Falls back to the package name, so the sort never compares a null label.
            item.label = label == null ? pkg : label.toString();
            item.icon = info.activityInfo.applicationInfo.loadIcon(pm);
            apps.add(item);
        }
        // Sorted by label using Chinese collation rules.
        final Collator collator = Collator.getInstance(Locale.CHINA);
        Collections.sort(apps, new Comparator<AppItem>() {
            @Override
            public int compare(AppItem a, AppItem b) {
                return collator.compare(a.label, b.label);
            }
        });
        return apps;
    }

    class LoadAppsTask extends AsyncTask<Void, Void, List<AppItem>> {

        /**
         * Kept in the task and copied to mTtfPath only in onPostExecute, so the activity field is
         * written on the UI thread and only once the list exists.
         */
        private String mTtf;

        @Override
        protected List<AppItem> doInBackground(Void... params) {
            if (!mIsDefaultFont) {
                mTtf = resolveTtfPath();
            }
            return loadApps();
        }

        @Override
        protected void onPostExecute(List<AppItem> apps) {
            // onPostExecute does not run after cancel, so the views of a destroyed activity are
            // not touched.
            mLoadTask = null;
            mTtfPath = mTtf;
            Logger.d(TAG, apps.size() + " apps, font " + mFontName + " -> " + mTtfPath);
            mLoadingView.setVisibility(View.GONE);
            mAdapter.setApps(apps);
            mEmptyView.setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    static class AppsAdapter extends BaseAdapter {

        private final Context mContext;
        private final LayoutInflater mInflater;
        private List<AppItem> mApps = new ArrayList<AppItem>();

        AppsAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        void setApps(List<AppItem> apps) {
            mApps = apps;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mApps.size();
        }

        @Override
        public AppItem getItem(int position) {
            return mApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions; rows carry no lasting id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.x_apps_list_item, parent, false);
            }
            AppItem item = mApps.get(position);
            ((ImageView) convertView.findViewById(R.id.x_app_icon)).setImageDrawable(item.icon);
            ((TextView) convertView.findViewById(R.id.x_app_label)).setText(item.label);
            TextView font = (TextView) convertView.findViewById(R.id.x_app_font);
            // Read afresh for each row, so any change written through Common shows on the next
            // redraw.
            String fontName = Common.getAppFontName(mContext, item.packageName);
            if (fontName == null) {
                font.setVisibility(View.GONE);
            } else {
                font.setVisibility(View.VISIBLE);
                font.setText(mContext.getString(R.string.apps_list_using_font, fontName));
            }
            return convertView;
        }
    }
}
