/*
 * Checks what application start-up and the splash screen set up: push and HTTP client settings,
 * the screen size constants, and where the splash goes after its half-second delay, which depends
 * on whether a user is signed in. The last test reads the application's private activity list to
 * check that the splash joins it when created and leaves it when destroyed.
 */
package com.elnenia.charge;

import android.content.Intent;

import com.elnenia.charge.activity.LoginActivity;
import com.elnenia.charge.activity.SplashActivity;
import com.elnenia.charge.base.Myapplication;
import com.elnenia.charge.utils.Constants;
import com.lzy.okgo.OkGo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void newUserIsSentToLoginAfterHalfASecond() {
        // Set by the application's start-up before any activity runs.
        assertTrue(JPushInterface.initialized && JPushInterface.debugMode);
        assertEquals("commonHeaderValue1", OkGo.getInstance().getCommonHeaders().headersMap.get("commonHeaderKey1"));
        SplashActivity splash = launch(SplashActivity.class, null);
        // The splash copies the display size into Constants.
        assertEquals(app().getResources().getDisplayMetrics().widthPixels, Constants.screenWidth);
        assertEquals(app().getResources().getDisplayMetrics().heightPixels, Constants.screenHeight);
        // At 400 ms nothing has started yet; the move to login happens only once 500 ms have
        // passed.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertNull(nextStarted());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signedInUserGoesToMain() {
        // Once signed in, the same delay leads to the main screen instead.
        signIn("u1001", "unionid-alice");
        SplashActivity splash = launch(SplashActivity.class, null);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashLeavesTheAppsActivityListWhenDestroyed() throws Exception {
        // Read by reflection because the field is private.
        Field field = Myapplication.class.getDeclaredField("activityList");
        field.setAccessible(true);
        List<?> registered = (List<?>) field.get(Myapplication.getInstance());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(registered.contains(splash.get()));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Taken through pause and stop to destroy, as the system would, before checking the list
        // again.
        splash.pause().stop().destroy();
        assertFalse(registered.contains(splash.get()));
    }
}
