package com.calvilor.gamecenter.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.alrorio.fontcon.R;
import com.calvilor.gamecenter.TestSupport;
import com.calvilor.gamecenter.service.GameCenterService;
import com.calvilor.gamecenter.ui.MainActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Robolectric tests of the feedback path: the dialog saves a row, GameCenterService sends it, and
 * the daily alarm retries rows that failed.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @Rule
    public final TestRule settle = TestSupport.settle();

    @Test
    public void feedbackTypedInTheDialogReachesTheServerAndItsRowIsRemoved() {
        Context app = TestSupport.app();
        // Empties what StandInServer received before, so the counts below see only this test's
        // feedback.
        StandInServer.start().clearReceived();
        shadowOf((Application) app).checkActivities(true); // no Tieba app: "more" 5 opens the dialog
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.board_more).performClick();
        GridView more = (GridView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content))
                .getChildAt(0);
        more.performItemClick(null, 5, 5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Drains the queue of started services, so the next call sees only the send started by the
        // dialog.
        startedServices(app); // those the board started

        ((EditText) dialog.findViewById(R.id.edit_text)).setText("   ");
        dialog.findViewById(R.id.send_btn).performClick();
        assertEquals(app.getString(R.string.feedback_error_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(new FeedbackDataHelper(app).getInfoList("").isEmpty());

        ((EditText) dialog.findViewById(R.id.contact_edit)).setText("qq 12345");
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(" 字体太小 ");
        dialog.findViewById(R.id.send_btn).performClick();
        assertEquals(app.getString(R.string.feedback_hint), ShadowToast.getTextOfLatestToast());
        List<Intent> started = startedServices(app);
        assertEquals(1, started.size());
        assertEquals(GameCenterService.ACTION_SEND_FEEDBACK, started.get(0).getAction());

        // The shadow only records started services, so the test runs the send command itself.
        Robolectric.buildService(GameCenterService.class, started.get(0)).create().startCommand(0, 1);
        // The row is deleted only after the send finishes off the main thread, so wait for the
        // table to empty.
        TestSupport.idleUntil(() -> new FeedbackDataHelper(app).getInfoList("").isEmpty());
        List<Map<String, String>> received = StandInServer.start().received("feedback");
        assertEquals(1, received.size());
        assertEquals("qq 12345", received.get(0).get("contact"));
        // The saved text is trimmed and prefixed with "fontcon:".
        assertEquals("fontcon:字体太小", received.get(0).get("content"));
    }

    @Test
    public void failedFeedbackIsRetriedByTheDailyAlarmThreeTimesAndRefusedOneIsDropped() throws Exception {
        Context app = TestSupport.app();
        StandInServer.start().clearReceived();
        // Creating the service schedules the repeating alarm. The wait below holds until it is
        // there.
        ServiceController<GameCenterService> service = Robolectric.buildService(GameCenterService.class).create();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        TestSupport.idleUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
        // Rows saved directly: one fresh, one that has already been tried three times, and one
        // with an empty message.
        FeedbackInfo later = save(app, "fontcon:later", 0);
        FeedbackInfo last = save(app, "fontcon:last try", 3);
        FeedbackInfo empty = save(app, "", 0);

        ProxySelector network = ProxySelector.getDefault();
        // Every connection now fails, so the sends fail without reaching the server.
        ProxySelector.setDefault(new Offline());
        try {
            // true: the first alarm of the day also starts the daily task before the feedback
            // send.
            alarm(app, service, true);
            // kept with one more try each; the one tried three times already is dropped
            TestSupport.idleUntil(() -> new FeedbackDataHelper(app).getInfoList("retrytime = 1").size() == 2);
        } finally {
            // Restored in finally, so later tests have the network back even if the wait times
            // out.
            ProxySelector.setDefault(network);
        }
        assertNull(new FeedbackDataHelper(app).getInfoById(last.mId));
        assertTrue(StandInServer.start().received("feedback").isEmpty());

        // the next alarm (no second update check the same day): one sent, the empty one refused with 10001
        alarm(app, service, false);
        TestSupport.idleUntil(() -> new FeedbackDataHelper(app).getInfoList("").isEmpty());
        List<String> contents = new ArrayList<String>();
        for (Map<String, String> fields : StandInServer.start().received("feedback")) {
            contents.add(fields.get("content"));
        }
        // The order in which the two rows are sent is not asserted, so sort before comparing.
        contents.sort(null);
        assertEquals(List.of("", "fontcon:later"), contents);
    }

    /**
     * Bypasses the dialog to preset the retry count. The helper is closed so each check opens its
     * own.
     */
    private static FeedbackInfo save(Context app, String message, int retryTime) {
        FeedbackInfo info = new FeedbackInfo();
        info.setContact("");
        info.setMessage(message);
        info.setRetryTime(retryTime);
        FeedbackDataHelper db = new FeedbackDataHelper(app);
        db.saveFeedbackInfo(info);
        db.close();
        return info;
    }

    /** Fires the alarm the service scheduled, then runs the commands ExternalReceiver started. */
    private static void alarm(Context app, ServiceController<GameCenterService> service, boolean updateCheck)
            throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The shadow AlarmManager never fires on its own, so the PendingIntent is sent by hand.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        // Runs the broadcast receiver on the main looper so it starts its services before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<String>();
        for (Intent it : startedServices(app)) {
            if (!it.getComponent().getClassName().equals(GameCenterService.class.getName())) {
                continue; // the statistics (UBC) service
            }
            actions.add(it.getAction());
            if (GameCenterService.ACTION_SEND_FEEDBACK.equals(it.getAction())) {
                // Only the feedback command is run. The startId is the position in the list, so
                // each command gets its own.
                service.withIntent(it).startCommand(0, actions.size());
            }
        }
        // With the update check, ACTION_DAILY_TASK must come before ACTION_SEND_FEEDBACK.
        assertEquals(updateCheck ? List.of(GameCenterService.ACTION_DAILY_TASK,
                GameCenterService.ACTION_SEND_FEEDBACK) : List.of(GameCenterService.ACTION_SEND_FEEDBACK), actions);
    }

    /**
     * Each call drains the queue, so a later call sees only services started after it.
     */
    private static List<Intent> startedServices(Context app) {
        List<Intent> started = new ArrayList<Intent>();
        Intent it;
        while ((it = shadowOf((Application) app).getNextStartedService()) != null) {
            started.add(it);
        }
        return started;
    }

    /** No network: the app's sockets go to a SOCKS proxy on a port nobody listens to. */
    private static final class Offline extends ProxySelector {
        /**
         * Port 0 binds a free port. The constructor then closes it, so nothing listens there and
         * every connect is refused.
         */
        private final ServerSocket mClosed = new ServerSocket(0);

        Offline() throws IOException {
            mClosed.close();
        }

        @Override
        public List<Proxy> select(URI uri) {
            // Every URI goes through this one proxy, so no request can reach a server.
            return List.of(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", mClosed.getLocalPort())));
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException e) {
        }
    }
}
