/*
 * Tests one top-up session from the Me tab: a 20-yuan WeChat order that is marked paid and
 * reported as paid, then a 100-yuan Alipay order that fails, and finally the balance shown by a
 * freshly opened main screen.
 */
package com.elnenia.charge;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnenia.charge.activity.RechargeActivity;
import com.elnenia.charge.server.ChargeServer;
import com.elnenia.charge.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Topping up the wallet (RechargeActivity): the order by WeChat or Alipay; a paid one adds to the balance Me shows. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest extends PayTestBase {

    /**
     * The newest order is the last one in the store's orders array.
     */
    private static JSONObject newestOrder() {
        JSONArray orders = server.store.getJSONArray("orders");
        return orders.getJSONObject(orders.size() - 1);
    }

    @Test
    public void topUpFromMeByWechatThenAlipay() throws Exception {
        signIn("u1001", "unionid-alice");
        MainActivity main = launch(MainActivity.class, null);
        main.findViewById(R.id.ll_main_me).performClick();
        // Runs the Me tab's posted work before its recharge row is tapped.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.rl_me_recharge).performClick();
        RechargeActivity recharge = launch(RechargeActivity.class, nextStarted());
        // an earlier month-card payment left WeChat's answer to be checked as one
        WXPayEntryActivity.payType = "2";

        recharge.findViewById(R.id.rb_money_20).performClick();
        recharge.findViewById(R.id.tv_recharge_confirm).performClick();
        ChargeServer.Request order = waitForRequest("WxpayAPI/getWXpay.php");
        // Three request values are joined into one string for a single check; 20 yuan goes out as
        // 2000 fen.
        assertEquals("unionid-alice|2000|3@钱包充值", order.get("unionId") + "|" + order.get("money") + "|" + order.get("desc"));
        assertEquals("wechat|2000|unpaid", newestOrder().getString("channel") + "|" + newestOrder().getString("money")
                + "|" + newestOrder().getString("status"));
        // Placing the order set payType back to 1, overriding the 2 set above.
        assertEquals("1", WXPayEntryActivity.payType);
        // WeChat is not installed here: the SDK takes the PayReq and refuses it
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").toString().contains("sendReq failed");
            }
        });
        // Marked paid before WeChat's answer is delivered, so checkwxpay finds it paid and the
        // success toast follows.
        server.markPaid(newestOrder().getString("order_number"));
        launch(WXPayEntryActivity.class, weChatPayResult(BaseResp.ErrCode.ERR_OK));
        waitForRequest("login/checkwxpay");
        assertEquals("支付成功", latestToast());

        recharge.findViewById(R.id.rb_money_100).performClick();
        recharge.findViewById(R.id.rb_pay_alipay).performClick();
        recharge.findViewById(R.id.tv_recharge_confirm).performClick();
        // 100 yuan goes out as 10000 fen.
        assertEquals("10000", waitForRequest("AlipayAPI/index.php").get("money"));
        assertEquals("alipay|unpaid", newestOrder().getString("channel") + "|" + newestOrder().getString("status"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "支付失败".equals(latestToast());
            }
        });
        // The Alipay attempt ended in failure without a checkalipay request, so that order stays
        // unpaid.
        assertNull(server.last("login/checkalipay"));

        // A new main screen loads the balance afresh; the wait allows for its request.
        final MainActivity again = launch(MainActivity.class, null);
        again.findViewById(R.id.ll_main_me).performClick();
        waitFor(() -> "43.5".equals(text(again, R.id.price)));
    }
}
