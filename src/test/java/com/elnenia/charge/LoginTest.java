/*
 * Covers the login screen and the WeChat sign-in that answers it. The agreement tick gates the
 * WeChat button, and each test checks this by comparing the resource IDs the backgrounds were
 * created from. fromWeChat builds the Intent WeChat would send to WXEntryActivity. With it, the
 * tests follow the chain of requests from code to token, user info and the app's own login. They
 * then check the stored settings and the next screen, and cover the cancel and failure paths. One
 * test hooks the OkGo logger to make sure the login body is not logged.
 */
package com.elnenia.charge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elnenia.charge.activity.LoginActivity;
import com.elnenia.charge.server.ChargeServer;
import com.elnenia.charge.activity.MonthTextActivity;
import com.elnenia.charge.activity.RegisterActivity;
import com.elnenia.charge.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    /**
     * Returns the resource the view's background was inflated from, so looks are compared by
     * drawable ID instead of by pixels.
     */
    private static int look(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void weChatLoginNeedsTheAgreementTick() throws Exception {
        LoginActivity login = launch(LoginActivity.class, null);
        View wechat = login.findViewById(R.id.rl_wechat_login);
        View tick = login.findViewById(R.id.click);
        // Unticked, the WeChat button has the grey background, and a tap only toasts; no progress
        // dialog opens.
        assertEquals(R.drawable.login_bt_bg_g, look(wechat));
        wechat.performClick();
        settle();
        assertEquals("请先确认阅读用户协议！", latestToast());
        assertNull(ShadowDialog.getLatestDialog());

        tick.performClick();
        // Ticking swaps both backgrounds; the next tap gets past the agreement check to the
        // install check and opens the progress dialog.
        assertEquals(R.drawable.login_bt_bg, look(wechat));
        assertEquals(R.mipmap.login_on, look(tick));
        wechat.performClick();
        settle();
        assertEquals("您还未安装微信客户端", latestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("正在微信登录", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.login_dialog_textview)).getText().toString());

        // A second tick toggles back, restoring the grey button and the off mark.
        tick.performClick();
        assertEquals(R.drawable.login_bt_bg_g, look(wechat));
        assertEquals(R.mipmap.login_off, look(tick));
    }

    @Test
    public void helpAndRegisterLinksOpenTheirScreens() {
        LoginActivity login = launch(LoginActivity.class, null);
        login.findViewById(R.id.low).performClick();
        Intent help = nextStarted();
        assertEquals(MonthTextActivity.class.getName(), help.getComponent().getClassName());
        // The help link opens the text screen with flag "login".
        assertEquals("login", help.getStringExtra("flag"));
        login.findViewById(R.id.tv_register_login).performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The Intent WeChat starts WXEntryActivity with, carrying its answer to the sign-in request. */
    private static Intent fromWeChat(int errCode, String code) {
        // The response is written into a Bundle the way the SDK does, and then the extras an
        // incoming WeChat message carries are added: the token key, the sender's package, the SDK
        // version, and a byte array the SDK computes from that version and package.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        // The SDK's own version constant is used, so the version extra and the byte array derived
        // from it agree.
        int sdkVersion = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        extras.putString("_mmessage_appPackage", "com.tencent.mm");
        extras.putInt("_mmessage_sdkVersion", sdkVersion);
        extras.putByteArray("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(null, sdkVersion, "com.tencent.mm"));
        return new Intent(app(), WXEntryActivity.class).putExtras(extras);
    }

    @Test
    public void weChatAnswerSignsTheUserInAndOpensMain() throws Exception {
        launch(WXEntryActivity.class, fromWeChat(BaseResp.ErrCode.ERR_OK, "alice"));
        // Each step passes on the answer to the one before: the code, then the token and openid,
        // then the unionid inside the info JSON.
        assertEquals("alice", waitForRequest("sns/oauth2/access_token").get("code"));
        ChargeServer.Request info = waitForRequest("sns/userinfo");
        assertEquals("token-alice", info.get("access_token"));
        assertEquals("openid-alice", info.get("openid"));
        assertTrue(waitForRequest("login/weixinlogin").get("info").contains("\"unionid\":\"unionid-alice\""));
        // The user id is stored some time after the login answer arrives, so it is polled rather
        // than read once.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "u1001".equals(setting("userid_locked"));
            }
        });
        settle();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("openid-alice", setting("openid"));
        assertEquals("unionid-alice", setting("unionid"));
        assertEquals("", setting("sq"));
        // The default of 0 makes a missing isFirst key fail the check, so the key must be written
        // with 1.
        assertEquals(1, app().getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("isFirst", 0));
    }

    @Test
    public void cancelledWeChatAnswerShowsItsMessage() throws Exception {
        // The request count is taken beforehand, to prove the cancel sends nothing.
        int sent = server.received.size();
        launch(WXEntryActivity.class, fromWeChat(BaseResp.ErrCode.ERR_USER_CANCEL, null));
        settle();
        assertEquals("登录失败", latestToast());
        assertEquals(sent, server.received.size());
        assertNull(nextStarted());
    }

    @Test
    public void releaseBuildLogsNoRequestOrAnswerBody() throws Exception {
        // Collects every message published to the "OkGo" java.util.logging logger during one
        // login.
        final List<String> logged = new ArrayList<>();
        Handler log = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger okGo = Logger.getLogger("OkGo");
        // The finally block detaches the handler even if the wait fails, so it does not stay on
        // the shared logger for later tests.
        okGo.addHandler(log);
        try {
            int mark = server.received.size();
            launch(WXEntryActivity.class, fromWeChat(BaseResp.ErrCode.ERR_OK, "alice"));
            // Waits for the login request sent after the mark, so the body has been built by the
            // time the handler is read.
            requestAfter(mark, "login/weixinlogin");
        } finally {
            okGo.removeHandler(log);
        }
        // The unionid travels in the login body, as the sign-in test shows, so its absence from
        // every message means no body was logged.
        assertFalse(logged.toString().contains("unionid-alice"));
    }

    @Test
    public void weChatAnswerWithoutWhatLoginNeedsSaysItFailed() throws Exception {
        // dora's WeChat info carries no unionid; an empty code gets WeChat's error object
        server.store.getJSONArray("users").add(new JSONObject().fluentPut("userid", "u1009").fluentPut("openid", "openid-dora"));
        // Each case holds a code and the last request expected before the activity gives up: user
        // info for dora, the token call for the empty code.
        String[][] cases = {{"dora", "sns/userinfo"}, {"", "sns/oauth2/access_token"}};
        for (int i = 0; i < cases.length; i++) {
            int mark = server.received.size();
            WXEntryActivity entry = launch(WXEntryActivity.class, fromWeChat(BaseResp.ErrCode.ERR_OK, cases[i][0]));
            requestAfter(mark, cases[i][1]);
            // The activity finishes itself after the failure.
            assertTrue(entry.isFinishing());
            // Toasts accumulate across the loop, so case i must leave exactly i + 1.
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals("微信登录失败,请重新登录", latestToast());
            // Neither case reaches the app's own login request.
            assertFalse(keysAfter(mark).contains("login/weixinlogin"));
        }
    }
}
