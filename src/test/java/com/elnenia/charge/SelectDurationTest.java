/*
 * Opens SelectDurationActivity the way the scan tab does and waits for its scan/scan offer. Tests
 * then tap hour cells, pick coupons and confirm, checking the scan/start fields, the dialogs shown
 * and what opens next. Different users and communities in the server's store give different
 * offers: a coupon, a member-day month card, free short charges and a short balance. Tests change
 * server.store in place through stored() to vary an answer, and restore shared entries in finally
 * blocks so later tests see the first data.
 */
package com.elnenia.charge;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnenia.charge.activity.CouponActivity;
import com.elnenia.charge.activity.RechargeActivity;
import com.elnenia.charge.activity.SelectDurationActivity;
import com.elnenia.charge.activity.StartChargeActivity;
import com.elnenia.charge.server.ChargeServer;
import com.elnenia.charge.ui.IntegralDialog;
import com.elnenia.charge.ui.InviteFriend;
import com.elnenia.charge.ui.MemberDialog;
import com.elnenia.charge.ui.MonthDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking the hours for a port and starting the charge (scan/scan's offer, scan/start). */
@RunWith(RobolectricTestRunner.class)
public class SelectDurationTest extends AppTestBase {

    /** The screen as the scan tab opens it for the port, once scan/scan has answered. */
    static SelectDurationActivity open(String userid, String unionid, String port) throws Exception {
        signIn(userid, unionid);
        // Started with the port as its qrcode extra. The activity sends scan/scan on its own, and
        // the wait makes sure the grid and dialogs reflect the answer.
        SelectDurationActivity select = launch(SelectDurationActivity.class,
                new Intent(app(), SelectDurationActivity.class).putExtra("qrcode", port));
        assertEquals(port, waitForRequest("scan/scan").get("str"));
        return select;
    }

    static void tapHour(SelectDurationActivity select, int position) {
        GridView grid = select.findViewById(R.id.gv_select_times);
        // The first idle lets the grid lay out its cells so getChildAt finds one; the second runs
        // the work the click posts.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        grid.performItemClick(grid.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    static ChargeServer.Request confirm(SelectDurationActivity select) throws Exception {
        // Cleared so that the scan/start awaited is the one this click sends.
        server.received.clear();
        select.findViewById(R.id.rl_confirm_pay1).performClick();
        return waitForRequest("scan/start");
    }

    /** Waits for the next activity the app starts (the countdown runs on a Timer, in real time). */
    static Intent waitForStart() throws Exception {
        // The anonymous Callable can only reach final locals, so the intent the poll finds is kept
        // in this list and returned.
        final List<Intent> started = new ArrayList<>();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = nextStarted();
                if (next != null) {
                    started.add(next);
                }
                // Returning true ends the wait at the first started activity.
                return next != null;
            }
        });
        return started.get(0);
    }

    static List<Class<?>> shownDialogs() {
        List<Class<?>> shown = new ArrayList<>();
        // Shown dialogs include ones already dismissed, so only those still showing are kept.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                shown.add(dialog.getClass());
            }
        }
        return shown;
    }

    /** The stand-in's stored object in the list whose field has the value. */
    static JSONObject stored(String list, String field, String value) {
        // Objects are returned as stored, so changes made through them alter what the server
        // answers later. The first match wins, and null means none.
        for (Object o : server.store.getJSONArray(list)) {
            if (value.equals(((JSONObject) o).getString(field))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** carol (not a member, coupon q4, flip "2") at a paid port of community 1001. */
    @Test
    public void pickTwoHoursWithACouponAndStart() throws Exception {
        JSONObject carol = stored("users", "userid", "u1003");
        // Set before opening so that the offer includes inviting friends; InviteFriend is then
        // expected among the dialogs.
        carol.put("invite_friends", "1");
        SelectDurationActivity select = open("u1003", "unionid-carol", "10010001");
        GridView grid = select.findViewById(R.id.gv_select_times);
        // This community offers six hour choices.
        assertEquals(6, grid.getCount());
        assertEquals("1.00元/小时", text(select, R.id.textView20));
        assertEquals("0571-88880001", setting("sq"));
        List<Class<?>> dialogs = shownDialogs();
        // The dialog list is the failure message, so a failing run shows which dialogs were up.
        assertTrue(dialogs.toString(), dialogs.contains(InviteFriend.class) && dialogs.contains(MonthDialog.class)
                && dialogs.contains(MemberDialog.class) && !dialogs.contains(IntegralDialog.class));

        // Position 1 becomes the 2 hours sent in scan/start below.
        tapHour(select, 1);
        // Only the tapped cell is selected.
        assertTrue(grid.getChildAt(1).findViewById(R.id.rl_gv_item).isSelected()
                && !grid.getChildAt(0).findViewById(R.id.rl_gv_item).isSelected());
        select.findViewById(R.id.rl_use_coupon).performClick();
        // The coupon page is started for a result, and the same intent also appears as an ordinary
        // started activity.
        ShadowActivity.IntentForResult coupon = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(CouponActivity.class.getName(), coupon.intent.getComponent().getClassName());
        assertTrue(coupon.intent.filterEquals(nextStarted()));
        // CouponActivity answers the coupon the user picked
        shadowOf(select).receiveResult(coupon.intent, Activity.RESULT_OK,
                new Intent().putExtra("cardType", "5").putExtra("ucid", "q4"));
        // Card type 5 from the result is shown with this label.
        assertEquals("充电代金券", text(select, R.id.card_info));

        ChargeServer.Request start = confirm(select);
        // Joined so a single assertion reports all five fields. The card id is the picked coupon
        // q4, and free is 0.
        assertEquals("2|10010001|q4|0|优惠券", start.get("time") + "|" + start.get("scan") + "|" + start.get("card_id")
                + "|" + start.get("free") + "|" + start.get("coupon"));
        // flip "2": the countdown first, then the charge screen
        assertTrue(shadowOf(app()).getLatestPopupWindow().isShowing());
        // The countdown runs on a real Timer, so this waits in real time rather than idling the
        // looper.
        Intent charge = waitForStart();
        assertEquals(StartChargeActivity.class.getName(), charge.getComponent().getClassName());
        assertEquals("10010001", charge.getStringExtra("scan"));
        JSONArray logs = server.store.getJSONArray("logs");
        // The qrcode extra carries the id of the log the start appended, the last one in the
        // store's logs.
        assertEquals(logs.getJSONObject(logs.size() - 1).getString("user_log_id"), charge.getStringExtra("qrcode"));
        // The selection screen closes once the charge screen opens.
        assertTrue(select.isFinishing());
    }

    /** alice (member, month card k1) on member day at community 1002: above 3 hours the month card pays. */
    @Test
    public void memberDayAboveThreeHoursUsesTheMonthCard() throws Exception {
        SelectDurationActivity select = open("u1001", "unionid-alice", "10020001");
        // Position 3 is 4 hours, above the 3-hour limit, so the month card k1 is sent as card_id.
        tapHour(select, 3);
        ChargeServer.Request start = confirm(select);
        assertEquals("4|k1|0|月卡", start.get("time") + "|" + start.get("card_id") + "|" + start.get("free") + "|" + start.get("coupon"));
        // Read without waiting: no countdown is awaited on this path before the charge screen is
        // started.
        Intent charge = nextStarted();
        assertEquals(StartChargeActivity.class.getName(), charge.getComponent().getClassName());
        assertEquals("10020001", charge.getStringExtra("scan"));
    }

    /** alice on member day without a month card: above 3 hours a coupon may be picked; half hours start free. */
    @Test
    public void memberDayWithoutAMonthCard() throws Exception {
        // With no hours left, the month card no longer pays for long charges.
        JSONObject card = stored("users", "userid", "u1001").getJSONArray("cards").getJSONObject(0);
        card.put("hours_left", 0);
        JSONArray times = stored("communities", "code", "1002").getJSONArray("times");
        // Appended to the community's choices, so it becomes the extra grid cell at position 6.
        times.add(1.5);
        try {
            SelectDurationActivity select = open("u1001", "unionid-alice", "10020002");
            tapHour(select, 4);
            // A long choice without a usable month card offers the coupon picker.
            assertEquals(View.VISIBLE, select.findViewById(R.id.rl_use_coupon).getVisibility());
            tapHour(select, 6);
            // 1.5 hours is inside the member-day free limit, so no coupon is offered.
            assertEquals(View.GONE, select.findViewById(R.id.rl_use_coupon).getVisibility());
            ChargeServer.Request start = confirm(select);
            // Free is 4 for this member-day start.
            assertEquals("1.5|4|会员日3小时内免费", start.get("time") + "|" + start.get("free") + "|" + start.get("coupon"));
        } finally {
            // Restores the store for other tests: the appended entry is removed and the card's
            // hours are set back to 20.
            times.remove(times.size() - 1);
            card.put("hours_left", 20);
        }
    }

    /** The network drops while the charge starts: the loading dialog goes and the user is told. */
    @Test
    public void aStartThatCannotReachTheServer() throws Exception {
        SelectDurationActivity select = open("u1003", "unionid-carol", "10020002");
        tapHour(select, 0);
        // With the network down the request never reaches the server. The button is clicked
        // directly instead of through confirm, which would wait for scan/start.
        networkDown(true);
        try {
            select.findViewById(R.id.rl_confirm_pay1).performClick();
            // The latest dialog right after the click is the loading dialog.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "网络请求失败,请重试".equals(latestToast());
                }
            });
            // Lets the dismissal that follows the failure run before the check.
            settle();
            assertFalse(loading.isShowing());
        } finally {
            // Turned back on even if an assertion fails, so later tests reach the server.
            networkDown(false);
        }
    }

    /** bob (balance 0.50 yuan): no hour chosen, a short balance, then the port taken by someone else. */
    @Test
    public void confirmAnswersOtherThanAStart() throws Exception {
        SelectDurationActivity select = open("u1002", "unionid-bob", "10010005");
        // Bob's offer brings up the integral dialog.
        assertTrue(shownDialogs().contains(IntegralDialog.class));
        server.received.clear();
        // Confirming with no hour picked is refused in the app: a toast appears and no scan/start
        // is sent.
        select.findViewById(R.id.rl_confirm_pay1).performClick();
        settle();
        assertEquals("请选择充电时长", latestToast());
        assertEquals(null, server.last("scan/start"));

        tapHour(select, 0);
        confirm(select);
        // With 0.50 yuan, the start is answered with a short-balance dialog.
        assertEquals("余额不足", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the activity start that the positive button posts.
        ShadowLooper.idleMainLooper();
        assertEquals(RechargeActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Sets the port's status to 2 in the store, so the next start is refused.
        stored("ports", "code", "10010005").put("status", "2");
        confirm(select);
        // This answer shows a toast and opens nothing.
        assertEquals("端口被占用/余额不足/命令等待超时", latestToast());
        assertEquals(null, nextStarted());
    }
}
