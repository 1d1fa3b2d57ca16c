/*
 * Checks the settings, unbind and find-password screens against the server's store. EditActivity
 * asks login/bindphonestatus and shows either the bound phone or a bind prompt, and tapping the
 * row opens unbind or bind to match. Unbinding sends login/unbindphone with the user's unionId
 * and, on success, clears the phone in the store; a user without a phone gets a failure toast. The
 * find-password page is checked for its show/hide eye icons and for sending nothing from its two
 * buttons.
 */
package com.elnenia.charge;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elnenia.charge.activity.BindPhoneActivity;
import com.elnenia.charge.activity.EditActivity;
import com.elnenia.charge.activity.FindPwdActivity;
import com.elnenia.charge.activity.UnBindPhoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Settings (bound phone or "点击绑定手机"), unbinding a phone, and the find-password page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    @Test
    public void meTabSettingsShowBoundPhoneAndOpenUnbind() throws Exception {
        signIn("u1001", "unionid-alice");
        MainActivity main = launch(MainActivity.class, null);
        // The me tab's right navbar button opens settings.
        main.findViewById(R.id.ll_main_me).performClick();
        main.findViewById(R.id.iv_navbar_right).performClick();
        Intent settings = nextStarted();
        assertEquals(EditActivity.class.getName(), settings.getComponent().getClassName());

        final EditActivity edit = launch(EditActivity.class, settings);
        // The store lists alice first, and her stored phone is what the page should show.
        final String phone = server.store.getJSONArray("users").getJSONObject(0).getString("phone");
        // The phone arrives with the login/bindphonestatus answer, so the text is polled rather
        // than read once.
        waitFor(() -> phone.equals(((TextView) edit.findViewById(R.id.tv_bind_text)).getText().toString()));
        // The status request carries the signed-in user's id.
        assertEquals("u1001", server.last("login/bindphonestatus").get("userid_locked"));
        edit.findViewById(R.id.rl_bind_phone).performClick();
        Intent unbind = nextStarted();
        assertEquals(UnBindPhoneActivity.class.getName(), unbind.getComponent().getClassName());
        // The phone is passed to the unbind screen as its uphone extra.
        assertEquals(phone, unbind.getStringExtra("uphone"));
    }

    @Test
    public void settingsWithoutPhoneOpenBind() throws Exception {
        signIn("u1002", "unionid-bob");
        final EditActivity edit = launch(EditActivity.class, null);
        // Bob has no phone, so the row shows the bind prompt and tapping it opens binding instead
        // of unbinding.
        waitFor(() -> "点击绑定手机".equals(((TextView) edit.findViewById(R.id.tv_bind_text)).getText().toString()));
        edit.findViewById(R.id.rl_bind_phone).performClick();
        assertEquals(BindPhoneActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void unbindShowsPhoneAndUnbinds() throws Exception {
        signIn("u1003", "unionid-carol");
        // The phone is given directly as the extra the settings page would pass.
        Intent intent = new Intent(app(), UnBindPhoneActivity.class).putExtra("uphone", "13900139003");
        UnBindPhoneActivity unbind = launch(UnBindPhoneActivity.class, intent);
        assertEquals("13900139003", ((TextView) unbind.findViewById(R.id.tv_now_bindphone)).getText().toString());

        unbind.findViewById(R.id.rl_unbind_phone).performClick();
        // The confirmation dialog appears only once the server has answered.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The request names the user by unionId, not by userid.
        assertEquals("unionid-carol", server.last("login/unbindphone").get("unionId"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("电话解绑成功", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Index 2 is carol in the store, and success leaves her phone empty.
        assertEquals("", server.store.getJSONArray("users").getJSONObject(2).getString("phone"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the positive button's work finish before checking that the screen closes.
        settle();
        assertTrue(unbind.isFinishing());
    }

    @Test
    public void unbindWithoutBoundPhoneFails() throws Exception {
        signIn("u1002", "unionid-bob");
        UnBindPhoneActivity unbind = launch(UnBindPhoneActivity.class, null);
        unbind.findViewById(R.id.rl_unbind_phone).performClick();
        waitFor(() -> "解绑失败,请重试".equals(latestToast()));
        // Failure shows only a toast; no alert dialog opens.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void findPasswordEyesShowAndHideThePassword() throws Exception {
        FindPwdActivity find = launch(FindPwdActivity.class, null);
        EditText password = (EditText) find.findViewById(R.id.et_set_pwd);
        View look = find.findViewById(R.id.iv_pwd_look);
        View close = find.findViewById(R.id.iv_pwd_close);
        // The password starts masked.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        // The open eye hides itself, shows the closed eye and unmasks the field; the closed eye
        // reverses all three.
        look.performClick();
        assertEquals(View.GONE, look.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        close.performClick();
        assertEquals(View.VISIBLE, look.getVisibility());
        assertEquals(View.GONE, close.getVisibility());
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        // "获取验证码" and "完成" have empty cases: nothing is sent, nothing opens
        int requests = server.received.size();
        // Both buttons are clicked and the request count is compared after settling, so any
        // request they sent would show up.
        find.findViewById(R.id.tv_send_authcode).performClick();
        find.findViewById(R.id.rl_find_confirm).performClick();
        settle();
        assertEquals(requests, server.received.size());
        assertNull(nextStarted());
    }
}
