package com.calvilor.gamecenter.ubc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.baidu.yi.sdk.ubc.UBCService;
import com.baidu.yi.sdk.ubc.UBCStatistic;
import com.baidu.yi.sdk.ubc.client.Transport;
import com.baidu.yi.sdk.ubc.client.UBCClient;
import com.baidu.yi.sdk.ubc.client.UBCTransportThread;
import com.baidu.yi.sdk.ubc.parser.ProfileManager;
import com.baidu.yi.sdk.ubc.storage.DatabaseOperator;
import com.baidu.yi.sdk.ubc.storage.StorageManager;
import com.baidu.yi.sdk.ubc.util.Configuration;
import com.baidu.yi.sdk.ubc.util.ConnectionPolicyHelper;
import com.calvilor.gamecenter.TestSupport;
import com.calvilor.gamecenter.ui.MainActivity;
import com.calvilor.gamecenter.utils.LogToFile;
import com.calvilor.gamecenter.utils.Store;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.UbcHandler;

@RunWith(RobolectricTestRunner.class)
public class UsageStatisticsTest {
    @Rule
    public final TestRule settle = TestSupport.settle();

    /**
     * Shared with the SDK's rule tests: the app, with the UBC singletons (which keep the Context of the test that
     * made them) dropped and the stand-in server's UBC log emptied.
     */
    public static Application start() {
        Application app = (Application) TestSupport.app();
        // These SDK classes keep their instance in a static field of their own type.
        Class<?>[] singletons = {UBCStatistic.class, Configuration.class, ConnectionPolicyHelper.class,
                StorageManager.class, DatabaseOperator.class, ProfileManager.class, UBCClient.class,
                UBCTransportThread.class, Transport.class, UBCHelper.class, LogToFile.class};
        try {
            for (Class<?> c : singletons) {
                for (Field f : c.getDeclaredFields()) {
                    // Only static fields of the class's own type are nulled, so the next
                    // getInstance builds the object with this test's Application. Other statics
                    // are kept.
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        UbcHandler.clear();
        return app;
    }

    /** Connects the phone (ConnectivityManager.TYPE_WIFI or TYPE_MOBILE), or disconnects it with -1. */
    public static void network(Context app, int type) {
        // A null active network means no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    /** Hands the intents the app started for UBCService to one service instance, as the system does. */
    public static void deliver(Application app, UBCService[] service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (UBCService.class.getName().equals(intent.getComponent().getClassName())) {
                // One instance, made on first use, takes every intent, as the system keeps one
                // running service.
                if (service[0] == null) {
                    service[0] = Robolectric.buildService(UBCService.class).create().get();
                }
                service[0].onStartCommand(intent, 0, 1);
            }
        }
    }

    /**
     * Connects the phone and tells the app, as the system does on every change, until done holds (a report
     * stored as the upload thread starts can wait for the next wake-up).
     */
    public static void connectUntil(Application app, int type, UBCService[] service, BooleanSupplier done) {
        network(app, type);
        TestSupport.idleUntil(() -> {
            // Each round broadcasts the change, runs the receivers, then hands the started
            // UBCService commands over before checking done.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            deliver(app, service);
            return done.getAsBoolean();
        });
    }

    /** The first item the stand-in server received with the metric id and label. */
    public static Map<String, String> received(long metricId, String label) {
        for (Map<String, String> item : UbcHandler.received()) {
            // The label is matched by prefix, since the stored label can go on after the given
            // text.
            if (item.get("metricid").equals(Long.toString(metricId)) && item.get("label").startsWith(label)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void screenReportsAreStoredOfflineAndUploadedWhenTheNetworkComesBack() {
        Application app = start();
        // Offline before the activity starts, so its reports are stored rather than sent.
        network(app, -1);
        // Pausing the activity records its shown time (metric 1115).
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        UBCService[] service = new UBCService[1];
        deliver(app, service);
        StorageManager storage = StorageManager.getInstance(app);
        // Waits for exactly one stored row of each metric.
        TestSupport.idleUntil(() -> storage.count(1114) == 1 && storage.count(1115) == 1);
        Map<String, String> stored = new HashMap<>();
        storage.open();
        Cursor c = storage.getAll();
        while (c.moveToNext()) {
            // Column 1 is the metric id and column 3 the payload. Hex makes it comparable with the
            // received "data".
            stored.put(Long.toString(c.getLong(1)), HexFormat.of().formatHex(c.getBlob(3)));
        }
        c.close();
        assertTrue(UbcHandler.received().isEmpty());

        connectUntil(app, ConnectivityManager.TYPE_WIFI, service,
                () -> storage.count(1114) == 0 && storage.count(1115) == 0);
        // self info from BaseActivity, time shown from StatisticsUtils.onPause: the bytes stored are the bytes received
        Map<String, String> self = received(1114, app.getPackageName() + ":");
        Map<String, String> shown = received(1115, MainActivity.class.getName());
        assertEquals(stored.get("1114"), self.get("data"));
        assertEquals(stored.get("1115"), shown.get("data"));
        assertEquals("0", shown.get("value"));
    }

    private static int selfInfoSubmitted(Application app) {
        int n = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Drains the queue and counts only intents carrying METRICID 1114.
            n += intent.getLongExtra("METRICID", 0) == 1114 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void selfInfoIsSubmittedOnceADay() {
        Application app = start();
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Two starts on the same day submit self info once.
        assertEquals(1, selfInfoSubmitted(app));
        // Backdated by 25 hours, so the next start counts as a new day.
        Store.setSubmitedTime(app, System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, selfInfoSubmitted(app));
    }
}
