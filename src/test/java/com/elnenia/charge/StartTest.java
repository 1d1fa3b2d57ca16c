package com.elnenia.charge;

import android.content.Intent;

import com.elnenia.charge.activity.LoginActivity;
import com.elnenia.charge.activity.SplashActivity;
import com.elnenia.charge.utils.Constants;
import com.lzy.okgo.OkGo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void newUserIsSentToLoginAfterHalfASecond() {
        assertTrue(JPushInterface.initialized && JPushInterface.debugMode);
        assertEquals("commonHeaderValue1", OkGo.getInstance().getCommonHeaders().headersMap.get("commonHeaderKey1"));
        SplashActivity splash = launch(SplashActivity.class, null);
        assertEquals(app().getResources().getDisplayMetrics().widthPixels, Constants.pageIndex);
        assertEquals(app().getResources().getDisplayMetrics().heightPixels, Constants.pageSize);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertNull(nextStarted());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signedInUserGoesToMain() {
        signIn("u1001", "unionid-alice");
        SplashActivity splash = launch(SplashActivity.class, null);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
