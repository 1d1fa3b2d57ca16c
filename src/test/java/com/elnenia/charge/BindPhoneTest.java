/*
 * Robolectric tests of phone binding from the profile edit screen and of registration from the
 * login screen, run against ChargeServer. Each step taps a view, waits for the request key the tap
 * should send, then checks toasts, the code button's countdown, dialogs, the settings prefs and
 * the server's user store. The send helper notes how many requests arrived before the tap, so only
 * newer ones count.
 */
package com.elnenia.charge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.elnenia.charge.activity.BindPhoneActivity;
import com.elnenia.charge.activity.EditActivity;
import com.elnenia.charge.activity.LoginActivity;
import com.elnenia.charge.activity.RegisterActivity;
import com.elnenia.charge.server.ChargeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Binding a phone from the settings, and registering with a phone from the login page. */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest extends AppTestBase {

    /**
     * Clicks when no request is expected; settle still drains the main looper so any toast the
     * click posts exists before it is asserted.
     */
    private static void tap(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Taps the view and waits until the stand-in has answered the request under the key that the tap sends. */
    private static ChargeServer.Request send(Activity activity, int id, final String key) throws Exception {
        // The count before the click is the mark: requestAfter looks only past it, so an earlier
        // request with the same key, such as a previous SMS, cannot satisfy the wait.
        int mark = server.received.size();
        activity.findViewById(id).performClick();
        return requestAfter(mark, key);
    }

    @Test
    public void bindsPhoneWithSmsCode() throws Exception {
        signIn("u1002", "unionid-bob");
        EditActivity edit = launch(EditActivity.class, null);
        // Waiting for the bind-status answer lets the edit screen finish loading before its bind
        // row is tapped.
        waitForRequest("login/bindphonestatus");
        edit.findViewById(R.id.rl_bind_phone).performClick();
        // Robolectric only records started intents, so the bind screen is created by hand from the
        // intent the edit screen started.
        BindPhoneActivity bind = launch(BindPhoneActivity.class, nextStarted());

        type(bind, R.id.et_user_phone, "13700001234");
        assertEquals("13700001234", send(bind, R.id.tv_get_authcode, "login/smsbindphone").get("phone"));
        assertEquals("验证码已发送至13700001234", latestToast());
        assertEquals("180秒", text(bind, R.id.tv_get_authcode));
        assertFalse(bind.findViewById(R.id.tv_get_authcode).isEnabled());
        // Moving the looper clock by 180 seconds runs out the countdown that started at 180, which
        // gives the button back its retry label and enables it.
        ShadowLooper.idleMainLooper(180, TimeUnit.SECONDS);
        assertEquals("重新获取", text(bind, R.id.tv_get_authcode));
        assertTrue(bind.findViewById(R.id.tv_get_authcode).isEnabled());

        type(bind, R.id.et_user_authcode, "1234");
        ChargeServer.Request request = send(bind, R.id.rl_confirm_bind, "login/bindphone");
        assertEquals("u1002", request.get("userid_locked"));
        assertEquals("1234", request.get("code"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("电话绑定成功", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("u1002", setting("userid_locked"));
        // The bound phone must show up on the second entry of the server's user list.
        assertEquals("13700001234", server.store.getJSONArray("users").getJSONObject(1).getString("phone"));
        // Confirming the success dialog is what closes the bind screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(bind.isFinishing());
    }

    @Test
    public void bindRefusesEmptyFieldsAndShowsFailureAnswers() throws Exception {
        signIn("u1002", "unionid-bob");
        BindPhoneActivity bind = launch(BindPhoneActivity.class, null);
        // Every refusal below must happen in the app: this request count is compared after the
        // taps.
        int requests = server.received.size();
        tap(bind, R.id.tv_get_authcode);
        assertEquals("请输入手机号码", latestToast());
        tap(bind, R.id.rl_confirm_bind);
        assertEquals("请输入手机号码", latestToast());
        type(bind, R.id.et_user_phone, "13700005555");
        tap(bind, R.id.rl_confirm_bind);
        assertEquals("请输入验证码", latestToast());
        // Neither the empty form nor the form without a code sent anything.
        assertEquals(requests, server.received.size());

        // a wrong code: the answer's data.msg, no dialog, the user unchanged
        type(bind, R.id.et_user_authcode, "0000");
        send(bind, R.id.rl_confirm_bind, "login/bindphone");
        assertEquals("验证码错误", latestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("u1002", setting("userid_locked"));

        // a refused SMS: the count-down stops and the button is offered again
        type(bind, R.id.et_user_phone, "123");
        // The three-digit number is still sent, so the refusal toast comes from the server's
        // answer.
        send(bind, R.id.tv_get_authcode, "login/smsbindphone");
        assertEquals("非法手机号码", latestToast());
        assertEquals("重新获取", text(bind, R.id.tv_get_authcode));
        assertTrue(bind.findViewById(R.id.tv_get_authcode).isEnabled());
    }

    @Test
    public void loginRegisterLinkRegistersWithPhone() throws Exception {
        LoginActivity login = launch(LoginActivity.class, null);
        login.findViewById(R.id.tv_register_login).performClick();
        // The register screen is reached through the intent the login link started.
        RegisterActivity register = launch(RegisterActivity.class, nextStarted());

        type(register, R.id.et_register_phone, "13600002468");
        assertEquals("13600002468", send(register, R.id.tv_register_authcode, "login/smsbindphone").get("phone"));
        assertEquals("180秒", text(register, R.id.tv_register_authcode));
        type(register, R.id.et_register_authcode, "2468");
        // A user registering has no stored id yet, so userid_locked goes out empty.
        assertEquals("", send(register, R.id.tv_register_confirm, "login/bindphone").get("userid_locked"));

        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(register.isFinishing());
        // The newest user in the server store is the one created here; its id becomes the
        // signed-in id and isFirst is set to 1.
        JSONArray users = server.store.getJSONArray("users");
        assertEquals("13600002468", users.getJSONObject(users.size() - 1).getString("phone"));
        assertEquals(users.getJSONObject(users.size() - 1).getString("userid"), setting("userid_locked"));
        assertEquals(1, app().getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("isFirst", 0));
    }

    @Test
    public void registerWithTakenPhoneShowsAnswer() throws Exception {
        RegisterActivity register = launch(RegisterActivity.class, null);
        // The bind answer for this phone is a refusal, shown as a toast; no screen starts and no
        // id is stored.
        type(register, R.id.et_register_phone, "13800138001");
        send(register, R.id.tv_register_authcode, "login/smsbindphone");
        type(register, R.id.et_register_authcode, "8001");
        send(register, R.id.tv_register_confirm, "login/bindphone");
        assertEquals("该手机号已绑定其他账号", latestToast());
        assertNull(nextStarted());
        assertEquals("", setting("userid_locked"));
    }
}
