/*
 * Robolectric tests of the campaign's payments against ChargeServer: the deposit screen's checks
 * and pay popup, the colour picker, the order screen with pickup or delivery, its address form,
 * and Alipay, WeChat and instalment payments with the server's check and cancel requests.
 * PayTask's test result status is reset to 6001 after each test; tests that set 9000 see the app
 * go on to pay/check_pay. SCOrderActivity keeps static state across tests, so each test clears the
 * address, sets footMode to 1 and zeroes the click time. pickColour writes the settings prefs the
 * colour screen would write, so the order screen opens directly.
 */
package com.elnenia.charge;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.elnenia.charge.activity.AcivityProgressActivity;
import com.elnenia.charge.activity.AddressActivity;
import com.elnenia.charge.activity.PayCarActivity;
import com.elnenia.charge.activity.SCOrderActivity;
import com.elnenia.charge.activity.SC_mainActivity;
import com.elnenia.charge.server.ChargeServer;
import com.elnenia.charge.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.Predicate;

import static com.elnenia.charge.CampaignTest.opened;
import static com.elnenia.charge.CampaignTest.text;
import static com.elnenia.charge.CampaignTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The campaign's payments: the deposit, the colour, the order with its address, pay ways and instalments. */
@RunWith(RobolectricTestRunner.class)
public class CarOrderTest extends AppTestBase {

    @Before
    public void freshOrderScreen() throws Exception {
        // SCOrderActivity's static fields outlive each activity, so they are reset before every
        // test.
        SCOrderActivity.addressText = "";
        SCOrderActivity.footMode = "1";
        mayPayAgain();
    }

    @After
    public void alipayUnpaid() {
        // Resetting the status keeps a test that set 9000 from turning the next test's Alipay
        // payments into paid ones.
        PayTask.setResultStatusForTest("6001");
    }

    @Test
    public void depositChecksNameAndPhoneAndPayWay() throws Exception {
        PayCarActivity page = launch(PayCarActivity.class, null);
        page.findViewById(R.id.pay).performClick();
        // Each check stops the pay click with its own toast: the name is checked before the phone,
        // and 12345678901 has eleven digits yet is refused.
        assertEquals("请输入正确的姓名！", toast());
        type(page, R.id.name, "卡萝");
        type(page, R.id.phone, "12345678901");
        page.findViewById(R.id.pay).performClick();
        assertEquals("请输入正确的手机号！", toast());
        type(page, R.id.phone, "13900139003");
        page.findViewById(R.id.pay).performClick();
        // With no pay way chosen, confirming the popup is refused.
        popup().getContentView().findViewById(R.id.tv_confirme_pay).performClick();
        assertEquals("请选择正确的支付方式！", toast());
    }

    @Test
    public void depositByWeChatHandsTheOrderToTheSdk() throws Exception {
        signIn("u1003", "unionid-carol");
        View pay = depositPopup();
        // The popup shows the 99 deposit; the order sends it in hundredths as 9900.
        assertEquals("(¥99.0)", ((TextView) pay.findViewById(R.id.tv_member_money)).getText().toString());
        pay.findViewById(R.id.rl_wechat_pay).performClick();
        // The log is cleared so the wait on weChatRefused sees only this payment's attempt.
        ShadowLog.clear();
        int mark = server.received.size();
        pay.findViewById(R.id.tv_confirme_pay).performClick();
        ChargeServer.Request order = requestAfter(mark, "WxpayAPI/getWXpaytwo.php");
        assertEquals("u1003 9900 卡萝 13900139003 7@天天充电充值", order.get("userid_locked") + " " + order.get("money")
                + " " + order.get("name") + " " + order.get("dh") + " " + order.get("desc"));
        waitFor(InviteTest::weChatRefused);
        // A deposit sets WXPayEntryActivity.payType to 3, and PayCarActivity.orderNumber must
        // equal the newest order on the server.
        assertEquals("3", WXPayEntryActivity.payType);
        assertEquals(newestOrder(), PayCarActivity.orderNumber);
    }

