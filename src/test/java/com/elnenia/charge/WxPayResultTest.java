/*
 * Robolectric tests of the WeChat pay result screen. Each test first makes real unpaid orders on
 * the test server over HTTP and puts their numbers in the paying screens' static fields. It then
 * sets WXPayEntryActivity.payType and launches the result screen with a WeChat answer code. The
 * checks read the server's received requests, the latest toast and the next started activity.
 * These static fields carry over from step to step, so each step sets payType (and the order
 * numbers it needs) before weChatReturns launches the screen.
 */
package com.elnenia.charge;

import com.alibaba.fastjson.JSON;
import com.elnenia.charge.activity.AcivityProgressActivity;
import com.elnenia.charge.activity.PayCarActivity;
import com.elnenia.charge.activity.SCOrderActivity;
import com.elnenia.charge.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** WXPayEntryActivity started as WeChat starts it, after the screen that paid set payType and its order number. */
@RunWith(RobolectricTestRunner.class)
public class WxPayResultTest extends PayTestBase {

    /** An unpaid WeChat order for Alice (of that colour), as the paying screen would have had the stand-in make it. */
    private static String order(String color) throws Exception {
        // The user id and money 9900 are fixed; color is empty for the car deposit and a colour id
        // for a car order.
        FormBody form = new FormBody.Builder().add("userid_locked", "u1001").add("money", "9900").add("color", color).build();
        okhttp3.Request request = new okhttp3.Request.Builder().url(server.url() + "/WxpayAPI/getWXpaytwo.php").post(form).build();
        // try-with-resources closes the response; the order number is the order_number field of
        // the JSON reply.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JSON.parseObject(response.body().string()).getString("order_number");
        }
    }

    private static WXPayEntryActivity weChatReturns(int errCode) throws Exception {
        // Clearing the received requests and toasts first makes waitForRequest, server.last and
        // latestToast see only what this launch causes.
        server.received.clear();
        ShadowToast.reset();
        return launch(WXPayEntryActivity.class, weChatPayResult(errCode));
    }

    /** Car deposit (3, PayCarActivity's order) and car order (5, SCOrderActivity's): paid opens the progress screen. */
    @Test
    public void carPaymentsOpenProgressOnlyWhenPaid() throws Exception {
        signIn("u1001", "unionid-alice");
        PayCarActivity.orderNumber = order("");
        SCOrderActivity.orderNumber = order("c1");
        WXPayEntryActivity.payType = "3";
        // The order is not yet paid on the server: check_pay is still sent with PayCarActivity's
        // number, the screen shows 支付失败 and nothing is started.
        WXPayEntryActivity result = weChatReturns(BaseResp.ErrCode.ERR_OK);
        assertEquals(PayCarActivity.orderNumber, waitForRequest("pay/check_pay").get("order_number"));
        assertEquals("支付失败", latestToast());
        assertNull(nextStarted());

        for (String payType : new String[]{"3", "5"}) {
            // payType 3 is checked against PayCarActivity's order and 5 against SCOrderActivity's,
            // so the matching order is marked paid before its launch.
            server.markPaid("3".equals(payType) ? PayCarActivity.orderNumber : SCOrderActivity.orderNumber);
            WXPayEntryActivity.payType = payType;
            result = weChatReturns(BaseResp.ErrCode.ERR_OK);
            waitForRequest("pay/check_pay");
            assertEquals("支付成功！", latestToast());
            assertTrue(result.isFinishing());
            assertEquals(AcivityProgressActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
    }

    /** Cancel and error show their messages; for a car order (5) the unpaid order is cancelled and its colour restocked. */
    @Test
    public void cancelAndErrorShowTheirMessages() throws Exception {
        signIn("u1001", "unionid-alice");
        SCOrderActivity.orderNumber = order("c2");
        // colorId is the colour the cancel request must carry, which the check on server.last
        // reads.
        SCOrderActivity.colorId = "c2";
        WXPayEntryActivity.payType = "5";
        weChatReturns(BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals(SCOrderActivity.orderNumber, waitForRequest("buycar/cancle_order").get("order_id"));
        assertEquals("c2", server.last("buycar/cancle_order").get("color"));
        assertEquals("您已取消支付", latestToast());
        // After the cancel the second colour in the server's stored car must hold num 2.
        assertEquals(2, server.store.getJSONObject("car").getJSONArray("colours").getJSONObject(1).getIntValue("num"));

        // payType 1 is not a car order, so ERR_COMM must bring no cancel request. settle lets the
        // launch finish before the toast is read, as there is no request to wait for.
        WXPayEntryActivity.payType = "1";
        weChatReturns(BaseResp.ErrCode.ERR_COMM);
        settle();
        assertEquals("发生错误,请您稍后再试", latestToast());
        assertNull(server.last("buycar/cancle_order"));
    }
}
