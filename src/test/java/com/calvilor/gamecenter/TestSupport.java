package com.calvilor.gamecenter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.Progress;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import standin.StandInServer;

/** What the tests share: the stand-in server, and running the main looper until the app's work is done. */
public class TestSupport {

    public static Context app() {
        // Every caller of app() gets StandInServer started before the application is handed out.
        StandInServer.start();
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and lets background threads work) until the condition holds, at most 20 s. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            // The deadline is checked only while the condition is false, so a condition that
            // already holds never times out.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more round after the condition holds runs whatever was posted meanwhile.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the request the way the screens do, through TransportOperator, and waits for the response. */
    public static Response send(Request req) {
        final AtomicReference<Response> result = new AtomicReference<Response>();
        // HttpTask holds its listener weakly: keep it here until the answer is in
        TaskListener listener = new TaskListener() {
            public void taskStarted(HttpTask task) {
            }

            public void taskCompleted(HttpTask task, Response resp) {
                result.set(resp);
            }

            public void taskFailed(HttpTask task, Throwable t) {
            }

            public void taskProgress(HttpTask task, Progress progress) {
            }

            public void taskCancelled(HttpTask task) {
            }

            public String getListenName() {
                return "test";
            }
        };
        TransportOperator.getInstance(app()).sendRequest(app(), req, null, listener, 0);
        // The listener != null check is always true. It keeps the listener referenced by the
        // lambda, so it stays reachable until the answer is in.
        idleUntil(() -> result.get() != null && listener != null);
        // This is never null. The loop ends only with a result set; a failure or no answer ends in
        // the timeout assertion.
        return result.get();
    }

    /**
     * After a test, lets the HTTP tasks its screens started finish while the test's app is still there, so that
     * no answer lands in the next test: the main looper is run until, for 0.5 s, no task or app thread was at work
     * and no background thread posted to it (a load-more thread that ends at once still posts its request).
     */
    public static TestRule settle() {
        return (base, description) -> new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // Settling follows only a body that returned. A thrown failure skips it.
                base.evaluate();
                ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                ShadowPausedMessageQueue queue = (ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue());
                long end = System.currentTimeMillis() + 20000;
                long quietSince = System.currentTimeMillis();
                // The loop needs 500 ms in a row with nothing busy; every busy round resets
                // quietSince.
                while (System.currentTimeMillis() - quietSince <= 500) {
                    assertTrue("timed out", System.currentTimeMillis() < end);
                    shadowOf(Looper.getMainLooper()).idle();
                    // The size is read before the sleep and compared after it, so a post from a
                    // background thread during the 20 ms counts as work.
                    int queued = queue.internalGetSize();
                    Thread.sleep(20);
                    if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || rawThreadsBusy()
                            || queue.internalGetSize() != queued) {
                        quietSince = System.currentTimeMillis();
                    }
                }
            }
        };
    }

    /** Whether a plain thread the app started (a list's load-more, an update check) is still at work. */
    private static boolean rawThreadsBusy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            Thread.State state = t.getState();
            // "Thread-" is the default name of a plain new Thread(). Threads that are WAITING or
            // TIMED_WAITING count as idle.
            if (t.getName().startsWith("Thread-") && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }
}
