/*
 * Walks the invite-a-friend flow. The scan screen shows an invite dialog for a user marked in the
 * server store; tapping its image leads to the invite page, and that page's button leads to the
 * gift page. The second test waits until the gift page has its QR both shown and kept as a poster
 * bitmap. It then checks that tapping the QR hands a request to the WeChat SDK, which refuses it
 * because WeChat is absent, and that no screen starts.
 */
package com.elnenia.charge;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;

import com.elnenia.charge.activity.GiveMoneyActivity;
import com.elnenia.charge.activity.InviteFriendActivity;
import com.elnenia.charge.activity.SelectDurationActivity;
import com.elnenia.charge.ui.InviteFriend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static com.elnenia.charge.CampaignTest.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Invite a friend: the scan screen's invite dialog, the invite page, the gift page sharing its QR to WeChat. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest extends AppTestBase {

    @Test
    public void inviteDialogOpensInvitePageWhoseButtonOpensGiftPage() throws Exception {
        // The store is changed while holding its monitor, so the edit cannot interleave with other
        // code that locks the same object.
        synchronized (server.store) {
            // Index 2 is the third user, the one signed in below; the flag makes the scan answer
            // bring up the invite dialog.
            server.store.getJSONArray("users").getJSONObject(2).put("invite_friends", "1");
        }
        signIn("u1003", "unionid-carol");
        // The qrcode extra makes the screen act as though a port had been scanned.
        launch(SelectDurationActivity.class, new Intent(app(), SelectDurationActivity.class).putExtra("qrcode", "10010001"));
        waitForRequest("scan/scan");
        Dialog invite = null;
        // Keeps the last InviteFriend dialog still showing; if none matches, invite stays null and
        // the click below throws.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof InviteFriend && dialog.isShowing()) {
                invite = dialog;
            }
        }
        // The tap both dismisses the dialog and starts the invite page.
        invite.findViewById(R.id.invite_iv).performClick();
        assertFalse(invite.isShowing());
        Intent next = nextStarted();
        assertEquals(InviteFriendActivity.class.getName(), next.getComponent().getClassName());

        // The started Intent is relaunched by hand to continue the flow on the next screen.
        InviteFriendActivity page = launch(InviteFriendActivity.class, next);
        page.findViewById(R.id.next).performClick();
        assertEquals(GiveMoneyActivity.class.getName(), opened());
    }

    @Test
    public void giftPageShowsTheQrAndHandsThePosterToWeChat() throws Exception {
        signIn("u1001", "unionid-alice");
        final GiveMoneyActivity page = launch(GiveMoneyActivity.class, null);
        assertEquals("u1001", waitForRequest("login/share_code").get("userid_locked"));
        // the QR is fetched twice: once shown on the page, once kept for the poster
        final java.lang.reflect.Field poster = GiveMoneyActivity.class.getDeclaredField("qrBitmap");
        poster.setAccessible(true);
        // All three conditions must hold at once: the image is shown, the image key was requested
        // twice, and the poster bitmap is set.
        waitFor(() -> ((ImageView) page.findViewById(R.id.imageView)).getDrawable() != null
                && server.received.stream().filter(r -> r.key.equals("img/share-u1001.png")).count() == 2
                && poster.get(page) != null);
        // Clearing the captured log means the check below only sees lines written after the tap.
        ShadowLog.clear();
        page.findViewById(R.id.imageView2).performClick();
        // WeChat is not installed: the SDK refuses the request, and the page stays as it is.
        assertTrue(weChatRefused());
        assertNull(nextStarted());
    }

    /**
     * Searches Robolectric's captured log for the SDK's refusal line, returning true at the first
     * match and false if there is none.
     */
    static boolean weChatRefused() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("MicroMsg.SDK.WXApiImplV10") && item.msg.startsWith("sendReq failed")) {
                return true;
            }
        }
        return false;
    }
}
