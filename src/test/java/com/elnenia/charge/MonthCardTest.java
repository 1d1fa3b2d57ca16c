package com.elnenia.charge;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.alipay.sdk.app.PayTask;
import com.elnenia.charge.activity.MonthCardActivity;
import com.elnenia.charge.activity.MonthTextActivity;
import com.elnenia.charge.activity.SelectDurationActivity;
import com.elnenia.charge.server.ChargeServer;
import com.elnenia.charge.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MonthCardTest extends PayTestBase {

    private static MonthCardActivity open() {
        return launch(MonthCardActivity.class, new Intent(app(), MonthCardActivity.class).putExtra("num_id", "1001"));
    }

    /** Buying opens once the 5-tick countdown has run out and the tick is set. */
    private static void countdownThenTick(final MonthCardActivity card) throws Exception {
        waitFor(() -> card.findViewById(R.id.time).getVisibility() == View.GONE);
        card.findViewById(R.id.click).performClick();
    }

    /** Carol scans a port of community 1001, which sells month cards: the month dialog leads to the card. */
    @Test
    public void monthDialogOpensCardWhichOrdersByWeChat() throws Exception {
        signIn("u1003", "unionid-carol");
        launch(SelectDurationActivity.class, new Intent(app(), SelectDurationActivity.class).putExtra("qrcode", "10010001"));
        waitForRequest("scan/scan");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.month_iv) != null) {
                dialog.findViewById(R.id.month_iv).performClick();
            }
        }
        Intent next = nextStarted();
        assertEquals(MonthCardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1001", next.getStringExtra("num_id"));

        MonthCardActivity card = launch(MonthCardActivity.class, next);
        assertEquals("1001", waitForRequest("scan/cardDetail").get("num_id"));
        View root = card.getWindow().getDecorView();
        assertEquals("有效期内可充电60小时", text(root, R.id.up));
        assertTrue(text(root, R.id.down).startsWith("有效日期：" + new SimpleDateFormat("yyyy.MM.dd").format(new Date()) + "-"));
        assertEquals("￥15.0", text(root, R.id.info4));
        assertEquals("您已选择购买天天充电月卡（￥15.0）充值服务，每月15.0元。可享受一个月内60小时充电时间。", text(root, R.id.text));

        card.findViewById(R.id.info3).performClick();
        Intent terms = nextStarted();
        assertEquals("month", terms.getStringExtra("flag"));
        MonthTextActivity agreement = launch(MonthTextActivity.class, terms);
        waitForRequest("scan/month_agreement");
        assertTrue(text(agreement.getWindow().getDecorView(), R.id.tv_use_clause).startsWith("月卡协议"));

        View buy = card.findViewById(R.id.textView54);
        card.findViewById(R.id.click).performClick();
        assertFalse(buy.isEnabled());
        countdownThenTick(card);
        assertTrue(buy.isEnabled());
        buy.performClick();
        assertEquals("(¥15.0)", text(popup(), R.id.tv_member_money));
        popup().findViewById(R.id.rl_wechat_pay).performClick();
        popup().findViewById(R.id.tv_confirme_pay).performClick();
        ChargeServer.Request order = waitForRequest("WxpayAPI/getWXpay.php");
        assertEquals("u1003", order.get("userid_locked"));
        assertEquals("1500", order.get("money"));
        assertEquals("5@天天充电充值", order.get("desc"));
        waitFor(() -> "2".equals(WXPayEntryActivity.payType));
        String number = awaitOrder(0);
        assertEquals(number, MonthCardActivity.orderNumber);

        // WeChat reports the payment done: the month card's own order is checked
        launch(WXPayEntryActivity.class, weChatPayResult(BaseResp.ErrCode.ERR_OK));
        assertEquals(number, waitForRequest("pay/check_pay").get("order_number"));
        assertEquals("支付失败", latestToast());
        assertEquals("1", WXPayEntryActivity.payType);
    }

    /** Each pay attempt on its own screen (the popup keeps buying off); the countdowns run side by side. */
    @Test
    public void alipaySucceedsOnlyForAPaidOrder() throws Exception {
        signIn("u1003", "unionid-carol");
        MonthCardActivity[] cards = {open(), open(), open()};
        String[] answers = {"6001", "9000", "9000"};
        String[] toasts = {"支付失败", "支付失败", "支付成功"};
        for (int i = 0; i < 3; i++) {
            countdownThenTick(cards[i]);
            cards[i].findViewById(R.id.textView54).performClick();
            popup().findViewById(R.id.rl_ali_pay).performClick();
            PayTask.setResultStatusForTest(answers[i]);
            int before = orderCount();
            server.received.clear();
            ShadowToast.reset();
            popup().findViewById(R.id.tv_confirme_pay).performClick();
            String number = awaitOrder(before);
            if (i == 2) {
                server.markPaid(number);
            }
            if (i == 0) {
                settle();
                assertNull(server.last("pay/check_pay"));
            } else {
                assertEquals(number, waitForRequest("pay/check_pay").get("order_number"));
            }
            assertEquals(toasts[i], latestToast());
        }
    }
}
