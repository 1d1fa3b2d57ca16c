/*
 * Tests the coupon picker opened from the duration screen and the user's voucher list under
 * Robolectric, against the test server's per-user coupon data. The picker test launches
 * `CouponActivity` from the captured intent, taps a row and sends the result back into
 * `SelectDurationActivity`. The other tests check how the voucher list draws coupon types, badges
 * and a recycled row, and what both screens show for an unknown user. Tests clear
 * `server.received` before a second screen, so its `getusercard` request is the one waited on.
 */
package com.elnenia.charge;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.elnenia.charge.activity.CouponActivity;
import com.elnenia.charge.activity.MineTicketActivity;
import com.elnenia.charge.activity.SelectDurationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CouponTest extends PayTestBase {

    /** Carol, whose only coupon is q4, picks it for a paid charge on the duration screen. */
    @Test
    public void couponRowPicksTheSingleCoupon() throws Exception {
        signIn("u1003", "unionid-carol");
        SelectDurationActivity select = launch(SelectDurationActivity.class,
                new Intent(app(), SelectDurationActivity.class).putExtra("qrcode", "10010001"));
        waitForRequest("scan/scan");
        GridView times = select.findViewById(R.id.gv_select_times);
        // Chooses the grid's second duration option, at position 1.
        times.performItemClick(null, 1, 1);
        select.findViewById(R.id.rl_use_coupon).performClick();
        // Captures the picker intent so the picker can be launched by hand and its result fed back
        // later.
        ShadowActivity.IntentForResult picker = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(CouponActivity.class.getName(), picker.intent.getComponent().getClassName());

        // Keeps only requests made by the picker screen in the received list.
        server.received.clear();
        CouponActivity coupons = launch(CouponActivity.class, picker.intent);
        waitForRequest("money/getusercard");
        ListView list = rows(coupons, R.id.lv_coupon_type);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("充电代金券", text(row, R.id.top));
        assertEquals("￥3", text(row, R.id.text));

        // Tapping the single row ends the picker with `RESULT_OK`, card type "5" and coupon id
        // "q4".
        list.performItemClick(row, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(coupons).getResultCode());
        Intent result = shadowOf(coupons).getResultIntent();
        assertEquals("5", result.getStringExtra("cardType"));
        assertEquals("q4", result.getStringExtra("ucid"));
        // Passes the picker's result back to the duration screen, which then names the chosen
        // coupon.
        shadowOf(select).receiveResult(picker.intent, Activity.RESULT_OK, result);
        assertEquals("充电代金券", text(select, R.id.card_info));
    }

    /** The discounts tab counts Alice's three coupons and opens her vouchers. */
    @Test
    public void discountsTabOpensMyVouchers() throws Exception {
        signIn("u1001", "unionid-alice");
        MainActivity main = discountsTab();
        assertEquals("(3)", text(main, R.id.tv_ticket_nums));
        main.findViewById(R.id.rl_mine_ticket).performClick();
        Intent next = nextStarted();
        assertEquals(MineTicketActivity.class.getName(), next.getComponent().getClassName());

        server.received.clear();
        MineTicketActivity tickets = launch(MineTicketActivity.class, next);
        waitForRequest("money/getusercard");
        ListView list = rows(tickets, R.id.lv_mine_ticket);
        // Row 0 has no "use" badge, while row 2 shows it.
        assertEquals(3, list.getChildCount());
        View hours = list.getChildAt(0);
        assertEquals("充电时长券", text(hours, R.id.top));
        assertEquals(View.GONE, hours.findViewById(R.id.use).getVisibility());
        assertEquals("￥5", text(list.getChildAt(1), R.id.text));
        View used = list.getChildAt(2);
        assertEquals("167套餐", text(used, R.id.top));
        assertEquals("使用可抵扣天天币16.7", text(used, R.id.bottom));
        assertEquals(View.VISIBLE, used.findViewById(R.id.use).getVisibility());

        // its "buy card" row has no action
        tickets.findViewById(R.id.rl_buy_card9).performClick();
        assertNull(nextStarted());
    }

    /** A coupon of another type (7) drawn into a recycled row shows none of the row's old texts or badge. */
    @Test
    public void otherCouponTypeClearsTheRecycledRow() throws Exception {
        signIn("u1002", "unionid-bob");
        // Works on the coupon list of the store's second user. The two added coupons sit after any
        // it already holds.
        JSONArray coupons = server.store.getJSONArray("users").getJSONObject(1).getJSONArray("coupons");
        coupons.add(JSON.parseObject("{ucid:'q8', card_type:'1', description_c:'167套餐', end_date:'2030.12.31', money:'1670', status:'1', time:'0'}"));
        coupons.add(JSON.parseObject("{ucid:'q9', card_type:'7', description_c:'券', end_date:'2030.12.31', money:'0', status:'0', time:'0'}"));
        try {
            MineTicketActivity tickets = launch(MineTicketActivity.class, null);
            waitForRequest("money/getusercard");
            ListView list = rows(tickets, R.id.lv_mine_ticket);
            // Draws position 1 into the view already built for position 0, as a scrolling list
            // reuses rows. A type-7 coupon must then blank every text and hide the badge.
            View row = list.getAdapter().getView(1, list.getChildAt(0), list);
            assertEquals("", text(row, R.id.top) + text(row, R.id.bottom) + text(row, R.id.text));
            assertEquals(View.GONE, row.findViewById(R.id.use).getVisibility());
        } finally {
            // Empties the list even if an assert fails, so later tests see it without the added
            // coupons.
            coupons.clear();
        }
    }

    /** A user the server does not know: both coupon screens show their empty views. */
    @Test
    public void unknownUserSeesEmptyViews() throws Exception {
        // The server has no data for this user, so both coupon requests come back with nothing to
        // list.
        signIn("u9999", "unionid-nobody");
        CouponActivity coupons = launch(CouponActivity.class, null);
        waitForRequest("money/getusercard");
        assertEquals(View.VISIBLE, coupons.findViewById(R.id.ll_nohave_coupon).getVisibility());
        assertEquals(View.GONE, coupons.findViewById(R.id.lv_coupon_type).getVisibility());

        // Drops the first screen's request so that the wait below is for the voucher screen's own
        // request.
        server.received.clear();
        MineTicketActivity tickets = launch(MineTicketActivity.class, null);
        waitForRequest("money/getusercard");
        assertEquals(View.VISIBLE, tickets.findViewById(R.id.ll_nohave_ticket).getVisibility());
        assertEquals(View.GONE, tickets.findViewById(R.id.lv_mine_ticket).getVisibility());
        // With no vouchers, the buy-card row is hidden along with the list.
        assertEquals(View.GONE, tickets.findViewById(R.id.rl_buy_card9).getVisibility());
    }
}
