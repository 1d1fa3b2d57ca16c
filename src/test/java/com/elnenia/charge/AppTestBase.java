package com.elnenia.charge;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elnenia.charge.server.ChargeServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in once per test class, points the app at it (charge.server), and lets
 * the app's work on OkHttp's threads and the main looper finish.
 */
public abstract class AppTestBase {

    protected static ChargeServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ChargeServer.start(0);
        // The app reads its backend address from this property, so it must be set before any
        // activity in the class is launched.
        System.setProperty("charge.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        // Cleared before stopping, so a later class never reaches a server that is gone.
        System.clearProperty("charge.server");
        server.stop();
    }

    /**
     * The user has granted the permissions the app asks for at start; the raw sounds (scan beep,
     * charge voice) play as short clips on Robolectric's media player.
     */
    @Before
    public void deviceReady() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.VIBRATE);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Every data source gets the same info: 100 ms long and prepared with no delay, so
                // sounds finish almost at once in looper time.
                return new ShadowMediaPlayer.MediaInfo(100, 0);
            }
        });
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs the user in as the app stores it: the settings prefs the screens read. */
    protected static void signIn(String useridLocked, String unionid) {
        // commit() writes at once, so the prefs are in place before the next launched activity
        // reads them.
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("userid_locked", useridLocked).putString("unionid", unionid).putInt("isFirst", 1).commit();
    }

    /** u1001 is charging now at port 10010001 (log L9001). */
    protected static void addChargingLog() {
        // start_time is the current time, so the log reads as a charge begun just now.
        server.store.getJSONArray("logs").add(new JSONObject().fluentPut("user_log_id", "L9001").fluentPut("userid", "u1001")
                .fluentPut("scan", "10010001").fluentPut("start_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .fluentPut("time", "2").fluentPut("money", "200").fluentPut("unit_price", 100).fluentPut("status", "1")
                .fluentPut("ifrepair", "0").fluentPut("power", ""));
    }

    protected static String setting(String key) {
        // A missing key reads as "", which tests use for a user who is not signed in.
        return app().getSharedPreferences("settings", Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Runs the main looper until the condition holds (network answers arrive on other threads); its
     * clock moves as the real one does, so what the app posts with a short delay runs too.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s of real time and fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs what is already due first, so a condition met by queued work returns without
            // sleeping.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
            // Moves the looper clock by the 20 ms just slept, so delayed posts come due as they
            // would on a device.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        fail("timed out waiting");
    }

    /** Waits until the stand-in has received a request under the key, and the app has handled the answer. */
    protected static ChargeServer.Request waitForRequest(final String key) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.last(key) != null;
            }
        });
        // The request being in means only that it was sent; the answer still has to reach the main
        // thread.
        settle();
        return server.last(key);
    }

    /** Lets pending answers reach the main thread and runs it until nothing is left. */
    protected static void settle() throws Exception {
        // About 500 ms of real time in 20 ms steps, for answers handled on other threads to post
        // back.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Then runs everything left, including what the earlier tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the first request under the key among those received after the first mark ones; lets the app handle its answer. */
    protected static ChargeServer.Request requestAfter(final int mark, final String key) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return keysAfter(mark).contains(key);
            }
        });
        settle();
        // mark plus the key's place among later requests: mark 4 with the key third after it gives
        // index 6.
        return server.received.get(mark + keysAfter(mark).indexOf(key));
    }

    /** The keys of the requests received after the first mark ones. */
    protected static List<String> keysAfter(int mark) {
        List<String> keys = new ArrayList<>();
        // A copy, so requests the server adds meanwhile do not disturb the loop; mark must not
        // exceed the count received.
        List<ChargeServer.Request> received = new ArrayList<>(server.received);
        for (ChargeServer.Request r : received.subList(mark, received.size())) {
            keys.add(r.key);
        }
        return keys;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        if (intent == null) {
            // Without an intent the activity gets a plain one naming its class.
            intent = new Intent(app(), activity);
        }
        // setup() takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** The next activity the app started, or null. */
    protected static Intent nextStarted() {
        // Each call takes the intent off the queue, so a second call returns the next one or null.
        return shadowOf(app()).getNextStartedActivity();
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The network goes down (the app's requests find nothing listening) or comes back to the stand-in. */
    protected static void networkDown(boolean down) {
        // Nothing listens on port 1, so every request fails to connect until this is called with
        // false.
        System.setProperty("charge.server", down ? "http://127.0.0.1:1" : server.url());
    }
}
