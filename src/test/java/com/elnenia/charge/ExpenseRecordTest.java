/*
 * Checks the expense-record screen against the server's stored logs. The Me tab's row only shows a
 * toast, so the first test launches the activity directly. It then checks the list request the
 * screen sends, the rows it renders, and which row taps start another screen. A second test covers
 * a user with no records. The row helper scrolls a position into view before its view is read,
 * because a ListView only holds child views for rows on screen.
 */
package com.elnenia.charge;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elnenia.charge.activity.ExpenseRecordActivity;
import com.elnenia.charge.activity.StartChargeActivity;
import com.elnenia.charge.server.ChargeServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** ExpenseRecordActivity: nothing in the app opens it (Me's row says it is not online yet). */
@RunWith(RobolectricTestRunner.class)
public class ExpenseRecordTest extends AppTestBase {

    /** u1001 is charging now at port 10010001 (log L9001): with it, 16 logs in all. */
    @BeforeClass
    public static void chargingNow() {
        // Being static and run once for the class, the added log is present in both tests; it
        // belongs to u1001, so the empty-list test for u1002 is unaffected.
        addChargingLog();
    }

    @Test
    public void listsAllTheUsersRecordsAndAChargingRowOpensTheCharge() throws Exception {
        // Going through the Me tab first shows that the row only toasts and starts nothing; settle
        // lets the tab switch finish before the row is looked up and clicked.
        signIn("u1001", "unionid-alice");
        MainActivity main = launch(MainActivity.class, null);
        main.findViewById(R.id.ll_main_me).performClick();
        settle();
        main.findViewById(R.id.rl_expense_record).performClick();
        assertEquals("该功能暂未上线！", latestToast());
        assertNull(nextStarted());

        // Launched directly, since no screen in the app starts it.
        ExpenseRecordActivity records = launch(ExpenseRecordActivity.class, null);
        ChargeServer.Request request = waitForRequest("money/user_log_list");
        assertEquals("u1001", request.get("userid_locked"));
        // The first page is requested with empty time and page index values rather than explicit
        // ones.
        assertEquals("", request.get("time"));
        assertEquals("", request.get("page_index"));
        assertEquals("消费记录", records.getNavbar().getNavbarCentreTv().getText().toString());
        ListView list = records.findViewById(R.id.lv_pay_record);
        // Fifteen stored logs plus the charging log added in chargingNow gives 16.
        assertEquals(16, list.getAdapter().getCount());

        View newest = row(list, 0); // L1012, 8 hours, 800 fen
        assertEquals("10010001", text(newest, R.id.tv_equipments_num));
        // Only the day and time are compared; the year and month in front of them are not checked.
        assertTrue(text(newest, R.id.tv_pay_time).endsWith("-20 08:05:00"));
        assertEquals("充电时间:", text(newest, R.id.tv_cdsj));
        assertEquals("8小时", text(newest, R.id.tv_pay_hour));
        // The amount in fen is shown in yuan with two decimals: 800 / 100 = 8.00.
        assertEquals("8.00天天币", text(newest, R.id.tv_pay_money));
        // A finished record's row starts nothing when tapped.
        list.performItemClick(newest, 0, 0);
        assertNull(nextStarted());

        boolean repairSeen = false;
        boolean chargingSeen = false;
        // Every row is walked because the repair and charging rows are found by their text, not by
        // a fixed position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if ("设备报修".equals(text(row, R.id.tv_pay_money))) { // L1005 at the broken port 10010003
                repairSeen = true;
                assertEquals("10010003", text(row, R.id.tv_equipments_num));
                // Repair rows hide the amount label and show the repair text in its place.
                assertEquals(View.GONE, row.findViewById(R.id.tv_xfje).getVisibility());
            } else if ("充电中".equals(text(row, R.id.tv_cdsj))) {
                chargingSeen = true;
                assertEquals(View.GONE, row.findViewById(R.id.tv_pay_hour).getVisibility());
                // Tapping the charging row reopens the charge, handing the port over in the "scan"
                // extra.
                list.performItemClick(row, i, i);
                Intent start = nextStarted();
                assertEquals(StartChargeActivity.class.getName(), start.getComponent().getClassName());
                assertEquals("10010001", start.getStringExtra("scan"));
            }
        }
        // Both flags are required, or the loop's checks could pass without ever running.
        assertTrue(repairSeen && chargingSeen);
    }

    @Test
    public void aUserWithoutRecordsSeesTheEmptyView() throws Exception {
        signIn("u1002", "unionid-bob");
        ExpenseRecordActivity records = launch(ExpenseRecordActivity.class, null);
        assertEquals("u1002", waitForRequest("money/user_log_list").get("userid_locked"));
        // With no records, the empty view is shown and the adapter holds zero rows.
        assertEquals(View.VISIBLE, records.findViewById(R.id.ll_no_expenre).getVisibility());
        assertEquals("您还没有充电记录!", text(records.getWindow().getDecorView(), R.id.tv_record_text));
        assertEquals(0, ((ListView) records.findViewById(R.id.lv_pay_record)).getAdapter().getCount());
    }

    /** The row at the position as the list shows it, scrolled into view. */
    static View row(ListView list, int position) {
        // setSelection scrolls the row on screen; idling the main looper lets layout run so its
        // child view exists.
        list.setSelection(position);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Children are indexed from the first visible row: position 12 with row 9 first on screen
        // gives child 3.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
