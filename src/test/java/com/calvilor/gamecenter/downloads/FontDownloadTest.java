package com.calvilor.gamecenter.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alrorio.fontcon.R;
import com.calvilor.gamecenter.TestSupport;
import com.calvilor.gamecenter.adapter.BaseAppListAdapter.RankAppInfo;
import com.calvilor.gamecenter.adapter.FontListAdapter;
import com.calvilor.gamecenter.downloads.DownloadMgr.Download.DownloadState;
import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.model.AppList;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.service.GameCenterService;
import com.calvilor.gamecenter.ui.DownloadManagementActivity;
import com.calvilor.gamecenter.ui.FontDetailActivity;
import com.calvilor.gamecenter.utils.AppStateManager;
import com.calvilor.gamecenter.utils.Store;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class FontDownloadTest {
    @Rule
    public final TestRule settle = TestSupport.settle();

    private Context mApp;
    private AppItemInfo mFont;
    private ListView mList;
    private FontListAdapter mAdapter;

    /** The download singletons outlive a test's Application: each test starts as a fresh process does. */
    private static void resetSingletons() throws Exception {
        Object[][] fields = { { DownloadMgrImpl.class, "mInstance" },
                { DownloadProvider.DatabaseHelper.class, "mInstance" }, { AppStateManager.class, "mInstance" } };
        for (Object[] f : fields) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The recommended list (REQ 1) in a FontListAdapter, as RecommFontFragment shows it. */
    @Before
    public void openRecommendedList() throws Exception {
        resetSingletons();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mApp = TestSupport.app();
        Robolectric.setupContentProvider(DownloadProvider.class, Downloads.Impl.AUTHORITY);
        ArrayList<AppItemInfo> fonts = ((AppList) TestSupport.send(RequestFactory.build(1)).get_data().get(0)).mApps;
        mFont = fonts.get(0);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        mList = new ListView(host);
        host.setContentView(mList);
        mAdapter = new FontListAdapter(host, mList, new ArrayList<AppItemInfo>());
        mList.setAdapter(mAdapter);
        mAdapter.updateAppInfo(fonts);
        TestSupport.idleUntil(() -> mList.getChildCount() > 0);
    }

    @After
    public void dropSingletons() throws Exception {
        resetSingletons();
    }

    private RankAppInfo row() {
        return (RankAppInfo) mAdapter.getItem(0);
    }

    private DownloadMgr.Download download() {
        return DownloadMgrImpl.getInstance(mApp).getDownloadInfo(row().mDownloadId);
    }

    private void tap() {
        mList.getChildAt(0).findViewById(R.id.button).performClick();
    }

    /** Creates GameCenterService, which the download started, as Android would. */
    private void startServices() {
        for (Intent it; (it = shadowOf((Application) mApp).getNextStartedService()) != null;) {
            if (GameCenterService.class.getName().equals(it.getComponent().getClassName())) {
                Robolectric.buildService(GameCenterService.class, it).create().startCommand(0, 1);
            }
        }
    }

    private static String text(ListView list, int at, int id) {
        return ((TextView) list.getChildAt(at).findViewById(id)).getText().toString();
    }

    private String notificationTitle() {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification((int) row().mDownloadId).extras.getString(Notification.EXTRA_TITLE);
    }

    private void assertDownloadedWhole() throws Exception {
        TestSupport.idleUntil(() -> row().state == AppStateManager.STATE_DOWNLOAD_SUCCESS);
        assertEquals(mApp.getString(R.string.action_install), text(mList, 0, R.id.download_text));
        File file = new File(row().mDownloadFileName);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "fontcon/downloads"), file.getParentFile());
        assertEquals(mFont.getSize(), file.length());
        File served = new File("stubs/data/files" + new URL(mFont.getDownloadurl()).getPath());
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(file.toPath()));
    }

    /** The download list screen, and the row showing our font in it (-1 when none). */
    private int openDownloadList(ListView[] list) {
        DownloadManagementActivity screen = Robolectric.buildActivity(DownloadManagementActivity.class).setup().get();
        list[0] = (ListView) screen.findViewById(R.id.local_game_list);
        for (int i = 0; i < list[0].getChildCount(); i++) {
            if (mFont.getSname().equals(text(list[0], i, R.id.name))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void listButtonDownloadsTheWholeFontNotifiesAndTheDownloadListShowsIt() throws Exception {
        tap();
        startServices();
        assertDownloadedWhole();
        assertEquals(mApp.getString(R.string.notification_download_success, mFont.getSname()), notificationTitle());

        ListView[] list = new ListView[1];
        int at = openDownloadList(list);
        assertEquals(mApp.getString(R.string.action_install), text(list[0], at, R.id.download_text));
        list[0].getChildAt(at).findViewById(R.id.body).performClick();
        Intent detail = shadowOf((Application) mApp).getNextStartedActivity();
        assertEquals(FontDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(row().mDownloadId, detail.getIntExtra("com.calvilor.gamecenter.DOWNLOAD_ID", 0));

        // left, the list stops hearing of downloads
        ActivityController<DownloadManagementActivity> left = Robolectric.buildActivity(DownloadManagementActivity.class)
                .setup().destroy();
        Object adapter = ((ListView) left.get().findViewById(R.id.local_game_list)).getAdapter();
        assertFalse(listeners("mStateListeners").contains(adapter));
        assertFalse(listeners("mProgressListeners").contains(adapter));
    }

    /** The download manager's listeners of one kind. */
    public static List<?> listeners(String field) throws Exception {
        Field f = DownloadMgrImpl.class.getDeclaredField(field);
        f.setAccessible(true);
        return (List<?>) f.get(DownloadMgrImpl.getInstance(TestSupport.app()));
    }

    @Test
    public void aTapWhileTheWholeFontWaitsToBeUnzippedLeavesTheButtonEnabled() throws Exception {
        tap();
        assertDownloadedWhole();
        row().state = AppStateManager.STATE_DOWNLOADING; // as it is until the unzip ends
        View button = mList.getChildAt(0).findViewById(R.id.button);
        button.performClick();
        assertTrue(button.isEnabled());
        assertEquals(DownloadState.FINISH, download().mState);
    }

    @Test
    public void pauseAndResumeFromTheListButtonCompleteTheSameFile() throws Exception {
        // a quick second tap pauses before the main thread hears of the download; the transfer waits for the
        // manager while we hold it, so the pause comes before its first byte
        synchronized (DownloadMgrImpl.getInstance(mApp)) {
            tap();
            tap();
        }
        startServices();
        Thread.sleep(300);
        TestSupport.idleUntil(() -> true);
        assertEquals(DownloadState.PAUSE, download().mState);
        assertNull(download().mDownloadFileName);
        assertEquals(mApp.getString(R.string.action_continue), text(mList, 0, R.id.download_text));
        assertEquals(mApp.getString(R.string.notification_download_paused, mFont.getSname()), notificationTitle());

        tap();
        assertDownloadedWhole();
    }

    @Test
    public void longPressDeleteInTheDownloadListDropsRowProviderRowAndFile() throws Exception {
        tap();
        assertDownloadedWhole();
        long id = row().mDownloadId;
        File file = new File(row().mDownloadFileName);
        ListView[] list = new ListView[1];
        int at = openDownloadList(list);
        int count = list[0].getAdapter().getCount();
        list[0].getChildAt(at).findViewById(R.id.body).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        TestSupport.idleUntil(() -> !file.exists());

        assertEquals(count - 1, list[0].getAdapter().getCount());
        assertEquals(-1, openDownloadList(list));
        Cursor c = mApp.getContentResolver().query(Downloads.Impl.CONTENT_URI, null, "_id=?",
                new String[] { String.valueOf(id) }, null);
        assertEquals(0, c.getCount());
        c.close();
        assertEquals(AppStateManager.STATE_NOT_DOWNLOADED, row().state);
    }

    @Test
    public void wifiOnlyDownloadOffWifiWaitsPausedUntilWifiComes() throws Exception {
        Store.setWifiOnly(mApp, true);
        tap();
        // the prompt's "cancel" keeps the download to Wi-Fi
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_negative).performClick();
        TestSupport.idleUntil(() -> download().mState == DownloadState.PAUSE);
        assertNull(download().mDownloadFileName);
        assertEquals(mApp.getString(R.string.action_continue), text(mList, 0, R.id.download_text));

        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertDownloadedWhole();
    }
}
