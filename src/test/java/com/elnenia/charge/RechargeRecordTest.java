/*
 * Tests the recharge record screen reached from the Me tab, first for Bob with no top-ups and then
 * for Alice after a paid 20-yuan top-up. records opens the row's screen and waits for its list
 * request, so the second call after the payment reads the store afresh.
 */
package com.elnenia.charge;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elnenia.charge.activity.RechargeActivity;
import com.elnenia.charge.activity.RechargeRecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Me's "recharge record" row: the signed-in user's paid top-ups, or the empty text. */
@RunWith(RobolectricTestRunner.class)
public class RechargeRecordTest extends PayTestBase {

    /**
     * Opens the main screen on its Me tab, with the tab's posted work run.
     */
    private static MainActivity meTab() throws Exception {
        MainActivity main = launch(MainActivity.class, null);
        main.findViewById(R.id.ll_main_me).performClick();
        settle();
        return main;
    }

    private static RechargeRecordActivity records(MainActivity main) throws Exception {
        main.findViewById(R.id.rl_recharge_record).performClick();
        Intent opened = nextStarted();
        assertEquals(RechargeRecordActivity.class.getName(), opened.getComponent().getClassName());
        // Cleared so the wait matches this screen's list request.
        server.received.clear();
        RechargeRecordActivity records = launch(RechargeRecordActivity.class, opened);
        waitForRequest("money/recharge_log_list");
        assertEquals("充值记录", records.getNavbar().getNavbarCentreTv().getText().toString());
        return records;
    }

    /** Alice tops up 20 yuan from Me; once the order is paid it is her record. Bob, who has not topped up, sees the empty text. */
    @Test
    public void meRowListsThePaidTopUps() throws Exception {
        signIn("u1002", "unionid-bob");
        RechargeRecordActivity records = records(meTab());
        // The list is asked for with the signed-in user's id.
        assertEquals("u1002", server.last("money/recharge_log_list").get("userid_locked"));
        assertEquals(View.VISIBLE, records.findViewById(R.id.tv_no_recharge_record).getVisibility());
        assertEquals("您还没有充值记录!", text(records, R.id.tv_no_recharge_record));

        // Signing in as Alice within the same test switches the user the next screens use.
        signIn("u1001", "unionid-alice");
        MainActivity main = meTab();
        main.findViewById(R.id.rl_me_recharge).performClick();
        RechargeActivity recharge = launch(RechargeActivity.class, nextStarted());
        // The new order lands at index before, which the time check reads back.
        int before = server.store.getJSONArray("orders").size();
        recharge.findViewById(R.id.rb_money_20).performClick();
        recharge.findViewById(R.id.tv_recharge_confirm).performClick();
        String number = awaitOrder(before);
        server.markPaid(number);
        // Settled so work posted after the payment has run before the records are opened.
        settle();

        records = records(main);
        ListView rows = rows(records, R.id.lv_recharge_record);
        assertEquals(1, rows.getChildCount());
        assertEquals("充值20.00元", text(rows.getChildAt(0), R.id.tv_recharge_money));
        // The row's time is the order's paid_time, set when the order was marked paid.
        assertEquals(server.store.getJSONArray("orders").getJSONObject(before).getString("paid_time"),
                text(rows.getChildAt(0), R.id.tv_recharge_time));
        assertEquals(View.GONE, records.findViewById(R.id.tv_no_recharge_record).getVisibility());
    }
}
