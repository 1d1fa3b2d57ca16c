/*
 * Robolectric tests of the member card: reaching it from a scanned port, reading its price and
 * terms, and buying it by WeChat and by Alipay through PayTestBase's helpers. Each purchase is
 * judged by the pay-check request the app sends and the toast it shows, and the order is marked
 * paid in the server store between rounds to turn a failure into a success.
 */
package com.elnenia.charge;

import android.content.Intent;
import android.view.View;

import com.elnenia.charge.activity.MemberCardActivity;
import com.elnenia.charge.activity.MonthTextActivity;
import com.elnenia.charge.activity.SelectDurationActivity;
import com.elnenia.charge.server.ChargeServer;
import com.elnenia.charge.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MemberCardTest extends PayTestBase {

    /** Carol, not a member, scans a free port of community 1001 and follows the member link. */
    @Test
    public void memberLinkShowsTermsAndOrdersByWeChat() throws Exception {
        signIn("u1003", "unionid-carol");
        SelectDurationActivity select = launch(SelectDurationActivity.class,
                new Intent(app(), SelectDurationActivity.class).putExtra("qrcode", "10010001"));
        // The member link is tapped only after the scan answer has arrived, so the screen is
        // filled in first.
        waitForRequest("scan/scan");
        select.findViewById(R.id.tv_join_member).performClick();
        Intent next = nextStarted();
        assertEquals(MemberCardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1001", next.getStringExtra("num_id"));

        MemberCardActivity card = launch(MemberCardActivity.class, next);
        // The member card sends the community number under the key scan, not num_id as the month
        // card does.
        assertEquals("1001", waitForRequest("scan/vip_detail").get("scan"));
        assertEquals("￥9.9", text(card, R.id.info4));
        assertEquals("会员专享", text(card, R.id.text));

        card.findViewById(R.id.info3).performClick();
        Intent terms = nextStarted();
        assertEquals("vip", terms.getStringExtra("flag"));
        MonthTextActivity agreement = launch(MonthTextActivity.class, terms);
        waitForRequest("scan/vip_agreement");
        assertTrue(text(agreement, R.id.tv_use_clause).startsWith("会员协议"));

        View buy = card.findViewById(R.id.buy);
        // Buying stays off until the tick box (click) is set.
        assertFalse(buy.isEnabled());
        card.findViewById(R.id.click).performClick();
        assertTrue(buy.isEnabled());
        buy.performClick();
        assertEquals("(¥9.9)", text(popup(), R.id.tv_member_money));
        popup().findViewById(R.id.rl_wechat_pay).performClick();
        popup().findViewById(R.id.tv_confirme_pay).performClick();
        // Money goes to the server in fen: ¥9.9 becomes 990.
        ChargeServer.Request order = waitForRequest("WxpayAPI/getWXpay.php");
        assertEquals("990", order.get("money"));
        assertEquals("2@天天充电充值", order.get("desc"));
        // The WeChat result screen reads payType when it handles the answer, so the value must be
        // in place before the result is delivered.
        waitFor(() -> "4".equals(WXPayEntryActivity.payType));
        // With before at 0 any order counts, so this takes the newest order, the one getWXpay has
        // just made.
        String number = awaitOrder(0);

        // WeChat reports the payment done; the server has not seen it paid
        launch(WXPayEntryActivity.class, weChatPayResult(BaseResp.ErrCode.ERR_OK));
        assertEquals(number, waitForRequest("pay/check_pay").get("order_number"));
        assertEquals("支付失败", latestToast());

        // Second round: the order is paid, recorded requests and toasts are cleared so only this
        // round's are seen, and payType is set again because handling the first answer may have
        // changed it.
        server.markPaid(number);
        server.received.clear();
        ShadowToast.reset();
        WXPayEntryActivity.payType = "4";
        launch(WXPayEntryActivity.class, weChatPayResult(BaseResp.ErrCode.ERR_OK));
        waitForRequest("pay/check_pay");
        // Exactly one toast: the success is reported once.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("支付成功", latestToast());
    }

    /** Each attempt on a fresh screen: the popup keeps buying off once it has been used. Bob buys, so that Carol
     * is still offered it in the other test. */
    @Test
    public void alipaySucceedsOnlyForAPaidOrder() throws Exception {
        signIn("u1002", "unionid-bob");
        // Each of the three rounds opens its own card screen for community 1001 and pays on it;
        // every answer is checked with pay/check_pay.
        alipayOutcomes(() -> {
            MemberCardActivity card = launch(MemberCardActivity.class,
                    new Intent(app(), MemberCardActivity.class).putExtra("num_id", "1001"));
            waitForRequest("scan/vip_detail");
            card.findViewById(R.id.click).performClick();
            card.findViewById(R.id.buy).performClick();
            popup().findViewById(R.id.rl_ali_pay).performClick();
            popup().findViewById(R.id.tv_confirme_pay).performClick();
        }, "pay/check_pay");
    }
}
