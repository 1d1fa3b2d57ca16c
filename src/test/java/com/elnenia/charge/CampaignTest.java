/*
 * Robolectric tests of the e-bike campaign screens against ChargeServer: a dialog on the main
 * screen opens the landing page, whose pay button leads to the rules page or to the progress page
 * depending on whether the signed-in user has joined; sharing, the map, back-key handling and the
 * bike cart's pay requests are covered too. Each next screen is launched from the intent the
 * previous one started, and checks use request keys, view texts and visibility. opened() pops the
 * next started activity's class name and is also used by CarOrderTest.
 */
package com.elnenia.charge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.elnenia.charge.activity.AcivityProgressActivity;
import com.elnenia.charge.activity.AddressActivity;
import com.elnenia.charge.activity.ActivitySharingActivity;
import com.elnenia.charge.activity.BicyclePayActivity;
import com.elnenia.charge.activity.BicycleWebActivity;
import com.elnenia.charge.activity.BuyCarActivity;
import com.elnenia.charge.activity.BuyMainActivity;
import com.elnenia.charge.activity.MapActivity;
import com.elnenia.charge.activity.PayCarActivity;
import com.elnenia.charge.activity.SCOrderActivity;
import com.elnenia.charge.activity.SC_mainActivity;
import com.elnenia.charge.server.ChargeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The e-bike campaign: landing, rules and map, sharing, purchase progress. */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest extends AppTestBase {

    @Test
    public void carDialogOpensLandingWhosePayOpensRulesBeforeJoining() throws Exception {
        signIn("u1003", "unionid-carol");
        launch(MainActivity.class, null);
        waitForRequest("login/bindphonestatus");
        // The latest dialog once the main screen has loaded is taken as the car dialog.
        Dialog carDialog = ShadowDialog.getLatestDialog();
        carDialog.findViewById(R.id.car_iv).performClick();
        Intent next = nextStarted();
        assertEquals(BuyMainActivity.class.getName(), next.getComponent().getClassName());

        // The mark skips the bind-status request the main screen already sent, so the landing
        // page's own request is awaited.
        int mark = server.received.size();
        BuyMainActivity page = launch(BuyMainActivity.class, next);
        requestAfter(mark, "login/bindphonestatus");
        ScrollView scroll = page.findViewById(R.id.scroll);
        View top = page.findViewById(R.id.top);
        // Scrolling to 100 and releasing the touch shows the back-to-top view after 50 ms of
        // looper time; clicking it hides it again.
        scroll.scrollTo(0, 100);
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, top.getVisibility());
        top.performClick();
        assertEquals(View.GONE, top.getVisibility());

        page.findViewById(R.id.share).performClick();
        assertEquals(ActivitySharingActivity.class.getName(), opened());
        page.findViewById(R.id.pay).performClick();
        assertEquals(BuyCarActivity.class.getName(), opened());
        // For a user who has not joined, the landing page stays open under the rules page, unlike
        // the joined case below where it finishes.
        assertFalse(page.isFinishing());
    }

    @Test
    public void landingPayOpensProgressOnceJoined() throws Exception {
        signIn("u1001", "unionid-alice");
        BuyMainActivity page = launch(BuyMainActivity.class, null);
        assertEquals("u1001", waitForRequest("login/bindphonestatus").get("userid_locked"));
        page.findViewById(R.id.pay).performClick();
        assertEquals(AcivityProgressActivity.class.getName(), opened());
        assertTrue(page.isFinishing());
    }

    /** A key other than back (volume) leaves each campaign screen open; back closes it. */
    @Test
    public void campaignScreensCloseOnBackOnly() throws Exception {
        signIn("u1003", "unionid-carol");
        // All nine screens run in one loop; each screen's simple name labels any failing
        // assertion.
        for (Class<? extends Activity> screen : Arrays.asList(BuyMainActivity.class, BuyCarActivity.class, MapActivity.class,
                PayCarActivity.class, ActivitySharingActivity.class, AcivityProgressActivity.class, SC_mainActivity.class,
                SCOrderActivity.class, AddressActivity.class)) {
            Activity page = launch(screen, null);
            page.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            assertFalse(screen.getSimpleName(), page.isFinishing());
            page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(screen.getSimpleName(), page.isFinishing());
        }
        // Settling at the end drains whatever the launched screens posted.
        settle();
    }

    @Test
    public void rulesPageListsRulesAndOpensMapAndDeposit() throws Exception {
        final BuyCarActivity page = launch(BuyCarActivity.class, null);
        waitForRequest("buycar/car_rules");
        // Each rule is followed by three line breaks; only the first two rules are checked.
        waitFor(() -> text(page, R.id.rule).startsWith("活动期间支付99元定金即可参与购车\n\n\n定金可抵扣500元车款\n\n\n"));
        page.findViewById(R.id.map).performClick();
        MapActivity map = launch(MapActivity.class, nextStarted());
        // The map screen loads a page bundled in the app's assets into its WebView.
        assertEquals("file:///android_asset/map.html", shadowOf((WebView) map.findViewById(R.id.map)).getLastLoadedUrl());
        page.findViewById(R.id.next).performClick();
        assertEquals(PayCarActivity.class.getName(), opened());
        assertTrue(page.isFinishing());
    }

    @Test
    public void sharingShowsTitleRulesAndQrAndSendsThePoster() throws Exception {
        signIn("u1001", "unionid-alice");
        final ActivitySharingActivity page = launch(ActivitySharingActivity.class, null);
        assertEquals("u1001", waitForRequest("buycar/share_car_code").get("userid_locked"));
        waitFor(() -> text(page, R.id.text).equals("邀请好友一起购车"));
        assertEquals("好友扫码支付定金即可参与\n每邀请一位好友得5元充电代金券\n", text(page, R.id.rule));
        // The share image for this user must have been requested twice before sending is tried.
        waitFor(() -> server.received.stream().filter(r -> r.key.equals("img/share-car-u1001.png")).count() == 2);
        // The log is cleared so weChatRefused sees only what the send click logs.
        ShadowLog.clear();
        page.findViewById(R.id.send).performClick();
        // weChatRefused is true for this joined user and false in the next test, where the
        // server's message was shown instead.
        assertTrue(InviteTest.weChatRefused());
        page.findViewById(R.id.iv3).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void sharingBeforeJoiningShowsTheAnswersMessage() throws Exception {
        signIn("u1003", "unionid-carol");
        ActivitySharingActivity page = launch(ActivitySharingActivity.class, null);
        waitForRequest("buycar/share_car_code");
        waitFor(() -> "参与购车活动后才能分享".equals(latestToast()));
        ShadowLog.clear();
        page.findViewById(R.id.send).performClick();
        assertFalse(InviteTest.weChatRefused());
    }

    @Test
    public void progressDrawsThreeStepsAndLeadsToSharingOrBack() throws Exception {
        signIn("u1001", "unionid-alice");
        final AcivityProgressActivity page = launch(AcivityProgressActivity.class, null);
        assertEquals("u1001", waitForRequest("buycar/buy_process").get("userid_locked"));
        waitFor(() -> text(page, R.id.text).equals("车辆已发货，请留意物流"));
        assertEquals("已支付定金（¥99.00）", text(page, R.id.send));
        assertEquals("2024-06-01 10:00:30", text(page, R.id.time1));
        assertEquals("已下单：珍珠白（¥2899.00）", text(page, R.id.info2));
        assertEquals("车辆已发货（顺丰 SF1234567890）", text(page, R.id.info3));
        // Three steps are filled: the shipping row rl3 shows, while the fourth step and the second
        // next button stay hidden.
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl3).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.rl4).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.next2).getVisibility());
        page.findViewById(R.id.text).performClick();
        page.findViewById(R.id.next).performClick();
        assertEquals(ActivitySharingActivity.class.getName(), opened());
        page.findViewById(R.id.iv3).performClick();
        assertEquals(BuyMainActivity.class.getName(), opened());
        assertTrue(page.isFinishing());
    }

    @Test
    public void bikePageOpensTheCartWhichPaysTheLoadedTotalByPlanOrWeChat() throws Exception {
        signIn("u1003", "unionid-carol");
        BicycleWebActivity web = launch(BicycleWebActivity.class, null);
        ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.wv_bicycle_advertising));
        // The page loads the campaign's remote order page and exposes a JavaScript interface named
        // APP.
        assertEquals("https://t.service.example/index.php/Home/weixin/post_car.html?type=adr", page.getLastLoadedUrl());
        assertEquals("购车详情", text(web, R.id.title));
        Object app = page.getJavascriptInterface("APP");
        // toggle is found by reflection and made accessible, then invoked as the page's script
        // would, which starts the cart.
        Method toggle = app.getClass().getDeclaredMethod("toggle");
        toggle.setAccessible(true);
        toggle.invoke(app);
        BicyclePayActivity cart = launch(BicyclePayActivity.class, nextStarted());
        assertEquals("unionid-carol", waitForRequest("login/huabei").get("unionId"));
        // The cart must report ready once the instalment answer for this user has arrived.
        assertTrue(cart.isReady());
        String[] messages = {"请输入收货人姓名", "请输入收货人电话", "请输入收货地址"};
        int[] fields = {R.id.et_bicycle_consignee, R.id.et_bicycle_phone, R.id.et_bicycle_address};
        // Each pay click names the first empty field; filling it with x moves the check on to the
        // next one.
        for (int i = 0; i < fields.length; i++) {
            cart.findViewById(R.id.rl_bicycle_pay).performClick();
            settle();
            assertEquals(messages[i], latestToast());
            type(cart, fields[i], "x");
        }
        cart.findViewById(R.id.rl1).performClick();
        cart.findViewById(R.id.rl3).performClick();
        // rl3 opens the plan list, which holds three plans.
        ListView plans = cart.findViewById(R.id.lv_fq);
        assertEquals(View.VISIBLE, plans.getVisibility());
        assertEquals(3, plans.getAdapter().getCount());
        View row = plans.getAdapter().getView(1, null, plans);
        // Row 1 is the six-period plan: 2999 / 6 = 499.83 per period, with a fee of 22.49 each
        // period.
        assertEquals("¥499.83×6期 手续费¥22.49/每期", text(row, R.id.tv_fq_moneys) + " " + text(row, R.id.tv_sxf));
        // Picking row 1 makes the order carry hb 1@6, and the total goes out in hundredths as
        // 299900.
        plans.performItemClick(row, 1, 1);
        int mark = server.received.size();
        cart.findViewById(R.id.rl_bicycle_pay).performClick();
        ChargeServer.Request order = requestAfter(mark, "AlipayAPI/index.php");
        assertEquals("1@6 299900 1@天天电动车 T1", order.get("hb") + " " + order.get("money") + " " + order.get("desc"));

        // rl1 switches to WeChat; the same 299900 total goes to the WeChat pay endpoint.
        cart.findViewById(R.id.rl1).performClick();
        mark = server.received.size();
        cart.findViewById(R.id.rl_bicycle_pay).performClick();
        assertEquals("299900", requestAfter(mark, "WxpayAPI/getWXpay.php").get("money"));
    }

    /**
     * Pops the next started activity, so two calls read two successive starts; with nothing
     * started it throws NullPointerException.
     */
    static String opened() {
        return nextStarted().getComponent().getClassName();
    }
}
