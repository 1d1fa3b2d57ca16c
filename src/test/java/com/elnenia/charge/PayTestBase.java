package com.elnenia.charge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alipay.sdk.app.PayTask;
import com.elnenia.charge.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for the card and pay screens: the discounts tab, the pay popup, the orders the stand-in made, WeChat's pay result. */
public abstract class PayTestBase extends AppTestBase {

    /**
     * payType and the Alipay result are static, so they are reset after every test; the next test
     * starts from "6001" and "1".
     */
    @After
    public void payReset() {
        PayTask.setResultStatusForTest("6001");
        WXPayEntryActivity.payType = "1";
    }

    /** The discounts tab of the main screen, its counts loaded. */
    protected static MainActivity discountsTab() throws Exception {
        server.received.clear();
        MainActivity main = launch(MainActivity.class, null);
        main.findViewById(R.id.ll_main_discounts).performClick();
        // The tab's counts are ready only after the second getusercard request.
        waitFor(() -> server.received.stream().filter(r -> r.key.equals("money/getusercard")).count() >= 2);
        settle();
        // Drained so the next nextStarted() returns only what the test itself caused.
        while (nextStarted() != null) { // what the main screen opened itself (phone binding)
        }
        return main;
    }

    /** The list's rows, laid out. */
    protected static ListView rows(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        // A ListView creates no rows until measured and laid out; getChildCount counts only the
        // rows that fit in 1080 by 1920.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The content of the pay popup (bottom_payway_dialog) the screen showed last. */
    protected static View popup() {
        // The most recent popup in the whole app, so it must be read right after the tap that
        // showed it.
        return shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    /** Waits, the main thread held, for an order beyond the first {@code before}: a test can mark it paid before the app checks it. */
    protected static String awaitOrder(int before) throws Exception {
        // Polls for up to 10 s, every 20 ms, without looping the main thread, so the app cannot
        // check the order before the test marks it paid.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (server.store) {
                JSONArray orders = server.store.getJSONArray("orders");
                if (orders.size() > before) {
                    // Returns the newest order, not the one at index before.
                    return orders.getJSONObject(orders.size() - 1).getString("order_number");
                }
            }
            Thread.sleep(20);
        }
        fail("no order made");
        // Not reached: fail() throws.
        return null;
    }

    protected interface Pay {
        void pay() throws Exception;
    }

    /** Pays by Alipay three times: cancelled (no {@code check}), paid but unpaid on the server, paid and marked paid. */
    protected static void alipayOutcomes(Pay pay, String check) throws Exception {
        // Attempt i uses answers[i] and must end with toasts[i].
        String[] answers = {"6001", "9000", "9000"};
        String[] toasts = {"支付失败", "支付失败", "支付成功"};
        for (int i = 0; i < 3; i++) {
            PayTask.setResultStatusForTest(answers[i]);
            // Counted before paying, so awaitOrder waits for this attempt's own order.
            int before = server.store.getJSONArray("orders").size();
            server.received.clear();
            ShadowToast.reset();
            pay.pay();
            String number = awaitOrder(before);
            if (i == 0) {
                settle();
                // A cancelled payment never reaches the payment check.
                assertNull(server.last(check));
            } else {
                if (i == 2) {
                    server.markPaid(number);
                }
                // A check without order_number, such as login/checkalipay, is compared with the
                // number itself, so only its arrival is asserted.
                assertEquals(number, waitForRequest(check).params.getOrDefault("order_number", number));
            }
            assertEquals(toasts[i], latestToast());
        }
    }

    /** The Intent WeChat starts WXPayEntryActivity with after a payment: the PayResp through the SDK's channel. */
    protected static Intent weChatPayResult(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app().getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        args.bundle = bundle;
        // The SDK starts the entry activity through the app; the test takes that Intent from the
        // start queue and launches it itself.
        MMessageActV2.send(app(), args);
        return nextStarted();
    }
}
