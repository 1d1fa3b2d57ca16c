package com.elnenia.charge;

import android.view.View;
import android.widget.PopupWindow;

import com.elnenia.charge.activity.SelectDurationActivity;
import com.elnenia.charge.activity.StartChargeActivity;
import com.elnenia.charge.server.ChargeServer;
import com.elnenia.charge.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import static com.elnenia.charge.SelectDurationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Watching a charge: StartChargeActivity's countdown and its join-the-members offer. */
@RunWith(RobolectricTestRunner.class)
public class ChargeTest extends AppTestBase {

    /** Starts a charge of the first hour option at the port as the user does, and opens the charge screen. */
    static StartChargeActivity startCharge(String userid, String unionid, String port) throws Exception {
        SelectDurationActivity select = SelectDurationTest.open(userid, unionid, port);
        SelectDurationTest.tapHour(select, 0);
        SelectDurationTest.confirm(select);
        StartChargeActivity charge = launch(StartChargeActivity.class, SelectDurationTest.waitForStart());
        ChargeServer.Request status = waitForRequest("login/user_status_info");
        // Both fields are joined so a single assertion shows both on failure.
        assertEquals(unionid + "|" + port, status.get("unionId") + "|" + status.get("scan"));
        return charge;
    }

    static int secondsShown(StartChargeActivity charge) {
        // For example, 00:59:58 shows as 59 × 60 + 58 = 3598.
        return Integer.parseInt(text(charge, R.id.tv_novip_hour)) * 3600 + Integer.parseInt(text(charge, R.id.tv_novip_minutes)) * 60
                + Integer.parseInt(text(charge, R.id.tv_novip_seconds));
    }

    /** alice (a member, community 1001 bills by time) charges one hour; the screen counts it down to the end. */
    @Test
    public void theChargeCountsDownToDone() throws Exception {
        StartChargeActivity charge = startCharge("u1001", "unionid-alice", "10010001");
        // alice is a member, so the join offer stays hidden.
        assertEquals(View.INVISIBLE, charge.findViewById(R.id.rl_join_member1).getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int left = secondsShown(charge);
        // Below 3600 shows the countdown has started; above 3500 shows it started from the
        // one-hour option.
        assertTrue(String.valueOf(left), left > 3500 && left < 3600);
        // a tick is a posted second, a little longer than one on the clock: idle until 30 s are shown
        while (secondsShown(charge) > 30) {
            // Each pass idles for the seconds left above 30; the loop repeats because ticks fall
            // behind the clock.
            ShadowLooper.idleMainLooper(secondsShown(charge) - 30, TimeUnit.SECONDS);
        }
        assertEquals("00:00:30", text(charge, R.id.tv_novip_hour) + ":" + text(charge, R.id.tv_novip_minutes) + ":"
                + text(charge, R.id.tv_novip_seconds));
        assertFalse(charge.isFinishing());
        assertNull(latestToast());
        // 40 seconds covers the 30 still shown, plus the lag of the slower ticks.
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        assertEquals(0, secondsShown(charge));
        assertEquals("充电完成", latestToast());
        assertTrue(charge.isFinishing());
    }

    /** carol (not a member, community 1002 bills by power) is offered the membership: 8 yuan by WeChat or Alipay. */
    @Test
    public void theJoinOfferPaysByWechatOrAlipay() throws Exception {
        StartChargeActivity charge = startCharge("u1003", "unionid-carol", "10020002");
        charge.findViewById(R.id.rl_join_member1).performClick();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        View pay = popup.getContentView();
        assertTrue(popup.isShowing());
        assertEquals("(¥8.0)", text(pay, R.id.tv_member_money));
        // a cancelled month-card payment left payType at its own
        WXPayEntryActivity.payType = "2";

        pay.findViewById(R.id.rl_wechat_pay).performClick();
        pay.findViewById(R.id.tv_confirme_pay).performClick();
        ChargeServer.Request order = waitForRequest("WxpayAPI/getWXpay.php");
        // The 8 yuan goes as 800 in "money".
        assertEquals("unionid-carol|800|2@会员充值", order.get("unionId") + "|" + order.get("money") + "|" + order.get("desc"));
        // WeChat is not installed here: the SDK takes the PayReq and refuses it
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").toString().contains("sendReq failed");
            }
        });
        // The join flow sets payType to "1" even though the SDK refused the request.
        assertEquals("1", WXPayEntryActivity.payType);

        pay.findViewById(R.id.rl_ali_pay).performClick();
        pay.findViewById(R.id.tv_confirme_pay).performClick();
        assertEquals("800", waitForRequest("AlipayAPI/index.php").get("money"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "支付失败".equals(latestToast());
            }
        });
        // After the failed Alipay payment, no check request is sent.
        assertNull(server.last("login/checkalipay"));
    }
}