    @Test
    public void depositByAlipayUnpaidShowsPayFailed() throws Exception {
        signIn("u1003", "unionid-carol");
        int mark = server.received.size();
        depositPopup().findViewById(R.id.rl_ali_pay).performClick();
        popup().getContentView().findViewById(R.id.tv_confirme_pay).performClick();
        // Deposits go out with desc 7@…, while the car order sends 9@… or, with instalments, 8@….
        assertEquals("7@天天充电充值", requestAfter(mark, "AlipayAPI/indextwo.php").get("desc"));
        waitFor(() -> "支付失败".equals(latestToast()));
        // An unpaid Alipay result shows the failure toast without asking the server to check the
        // order.
        assertFalse(keysAfter(mark).contains("pay/check_pay"));

        PayTask.setResultStatusForTest("9000");
        // Toasts are reset so the failure toast seen next comes from this second payment.
        ShadowToast.reset();
        View pay = depositPopup();
        pay.findViewById(R.id.rl_ali_pay).performClick();
        mark = server.received.size();
        pay.findViewById(R.id.tv_confirme_pay).performClick();
        String checked = requestAfter(mark, "pay/check_pay").get("order_number");
        assertEquals(PayCarActivity.orderNumber, checked);
        // Alipay reports 9000 but the server still holds the order unpaid, so the check answer
        // gives the same failure and no screen opens.
        assertEquals("支付失败", latestToast());
        assertNull(nextStarted());
    }

    @Test
    public void depositPaidOpensProgressAtStepOneWhichLeadsToTheColours() throws Exception {
        signIn("u1003", "unionid-carol");
        PayTask.setResultStatusForTest("9000");
        View pay = depositPopup();
        pay.findViewById(R.id.rl_ali_pay).performClick();
        String unpaid = newestOrder();
        int mark = server.received.size();
        pay.findViewById(R.id.tv_confirme_pay).performClick();
        // the user pays before the app asks: the order is marked paid before the main thread runs again
        for (int i = 0; i < 500 && newestOrder().equals(unpaid); i++) {
            Thread.sleep(20);
        }
        server.markPaid(newestOrder());
        requestAfter(mark, "pay/check_pay");
        assertEquals("支付成功", latestToast());
        Intent next = nextStarted();
        assertEquals(AcivityProgressActivity.class.getName(), next.getComponent().getClassName());

        final AcivityProgressActivity progress = launch(AcivityProgressActivity.class, next);
        waitFor(() -> text(progress, R.id.text).equals("定金已支付，点击完成购车"));
        // At step one rl2 is hidden, and both the status text and next2 lead to the colour screen.
        assertEquals(View.GONE, progress.findViewById(R.id.rl2).getVisibility());
        progress.findViewById(R.id.text).performClick();
        assertEquals(SC_mainActivity.class.getName(), opened());
        progress.findViewById(R.id.next2).performClick();
        assertEquals(SC_mainActivity.class.getName(), opened());
        assertTrue(progress.isFinishing());
    }

