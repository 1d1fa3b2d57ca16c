/*
 * Robolectric tests of the two repair forms: one opened for result from a running charge, one
 * opened from Me with a port verified as it is typed. Each sends an SMS code request and then
 * scan/repair, and the success path of both ends in repairedResult's checks. The message tests tap
 * submit with fields filled one by one, showing the order in which the forms check their input and
 * that no repair is sent until every check passes.
 */
package com.elnenia.charge;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.elnenia.charge.activity.Repair2Activity;
import com.elnenia.charge.activity.RepairActivity;
import com.elnenia.charge.activity.StartChargeActivity;
import com.elnenia.charge.server.ChargeServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reporting a faulty port: during a charge (RepairActivity) and from Me (Repair2Activity). */
@RunWith(RobolectricTestRunner.class)
public class RepairTest extends AppTestBase {

    @Before
    public void noRequestsYet() {
        // Each test starts with no recorded requests, so server.last and waitForRequest see only
        // its own.
        server.received.clear();
    }

    /** Taps the control and returns the message shown. */
    static String tap(Activity activity, int id) throws Exception {
        // settle lets the click's toast show before it is read.
        activity.findViewById(id).performClick();
        settle();
        return latestToast();
    }

    /** The form closes with result 1 carrying "7", as both repair forms answer a success. */
    static Intent repairedResult(Activity form) throws Exception {
        assertEquals("报修成功", latestToast());
        assertEquals(1, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
        assertEquals("7", shadowOf(form).getResultIntent().getStringExtra("result"));
        return shadowOf(form).getResultIntent();
    }

    @Test
    public void aRepairDuringAChargeClosesTheChargeScreen() throws Exception {
        // ChargeTest's helper signs Alice in and starts a charge on port 10010005; its qrcode
        // extra is then the log id the repair form sends.
        StartChargeActivity charge = ChargeTest.startCharge("u1001", "unionid-alice", "10010005");
        String logId = charge.getIntent().getStringExtra("qrcode");
        charge.findViewById(R.id.ll_equipment_repair).performClick();
        // The form is started for result, which is how the charge screen later receives its
        // answer.
        ShadowActivity.IntentForResult opened = shadowOf(charge).getNextStartedActivityForResult();
        assertEquals(logId, opened.intent.getStringExtra("qrcode"));
        RepairActivity repair = launch(RepairActivity.class, opened.intent);

        type(repair, R.id.et_repair_phone, "13800138001");
        repair.findViewById(R.id.tv_get_code).performClick();
        ChargeServer.Request sms = waitForRequest("scan/repair_sms");
        assertEquals("13800138001|" + logId, sms.get("phone") + "|" + sms.get("user_log_id"));
        assertEquals("验证码已发送至13800138001", latestToast());
        type(repair, R.id.et_reason_description, "插上没有电");
        type(repair, R.id.et_repair_code, "8001");
        repair.findViewById(R.id.rl_submit_repair).performClick();
        ChargeServer.Request sent = waitForRequest("scan/repair");
        // No reason was tapped, so the preselected one, 指示灯不亮, is sent.
        assertEquals("指示灯不亮|插上没有电|8001|" + logId, sent.get("bright") + "|" + sent.get("textarea") + "|"
                + sent.get("identifying_code") + "|" + sent.get("user_log_id"));
        // A successful report also sends a push request carrying the same reason.
        ChargeServer.Request push = waitForRequest("login/tuisong");
        assertEquals("unionid-alice|" + logId + "|指示灯不亮", push.get("unionId") + "|" + push.get("scan") + "|" + push.get("bright"));

        // Handing the form's result back closes the charge screen.
        shadowOf(charge).receiveResult(opened.intent, 1, repairedResult(repair));
        assertTrue(charge.isFinishing());
    }

    @Test
    public void theRepairFormsMessages() throws Exception {
        signIn("u1001", "unionid-alice");
        RepairActivity repair = launch(RepairActivity.class, new Intent(app(), RepairActivity.class).putExtra("qrcode", "L1005"));
        // Each tap shows the first check that fails: a phone is needed before a code request, then
        // submit checks description, code and phone format, and a 7-digit phone is refused.
        assertEquals("请输入手机号码", tap(repair, R.id.tv_get_code));
        assertEquals("请描述具体故障", tap(repair, R.id.rl_submit_repair));
        type(repair, R.id.et_reason_description, "插座冒烟");
        assertEquals("请输入您收到的验证码", tap(repair, R.id.rl_submit_repair));
        type(repair, R.id.et_repair_code, "0000");
        type(repair, R.id.et_repair_phone, "1380013");
        assertEquals("请输入正确的电话", tap(repair, R.id.rl_submit_repair));
        // None of the refused taps sent scan/repair.
        assertNull(server.last("scan/repair"));
        type(repair, R.id.et_repair_phone, "13800138001");
        repair.findViewById(R.id.rb_other_reason).performClick();
        repair.findViewById(R.id.rl_submit_repair).performClick();
        assertEquals("其他原因", waitForRequest("scan/repair").get("bright"));
        // The server refuses code 0000, and the form stays open.
        assertEquals("验证码错误", latestToast());
        assertFalse(repair.isFinishing());
    }

    @Test
    public void aRepairWithoutAChargeFromMe() throws Exception {
        // A GPS fix at 30.25, 120.5 is simulated so the form sends it as lat and lng.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.25);
        here.setLongitude(120.5);
        here.setTime(System.currentTimeMillis());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(here);
        signIn("u1001", "unionid-alice");
        MainActivity main = launch(MainActivity.class, null);
        main.findViewById(R.id.ll_main_me).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.rl_about_me).performClick();
        Repair2Activity repair = launch(Repair2Activity.class, nextStarted());

        EditText port = repair.findViewById(R.id.editText2);
        // Typed one character at a time, so the field changes as it would for a user; the verify
        // request carries all eight digits.
        for (char digit : "10010002".toCharArray()) {
            port.append(String.valueOf(digit));
        }
        assertEquals("10010002", waitForRequest("scan/verify_port").get("equipment"));
        assertEquals("端口号正确！", latestToast());
        type(repair, R.id.et_repair_phone, "13800138001");
        repair.findViewById(R.id.tv_get_code).performClick();
        assertEquals("13800138001", waitForRequest("scan/repair_sms").get("phone"));
        type(repair, R.id.editText3, "阳光花园");
        type(repair, R.id.et_reason_description, "指示灯一直闪");
        type(repair, R.id.et_repair_code, "8001");
        repair.findViewById(R.id.rl_submit_repair).performClick();
        ChargeServer.Request sent = waitForRequest("scan/repair");
        assertEquals("10010002|阳光花园|指示灯一直闪|8001|13800138001|30.25|120.5", sent.get("equipment") + "|" + sent.get("community")
                + "|" + sent.get("text") + "|" + sent.get("identifying_code") + "|" + sent.get("phone") + "|" + sent.get("lat")
                + "|" + sent.get("lng"));
        repairedResult(repair);
    }

