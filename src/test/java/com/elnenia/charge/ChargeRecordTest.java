/*
 * Drives the charge-record screen under Robolectric as a signed-in user. Each test reaches the
 * screen from the Me tab or by launching it directly, then checks the log-list requests sent to
 * the test server and the rows, header and empty view that the answers produce. The helpers `row`,
 * `scrollToEnd`, `pickMonth` and `waitForPage` give scrolling, paging, month picking and waiting,
 * and run the main looper so posted work is done before the asserts. The `@BeforeClass` step adds
 * a charging log that every test counts on.
 */
package com.elnenia.charge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.elnenia.charge.activity.ChargeRecordActivity;
import com.elnenia.charge.activity.StartChargeActivity;
import com.elnenia.charge.server.ChargeServer;
import com.elnenia.charge.utils.BottomDialog;
import com.wx.wheelview.widget.WheelView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Me's "charge record" row: the month's logs page by page, the month picker, a row's details. */
@RunWith(RobolectricTestRunner.class)
public class ChargeRecordTest extends AppTestBase {

    /**
     * Computed once when the class loads. The month-keyed asserts and the `-20` and `-10` row
     * dates are built from it.
     */
    static final String THIS_MONTH = new SimpleDateFormat("yyyy-MM").format(new Date());

    /** u1001 is charging now at port 10010001 (log L9001): with it, 13 logs this month. */
    @BeforeClass
    public static void chargingNow() {
        // Runs once for the class, before any test, so the extra log is already in the server's
        // data for all three tests.
        addChargingLog();
    }