    @Test
    public void colourPopupPicksAColourWhichIsSavedForTheOrder() throws Exception {
        final SC_mainActivity page = launch(SC_mainActivity.class, null);
        // ￥2999 shows the car details have loaded; the car image must also have been fetched
        // before the popup opens.
        waitFor(() -> text(page, R.id.pricee).equals("￥2999"));
        assertEquals("天天电动车 T1 续航60公里 · 48V锂电", text(page, R.id.info));
        assertEquals("定金99元可抵500元车款", text(page, R.id.priceee));
        waitFor(() -> server.last("img/car-1.png") != null);
        page.findViewById(R.id.next2).performClick();
        View colours = popup().getContentView();
        assertEquals("樱花粉", ((TextView) colours.findViewById(R.id.color3)).getText().toString());
        colours.findViewById(R.id.color3).performClick();
        // Picking a colour without stock shows the out-of-stock note in the popup and, after next,
        // on the page.
        assertEquals(View.VISIBLE, colours.findViewById(R.id.color_kc).getVisibility());
        colours.findViewById(R.id.next).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.color_num).getVisibility());
        assertEquals("该颜色暂时无货", text(page, R.id.color_num));

        // iv2 reopens the popup so another colour can be chosen.
        page.findViewById(R.id.iv2).performClick();
        colours = popup().getContentView();
        colours.findViewById(R.id.color2).performClick();
        assertEquals(View.GONE, colours.findViewById(R.id.color_kc).getVisibility());
        colours.findViewById(R.id.next).performClick();
        assertFalse(popup().isShowing());
        assertEquals("曜石黑", text(page, R.id.color));
        page.findViewById(R.id.next2).performClick();
        // next2 saves the choice as color, color_uid and color_flag, with the stock of the
        // server's second colour as color_num.
        assertEquals("曜石黑 c2 2", setting("color") + " " + setting("color_uid") + " " + setting("color_flag"));
        int stock = server.store.getJSONObject("car").getJSONArray("colours").getJSONObject(1).getIntValue("num");
        assertEquals(stock, app().getSharedPreferences("settings", 0).getInt("color_num", -1));
        assertEquals(SCOrderActivity.class.getName(), opened());
        assertTrue(page.isFinishing());
    }

    @Test
    public void pickupOrderUnpaidByAlipayOrInstalmentsIsCancelled() throws Exception {
        signIn("u1003", "unionid-carol");
        // The settings are written as if colour c1 with 5 in stock had been picked.
        pickColour("珍珠白", "c1", 5, "1");
        final SCOrderActivity page = launch(SCOrderActivity.class, null);
        // Pickup is priced at ￥2899, 100 less than the ￥2999 shown for delivery.
        waitFor(() -> text(page, R.id.price).equals("￥2899"));
        assertEquals("天天电动车 T1 续航60公里 · 48V锂电 珍珠白 数量：X1", text(page, R.id.title) + " "
                + text(page, R.id.color) + " " + text(page, R.id.num));
        assertEquals(View.GONE, page.findViewById(R.id.color_kc).getVisibility());
        waitFor(() -> server.last("img/colour-white.png") != null);
        page.findViewById(R.id.iv1).performClick();
        // iv1 picks pickup, which shows the zt area; rl2 then picks Alipay.
        assertEquals(View.VISIBLE, page.findViewById(R.id.zt).getVisibility());
        page.findViewById(R.id.rl2).performClick();
        int mark = server.received.size();
        page.findViewById(R.id.pay).performClick();
        ChargeServer.Request order = requestAfter(mark, "AlipayAPI/indextwo.php");
        // 289900 is ￥2899 in hundredths, and is_foots 1 marks pickup.
        assertEquals("289900 1 c1 9@天天充电充值", order.get("money") + " " + order.get("is_foots") + " "
                + order.get("color") + " " + order.get("desc"));
        // After an unpaid Alipay result the app cancels the order, sending its number and the
        // colour it was made for.
        ChargeServer.Request cancel = requestAfter(mark, "buycar/cancle_order");
        assertEquals(SCOrderActivity.orderNumber + " c1", cancel.get("order_id") + " " + cancel.get("color"));
        assertEquals("支付失败", latestToast());

        mayPayAgain();
        page.findViewById(R.id.rl3).performClick();
        ListView plans = page.findViewById(R.id.lv_fq);
        assertEquals(View.VISIBLE, plans.getVisibility());
        View row = plans.getAdapter().getView(1, null, plans);
        // 2899 / 6 = 483.166…, shown as 483.16, so the per-period amount is cut to two places
        // rather than rounded.
        assertEquals("¥483.16 × 6期 手续费 ¥21.74/期", ((TextView) row.findViewById(R.id.tv_fq_moneys)).getText() + " "
                + ((TextView) row.findViewById(R.id.tv_sxf)).getText());
        plans.performItemClick(row, 1, 1);
        PayTask.setResultStatusForTest("9000");
        mark = server.received.size();
        page.findViewById(R.id.pay).performClick();
        order = requestAfter(mark, "AlipayAPI/indextwo.php");
        // With instalments the order carries hb 1@6 and desc 8@…; even with 9000 the server's
        // check answer leads to the order being cancelled.
        assertEquals("1@6 8@天天充电充值", order.get("hb") + " " + order.get("desc"));
        assertEquals(SCOrderActivity.orderNumber, requestAfter(mark, "pay/check_pay").get("order_number"));
        assertEquals(SCOrderActivity.orderNumber, requestAfter(mark, "buycar/cancle_order").get("order_id"));
    }

    @Test
    public void deliveryOrderTakesTheAddressAndPaysByWeChat() throws Exception {
        signIn("u1003", "unionid-carol");
        // Colour c2 with stock 2 is written to settings; the server keeps its own stock count for
        // that colour.
        pickColour("曜石黑", "c2", 2, "2");
        final SCOrderActivity page = launch(SCOrderActivity.class, null);
        waitFor(() -> text(page, R.id.price).equals("￥2899"));
        // iv2 switches to delivery, and ad opens the address form.
        page.findViewById(R.id.iv2).performClick();
        page.findViewById(R.id.ad).performClick();
        AddressActivity address = launch(AddressActivity.class, nextStarted());
        type(address, R.id.name, "卡萝");
        type(address, R.id.phone, "13900139003");
        // Region index 6 gives the province, city and district that appear in the saved address.
        pickRegion(address, 6);
        type(address, R.id.address, "科技路1号");
        address.findViewById(R.id.next).performClick();
        assertTrue(address.isFinishing());

        // The form starts a new order screen with the address, which now prices delivery at ￥2999.
        final SCOrderActivity delivery = launch(SCOrderActivity.class, nextStarted());
        waitFor(() -> text(delivery, R.id.price).equals("￥2999"));
        // Non-breaking spaces in the rendered address become plain spaces before comparing.
        assertEquals("卡萝    13900139003\n陕西省 西安市 雁塔区 科技路1号", text(delivery, R.id.address).replace('\u00a0', ' '));
        delivery.findViewById(R.id.rl1).performClick();
        ShadowLog.clear();
        int mark = server.received.size();
        JSONObject black = server.store.getJSONObject("car").getJSONArray("colours").getJSONObject(1);
        int stock = black.getIntValue("num");
        delivery.findViewById(R.id.pay).performClick();
        ChargeServer.Request order = requestAfter(mark, "WxpayAPI/getWXpaytwo.php");
        // The region goes out joined without spaces as address and the street line as detailed;
        // 299900 is the delivery price.
        assertEquals("299900 2 卡萝 13900139003 陕西省西安市雁塔区 科技路1号 c2", order.get("money") + " " + order.get("is_foots")
                + " " + order.get("consignee") + " " + order.get("mobile") + " " + order.get("address") + " "
                + order.get("detailed") + " " + order.get("color"));
        waitFor(InviteTest::weChatRefused);
        assertEquals("5", WXPayEntryActivity.payType);
        // Placing the WeChat order takes one from the colour's stock on the server.
        assertEquals(stock - 1, black.getIntValue("num"));

        // WeChat answers paid, but the order is not: it is cancelled and its colour restocked
        launch(WXPayEntryActivity.class, PayTestBase.weChatPayResult(BaseResp.ErrCode.ERR_OK));
        assertEquals(SCOrderActivity.orderNumber, requestAfter(mark, "pay/check_pay").get("order_number"));
        assertEquals(SCOrderActivity.orderNumber, requestAfter(mark, "buycar/cancle_order").get("order_id"));
        assertEquals("支付失败", latestToast());
        assertEquals(stock, black.getIntValue("num"));
    }

    /** Coming back to the order with an address saved, it is sent and priced for delivery. */
    @Test
    public void savedAddressPricesTheOrderForDelivery() throws Exception {
        signIn("u1003", "unionid-carol");
        pickColour("曜石黑", "c2", 2, "2");
        // The name line and the region line are separated by <br>.
        SCOrderActivity.addressText = "卡萝    13900139003<br>陕西省 西安市 雁塔区 科技路1号";
        final SCOrderActivity page = launch(SCOrderActivity.class, null);
        waitFor(() -> text(page, R.id.address).startsWith("卡萝"));
        assertEquals("￥2999", text(page, R.id.price));
    }

    /** Until the car's details have loaded (here they can't), the option and colour buttons do nothing. */
    @Test
    public void buttonsWaitForTheCarsDetails() throws Exception {
        // The server URL points at a port with nothing listening so the detail requests fail; the
        // finally block restores it even if an assertion fails.
        networkDown(true);
        try {
            SCOrderActivity order = launch(SCOrderActivity.class, null);
            SC_mainActivity colours = launch(SC_mainActivity.class, null);
            settle();
            order.findViewById(R.id.iv2).performClick();
            // footMode stays 1, so iv2 did not switch to delivery.
            assertEquals("1", SCOrderActivity.footMode);
            colours.findViewById(R.id.next2).performClick();
            colours.findViewById(R.id.iv2).performClick();
            // Neither next2 nor iv2 opened a colour popup.
            assertNull(popup());
        } finally {
            networkDown(false);
        }
    }

    @Test
    public void orderAsksToPreOrderWithoutStockThenForPayWayAndAddress() throws Exception {
        signIn("u1003", "unionid-carol");
        // Stock 0 makes the order screen show the out-of-stock note and ask before each pay.
        pickColour("樱花粉", "c3", 0, "3");
        final SCOrderActivity page = launch(SCOrderActivity.class, null);
        waitFor(() -> text(page, R.id.price).equals("￥2899"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.color_kc).getVisibility());
        assertEquals("该颜色暂时无货", text(page, R.id.color_kc));
        // With no pay way chosen, agreeing to pre-order still stops at the pay-way check.
        assertEquals("请选择支付方式", preOrder(page));
        page.findViewById(R.id.pay).performClick();
        // A second pay click within ten seconds is refused before any dialog, so mayPayAgain
        // clears the guard before each later try.
        assertEquals("请不要连续点击支付", toast());
        mayPayAgain();
        page.findViewById(R.id.iv2).performClick();
        // Delivery with Alipay but no address stops at the address check.
        page.findViewById(R.id.rl2).performClick();
        assertEquals("请填写地址信息", preOrder(page));
        mayPayAgain();
        page.findViewById(R.id.iv1).performClick();
        int mark = server.received.size();
        // Pickup with Alipay passes every check; the pre-order for c3 is sent and, being unpaid,
        // cancelled.
        preOrder(page);
        assertEquals("c3", requestAfter(mark, "AlipayAPI/indextwo.php").get("color"));
        assertEquals("c3", requestAfter(mark, "buycar/cancle_order").get("color"));
    }

    @Test
    public void addressChecksEachField() throws Exception {
        AddressActivity page = launch(AddressActivity.class, null);
        String[] messages = {"请填写姓名", "请填写手机号", "请输入正确的手机号！", "请选择区域", "请填写详细地址"};
        String[] inputs = {"卡萝", "12345", "13900139003"};
        int[] fields = {R.id.name, R.id.phone, R.id.phone};
        // Each round clicks next, expects the message for the first missing or wrong field, then
        // fixes it: name, short phone 12345, valid phone, region; the detailed address is never
        // filled, so the last round ends on its message.
        for (int i = 0; i < messages.length; i++) {
            page.findViewById(R.id.next).performClick();
            assertEquals(messages[i], toast());
            if (i < fields.length) {
                type(page, fields[i], inputs[i]);
            } else if (i == fields.length) {
                pickRegion(page, 0);
            }
        }
        // The form never passed, so no address was saved and nothing was started.
        assertEquals("", SCOrderActivity.addressText);
        assertNull(nextStarted());
    }

    /** Pays, agrees to pre-order in the dialog that asks, and returns the message shown. */
    private static String preOrder(SCOrderActivity page) throws Exception {
        page.findViewById(R.id.pay).performClick();
        // The latest dialog is the pre-order question shown because the colour has no stock.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("*该颜色车辆暂无库存，是否确认预定？", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return toast();
    }

    /**
     * Opens the region dialog with iv, sets its first NumberPicker to the index and presses the
     * view whose text is 确定.
     */
    private static void pickRegion(AddressActivity page, int region) {
        page.findViewById(R.id.iv).performClick();
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((NumberPicker) find(picker, v -> v instanceof NumberPicker)).setValue(region);
        find(picker, v -> v instanceof TextView && "确定".equals(((TextView) v).getText().toString())).performClick();
    }

    private static View depositPopup() throws Exception {
        // Launching the deposit screen sends a rules request; waiting for it past the mark lets
        // the screen load before the form is filled.
        int mark = server.received.size();
        PayCarActivity page = launch(PayCarActivity.class, null);
        requestAfter(mark, "buycar/car_rules");
        type(page, R.id.name, "卡萝");
        type(page, R.id.phone, "13900139003");
        page.findViewById(R.id.pay).performClick();
        // The popup returned is the pay-way popup, with the Alipay and WeChat rows and the confirm
        // button.
        return popup().getContentView();
    }

    private static PopupWindow popup() {
        // The latest popup the app showed, or null when none was shown in this test.
        return shadowOf(app()).getLatestPopupWindow();
    }

    private static void pickColour(String colour, String uid, int stock, String flag) {
        // Uses the settings file and keys the colour screen writes, so the order screen can be
        // opened directly.
        app().getSharedPreferences("settings", 0).edit().putString("color", colour).putString("color_uid", uid)
                .putInt("color_num", stock).putString("color_flag", flag).commit();
    }

    /**
     * Depth-first search: the root itself first, then each child's subtree in order; null when
     * nothing matches.
     */
    private static View find(View root, Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String newestOrder() {
        // Locks the store while reading its last order, since server threads add to it; an empty
        // order list would throw.
        synchronized (server.store) {
            JSONArray orders = server.store.getJSONArray("orders");
            return orders.getJSONObject(orders.size() - 1).getString("order_number");
        }
    }

    private static String toast() throws Exception {
        // Settles first so toasts posted through the main looper exist before reading.
        settle();
        return latestToast();
    }

    /** SCOrderActivity refuses a second pay within ten seconds; each test pays as if it came later. */
    private static void mayPayAgain() throws Exception {
        // lastClickTime is a private static long, set to 0 by reflection so the next pay click
        // counts as more than ten seconds after it.
        Field last = SCOrderActivity.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
    }
}