    @Test
    public void theNoChargeFormsMessages() throws Exception {
        Repair2Activity repair = launch(Repair2Activity.class, null);
        assertEquals("请输入正确端口号", tap(repair, R.id.rl_submit_repair));
        // An unknown port is reported, and submit is still refused.
        type(repair, R.id.editText2, "10019999");
        waitForRequest("scan/verify_port");
        assertEquals("端口不存在！", latestToast());
        assertEquals("请输入正确端口号", tap(repair, R.id.rl_submit_repair));
        // Cleared so the next wait matches the check for 10010003.
        server.received.clear();
        type(repair, R.id.editText2, "10010003");
        waitForRequest("scan/verify_port");
        String[][] fields = {{"", "请输入正确社区名称"}, {"阳光花园", "请描述具体故障"}, {"不通电", "请输入您收到的验证码"},
                {"8001", "请输入正确的电话"}};
        int[] ids = {R.id.editText3, R.id.et_reason_description, R.id.et_repair_code};
        // Each round fills the field the previous message asked for, then taps submit: round 0
        // gets 请输入正确社区名称, round 1 types 阳光花园 into editText3 and gets 请描述具体故障, round 2 fills the
        // description, and round 3 enters code 8001, leaving only the phone.
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                type(repair, ids[i - 1], fields[i][0]);
            }
            assertEquals(fields[i][1], tap(repair, R.id.rl_submit_repair));
        }
        // The code button also needs a phone.
        assertEquals("请输入手机号码", tap(repair, R.id.tv_get_code));
        assertNull(server.last("scan/repair"));
    }
}