    @Test
    public void meRowOpensThisMonthAndScrollingLoadsPagesUntilNoneIsLeft() throws Exception {
        signIn("u1001", "unionid-alice");
        // Robolectric starts no activity on its own, so each screen is launched by hand with the
        // intent that was captured.
        MainActivity main = launch(MainActivity.class, null);
        main.findViewById(R.id.ll_main_me).performClick();
        settle();
        main.findViewById(R.id.rl_charge_record).performClick();
        Intent opened = nextStarted();
        assertEquals(ChargeRecordActivity.class.getName(), opened.getComponent().getClassName());

        ChargeRecordActivity records = launch(ChargeRecordActivity.class, opened);
        // The first request must ask for page 1 of the current month for this user.
        ChargeServer.Request first = waitForRequest("money/user_log_list");
        assertEquals(THIS_MONTH, first.get("time"));
        assertEquals("1", first.get("page_index"));
        assertEquals("u1001", first.get("userid_locked"));
        assertEquals(new SimpleDateFormat("yyyy年MM月").format(new Date()), text(records, R.id.textView2));
        ListView list = records.findViewById(R.id.listview);
        // The first page holds 10 of the 13 logs.
        assertEquals(10, rows(list));

        // page 2 fails to load: the next scroll asks for it again
        networkDown(true);
        // The `finally` restores the network even if the wait times out. Without it, later
        // requests in this run would fail too.
        try {
            scrollToEnd(list);
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "网络请求失败,请重试".equals(latestToast());
                }
            });
        } finally {
            networkDown(false);
        }
        // A failed page adds no rows and is not counted as loaded, so the next scroll asks for
        // page 2 again.
        assertEquals(10, rows(list));
        scrollToEnd(list);
        waitForPage("2");
        // 10 rows plus the 3 rows of page 2 make 13.
        assertEquals(13, rows(list));

        // all 13 are shown: no page 3 is asked for
        scrollToEnd(list);
        settle();
        assertEquals("没有更多记录！", latestToast());
        // The latest list request is still page 2, which proves the end-of-list scroll sent no
        // request for page 3.
        assertEquals("2", server.last("money/user_log_list").get("page_index"));
        assertEquals(13, rows(list));
    }

    @Test
    public void monthPickerReloadsThePickedMonthAndAMonthWithoutLogsShowsNoRecord() throws Exception {
        signIn("u1001", "unionid-alice");
        ChargeRecordActivity records = launch(ChargeRecordActivity.class, null);
        waitForRequest("money/user_log_list");
        // Calendar months are zero-based, hence the +1 below. In January, adding -1 rolls back to
        // December of the previous year, so `MONTH` is 11 and 12 is passed.
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);

        pickMonth(records, last.get(Calendar.YEAR), last.get(Calendar.MONTH) + 1);
        waitForPage("1");
        assertEquals(new SimpleDateFormat("yyyy-MM").format(last.getTime()), server.last("money/user_log_list").get("time"));
        assertEquals(new SimpleDateFormat("yyyy年MM月").format(last.getTime()), text(records, R.id.textView2));
        ListView list = records.findViewById(R.id.listview);
        assertEquals(3, rows(list));

        // Picks wheel indexes 0 and 2. That month has no logs, so the empty view replaces the
        // list.
        pickMonth(records, 2015, 3);
        waitForPage("1");
        assertEquals("2015-03", server.last("money/user_log_list").get("time"));
        assertEquals("2015年03月", text(records, R.id.textView2));
        assertEquals(View.VISIBLE, records.findViewById(R.id.norecord).getVisibility());
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    @Test
    public void tappingARowShowsItsDetailsAndAChargingRowOpensTheCharge() throws Exception {
        signIn("u1001", "unionid-alice");
        ChargeRecordActivity records = launch(ChargeRecordActivity.class, null);
        waitForRequest("money/user_log_list");
        ListView list = records.findViewById(R.id.listview);

        // the newest log, L1012: 8 hours at a time-billed port ("1": the details without power)
        View timeBilled = row(list, 0);
        assertEquals("充电8小时", text(timeBilled, R.id.textView24));
        assertEquals("1.00元/小时", text(timeBilled, R.id.textView25));
        // Tapping `ll1` toggles the row's details, and the second tap below hides them again.
        timeBilled.findViewById(R.id.ll1).performClick();
        assertEquals(View.VISIBLE, timeBilled.findViewById(R.id.table2).getVisibility());
        assertEquals(View.GONE, timeBilled.findViewById(R.id.table).getVisibility());
        assertEquals(THIS_MONTH + "-20 08:05:00", text(timeBilled, R.id.textView80));
        assertEquals("8小时", text(timeBilled, R.id.textView82));
        assertEquals("8.00天天币", text(timeBilled, R.id.textView83));
        assertEquals("800", text(timeBilled, R.id.textView84));
        timeBilled.findViewById(R.id.ll1).performClick();
        assertEquals(View.GONE, timeBilled.findViewById(R.id.table2).getVisibility());

        View powerBilled = null;
        View charging = null;
        View broken = null;
        // Rows are picked by what they show, not by position. Only the first broken row is tapped,
        // because of the `broken == null` check.
        for (int i = 0; i < rows(list); i++) {
            View row = row(list, i);
            if ("0.80元/小时".equals(text(row, R.id.textView25))) {
                powerBilled = row; // L1007 at 10020001, a power-billed community ("2")
                powerBilled.findViewById(R.id.ll1).performClick();
                assertEquals(View.VISIBLE, powerBilled.findViewById(R.id.table).getVisibility());
                assertEquals(THIS_MONTH + "-10 18:20:00", text(powerBilled, R.id.textView31));
                assertEquals("3小时", text(powerBilled, R.id.textView32));
                assertEquals("平均功率120W", text(powerBilled, R.id.textView30));
                // 2.40 is 0.80 an hour times 3 hours.
                assertEquals("2.40天天币", text(powerBilled, R.id.textView33));
            } else if ("端口故障".equals(text(row, R.id.textView24)) && broken == null) {
                broken = row;
                broken.findViewById(R.id.ll1).performClick();
                assertEquals(View.VISIBLE, broken.findViewById(R.id.textView35).getVisibility());
                // A broken row only shows its note and starts no screen.
                assertNull(nextStarted());
            } else if ("充电中".equals(text(row, R.id.textView24))) {
                charging = row;
                charging.findViewById(R.id.ll1).performClick();
                assertEquals("200", text(charging, R.id.textView35));
                Intent start = nextStarted();
                assertEquals(StartChargeActivity.class.getName(), start.getComponent().getClassName());
                assertEquals("10010001", start.getStringExtra("scan"));
                assertEquals("L9001", start.getStringExtra("qrcode"));
            }
        }
        // Fails if any of the three kinds of row was never found, which the loop alone would let
        // pass.
        assertTrue(powerBilled != null && charging != null && broken != null);
    }

    static int rows(ListView list) {
        // Leaves out the list's footer views, so only log rows are counted.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** The row at the position as the list shows it, scrolled into view. */
    static View row(ListView list, int position) {
        // Scrolls the position into view, and the short idle lets the list lay out its children
        // before one is read.
        list.setSelection(position);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The user scrolls the list to its last row and lets go; onLoad acts a second later. */
    static void scrollToEnd(ListView list) {
        row(list, rows(list) - 1);
        // The list itself is the scroll listener, so the cast works. A touch scroll followed by
        // idle acts as the user letting go.
        AbsListView.OnScrollListener scrolled = (AbsListView.OnScrollListener) list;
        scrolled.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        scrolled.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The month button, the year and month picked on the wheels, OK. */
    static void pickMonth(Activity records, int year, int month) {
        // Clears old requests so that `waitForPage("1")` cannot match the page-1 request made
        // before the pick.
        server.received.clear();
        records.findViewById(R.id.button3).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BottomDialog && dialog.isShowing());
        ((WheelView) dialog.findViewById(R.id.start_year)).performItemClick(null, year - 2015, 0);
        ((WheelView) dialog.findViewById(R.id.start_month)).performItemClick(null, month - 1, 0);
        dialog.findViewById(R.id.tv_ok).performClick();
        // OK must close the dialog as it applies the pick.
        assertFalse(dialog.isShowing());
    }

    static void waitForPage(final String page) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ChargeServer.Request last = server.last("money/user_log_list");
                // The null check covers the time just after `received` was cleared. The wait ends
                // when the latest log-list request asks for the given page, and `settle` then lets
                // its answer be drawn.
                return last != null && page.equals(last.get("page_index"));
            }
        });
        settle();
    }
}
