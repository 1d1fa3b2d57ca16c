/*
 * Robolectric tests of the month card for community 1001: reaching it from the scan's dialog, its
 * terms, a purchase by WeChat, three by Alipay, and its countdown. Buying needs the countdown to
 * end and then the tick box, so countdownThenTick waits for the countdown view to go before
 * ticking. The Alipay test opens its three screens first so their countdowns run together.
 */
package com.elnenia.charge;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.elnenia.charge.activity.MonthCardActivity;
import com.elnenia.charge.activity.MonthTextActivity;
import com.elnenia.charge.activity.SelectDurationActivity;
import com.elnenia.charge.server.ChargeServer;
import com.elnenia.charge.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MonthCardTest extends PayTestBase {

    /**
     * Opens the card screen directly for community 1001, skipping the scan.
     */
    private static MonthCardActivity open() {
        return launch(MonthCardActivity.class, new Intent(app(), MonthCardActivity.class).putExtra("num_id", "1001"));
    }

    /** Buying opens once the 5-tick countdown has run out and the tick is set. */
    private static void countdownThenTick(final MonthCardActivity card) throws Exception {
        // Order matters: a tick set while the countdown still runs leaves buying off, as the
        // WeChat test shows.
        waitFor(() -> card.findViewById(R.id.time).getVisibility() == View.GONE);
        card.findViewById(R.id.click).performClick();
    }

    /** Carol scans a port of community 1001, which sells month cards: the month dialog leads to the card. */
    @Test
    public void monthDialogOpensCardWhichOrdersByWeChat() throws Exception {
        signIn("u1003", "unionid-carol");
        launch(SelectDurationActivity.class, new Intent(app(), SelectDurationActivity.class).putExtra("qrcode", "10010001"));
        waitForRequest("scan/scan");
        // The loop allows for more than one shown dialog; only the one holding month_iv is tapped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.month_iv) != null) {
                dialog.findViewById(R.id.month_iv).performClick();
            }
        }
        Intent next = nextStarted();
        assertEquals(MonthCardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1001", next.getStringExtra("num_id"));

        MonthCardActivity card = launch(MonthCardActivity.class, next);
        // The month card asks for its details with num_id, 1001 here.
        assertEquals("1001", waitForRequest("scan/cardDetail").get("num_id"));
        assertEquals("有效期内可充电60小时", text(card, R.id.up));
        assertEquals("￥15.0", text(card, R.id.info4));

        card.findViewById(R.id.info3).performClick();
        Intent terms = nextStarted();
        assertEquals("month", terms.getStringExtra("flag"));
        MonthTextActivity agreement = launch(MonthTextActivity.class, terms);
        waitForRequest("scan/month_agreement");
        assertTrue(text(agreement, R.id.tv_use_clause).startsWith("月卡协议"));

        View buy = card.findViewById(R.id.textView54);
        // Ticked before the countdown ends, so buying stays off.
        card.findViewById(R.id.click).performClick();
        assertFalse(buy.isEnabled());
        countdownThenTick(card);
        assertTrue(buy.isEnabled());
        buy.performClick();
        assertEquals("(¥15.0)", text(popup(), R.id.tv_member_money));
        popup().findViewById(R.id.rl_wechat_pay).performClick();
        popup().findViewById(R.id.tv_confirme_pay).performClick();
        ChargeServer.Request order = waitForRequest("WxpayAPI/getWXpay.php");
        // ¥15.0 goes out as 1500 fen, with a desc starting 5@.
        assertEquals("1500", order.get("money"));
        assertEquals("5@天天充电充值", order.get("desc"));
        // payType must hold 2 before the result arrives.
        waitFor(() -> "2".equals(WXPayEntryActivity.payType));
        String number = awaitOrder(0);

        // WeChat reports the payment done: the month card's own order is checked
        launch(WXPayEntryActivity.class, weChatPayResult(BaseResp.ErrCode.ERR_OK));
        assertEquals(number, waitForRequest("pay/check_pay").get("order_number"));
        assertEquals("支付失败", latestToast());
        // Handling the answer puts payType back to 1.
        assertEquals("1", WXPayEntryActivity.payType);
    }

    /** Leaving the card screen stops its countdown. */
    @Test
    public void leavingStopsTheCountdown() throws Exception {
        signIn("u1002", "unionid-bob");
        // Built with a controller so the screen can be destroyed while its countdown runs.
        ActivityController<MonthCardActivity> screen = Robolectric.buildActivity(MonthCardActivity.class,
                new Intent(app(), MonthCardActivity.class).putExtra("num_id", "1001")).setup();
        // Waiting for (4) proves the countdown is ticking before the screen is destroyed.
        waitFor(() -> "(4)".equals(text(screen.get(), R.id.time)));
        screen.destroy();
        settle();
        // The text right after destroy is the baseline; a countdown still running would change it
        // during the 1.5 s real sleep, and settle runs whatever was posted meanwhile.
        String left = text(screen.get(), R.id.time);
        Thread.sleep(1500);
        settle();
        assertEquals(left, text(screen.get(), R.id.time));
    }

    /** Each attempt on its own screen (the popup keeps buying off); their countdowns run side by side. Bob buys, so that Carol
     * is still offered it in the other test. */
    @Test
    public void alipaySucceedsOnlyForAPaidOrder() throws Exception {
        signIn("u1002", "unionid-bob");
        // The three screens are opened at once so each later round finds its countdown already run
        // down or close to it; next indexes them from inside the lambda, which needs a final
        // holder.
        final MonthCardActivity[] cards = {open(), open(), open()};
        final int[] next = {0};
        alipayOutcomes(() -> {
            MonthCardActivity card = cards[next[0]++];
            countdownThenTick(card);
            card.findViewById(R.id.textView54).performClick();
            popup().findViewById(R.id.rl_ali_pay).performClick();
            popup().findViewById(R.id.tv_confirme_pay).performClick();
        }, "pay/check_pay");
    }
}
