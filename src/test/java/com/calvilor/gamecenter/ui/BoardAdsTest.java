package com.calvilor.gamecenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrorio.fontcon.NoticeActivity;
import com.alrorio.fontcon.R;
import com.calvilor.appdeliversdk.web.internal.util.PackageUtils;
import com.calvilor.gamecenter.TestSupport;
import com.calvilor.gamecenter.model.AdsInfo;
import com.calvilor.gamecenter.model.AdsList;
import com.calvilor.gamecenter.network.JSONParser;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.utils.Store;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The board's ad tile (request 131), its tools tile (delivery apps, 200/201) and the splash image (request 14). */
@RunWith(RobolectricTestRunner.class)
public class BoardAdsTest {
    @Rule
    public final TestRule settle = TestSupport.settle();

    private static final String SPLASH = "com.calvilor.gamecenter.ACTION_EXTRA_SHOW_SPLASH_ACTIVITY";

    private final Context mApp = TestSupport.app();

    private static View tile(MainActivity board, int index) {
        GridView grid = (GridView) board.findViewById(R.id.board_grid);
        View tile = grid.getAdapter().getView(index, null, grid);
        grid.performItemClick(tile, index, index);
        return tile;
    }

    /** The board started with the ad kept, its tile tapped before the server's ad (request 131) is handled. */
    private Intent tapStoredAd(AdsInfo ad) {
        Store.setBoardAds(mApp, JSONParser.composeAds(ad).toString());
        MainActivity board = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        TextView label = (TextView) tile(board, MainActivity.INDEX_AD).findViewById(R.id.board_icon_label);
        assertEquals(ad.mTitle, label.getText().toString());
        return shadowOf(board).getNextStartedActivity();
    }

    private static AdsInfo ad(AdsList ads, String type) {
        for (AdsInfo ad : ads.adsInfos) {
            if (ad.mType.equals(type)) {
                return ad;
            }
        }
        throw new AssertionError("no " + type + " ad");
    }

    @Test
    public void theServersPageAdOpensItsFont() {
        MainActivity board = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil(() -> Store.getBoardAds(mApp).contains("1009"));
        tile(board, MainActivity.INDEX_AD);
        Intent detail = shadowOf(board).getNextStartedActivity();
        assertEquals(FontDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1009", detail.getStringExtra("com.calvilor.gamecenter.DETAIL_DOCID"));
    }

    @Test
    public void eachKeptAdTypeLeadsWhereTheBoardSendsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AdsList banners = (AdsList) TestSupport.send(RequestFactory.build(2)).get_data().get(0);

        Intent topic = tapStoredAd(ad(banners, "board"));
        assertEquals(RecommTopicAppListActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(101, JSONParser.parseRecommTopicItem(new JSONObject(
                topic.getStringExtra("com.alrorio.fontcon.RECOMMTOPIC_INFO"))).mBoardId);

        Intent category = tapStoredAd(ad(banners, "category"));
        assertEquals(CategoryAppListActivity.class.getName(), category.getComponent().getClassName());
        assertEquals(3, category.getIntExtra(CategoryAppListActivity.KEY_CATEGORY_ID, 0));
        assertEquals("书法", category.getStringExtra(CategoryAppListActivity.KEY_CATEGORY_NAME));

        Intent url = tapStoredAd(ad(banners, "url"));
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("http://help.example/yi_source_api/font/help?v=1", url.getDataString());

        AdsInfo intentAd = JSONParser.parseAdsInfoFromString("{\"type\":\"intent\",\"title\":\"声明\"}");
        intentAd.mData = new Intent(mApp, NoticeActivity.class).toUri(Intent.URI_INTENT_SCHEME);
        assertEquals(NoticeActivity.class.getName(), tapStoredAd(intentAd).getComponent().getClassName());

        AdsInfo appAd = JSONParser.parseAdsInfoFromString(
                "{\"type\":\"app\",\"title\":\"字体便签\",\"data\":\"http://files.example/apk/demo.apk\"}");
        assertNull(tapStoredAd(appAd));
        DownloadManager dm = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            assertTrue(c.moveToFirst());
            assertEquals(appAd.mData, c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
            assertEquals("字体便签", c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)));
            String local = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String apps = "file://" + Environment.getExternalStorageDirectory() + "/fontcon/apps/";
            assertTrue(local, local.startsWith(apps));
        }
    }

    @Test
    public void toolsTileListsTheDeliveryAppsOfEachBoard() {
        MainActivity board = Robolectric.buildActivity(MainActivity.class).setup().get();
        tile(board, MainActivity.INDEX_TOOLS);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.appdelivery_list);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 8);
        String[] rows = {"精品应用", "字体便签", "文字壁纸", "花样键盘", "实用工具", "手机清理", "简洁桌面", "主题商店"};
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            int id = i % 4 == 0 ? R.id.appdelivery_board_name : R.id.appdelivery_name;
            assertEquals(rows[i], ((TextView) row.findViewById(id)).getText().toString());
        }
    }

    @Test
    public void aSilentInstallTheSystemRefusesHandsTheDeliveryApkToTheInstaller() throws Exception {
        PackageInfo self = shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName());
        self.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        self.requestedPermissions = new String[] {Manifest.permission.INSTALL_PACKAGES};
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        File apk = new File("stubs/data/files/apk/demo.apk").getAbsoluteFile();
        PackageUtils.instance(mApp).installPackage(apk.getPath(), "com.fontcon.app.notes", 1);
        Application app = (Application) mApp;
        TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
    }

    @Test
    public void theSplashImageIsFetchedAndShownForThreeSeconds() {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the start-up chores
        TestSupport.idleUntil(() -> !Store.getCachedSplashImgPath(mApp).isEmpty());
        assertEquals("http://files.example/img/splash.png", Store.getCachedSplashUrl(mApp));

        Intent store = new Intent(mApp, OldMainActivity.class).putExtra(SPLASH, true);
        OldMainActivity old = Robolectric.buildActivity(OldMainActivity.class, store).setup().get();
        Intent splashIntent = shadowOf(old).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        ImageView image = (ImageView) splash.findViewById(R.id.imageView1);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertFalse(splash.isFinishing());
        TestSupport.idleUntil(splash::isFinishing);
    }
}
