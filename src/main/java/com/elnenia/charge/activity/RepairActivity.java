/*
 * Runs a fault-report screen for a scanned item that is gated by an SMS verification code. On
 * creation it reads the stored unionid and the qrcode intent extra. Tapping the code button posts
 * the phone number to the SMS endpoint and starts a 60-second countdown on that button. Tapping
 * submit checks the form, posts the repair, and on success also pushes the scan result to a second
 * endpoint, returns result "7" with code 1 and finishes. Network replies are parsed in callbacks
 * and passed to runOnUiThread before views are changed.
 */
package com.elnenia.charge.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.utils.NetUtils;
import com.elnenia.charge.utils.StringHelper;
import com.elnenia.charge.utils.ToastUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RepairActivity extends BaseActivity2 implements View.OnClickListener {

    private RadioButton rbOtherReason;
    private RadioButton rbSocketNouse;
    private RadioButton rbLightDamage;
    private EditText etRepairPhone;
    private RelativeLayout rlSubmitRepair;
    private EditText etReasonDescription;
    private RadioGroup rgRepair;
    private String verifyCode;
    private TextView tvGetCode;
    /**
     * Phone captured when the code is requested; it can differ from phoneNumber, which is read
     * again and trimmed at submit time.
     */
    private String phone;
    private TimeCount timeCount;
    private String phoneNumber;
    private String reasonDescription;
    private EditText etRepairCode;
    /**
     * Read once in onCreate and sent only by pushScanResult.
     */
    private String unionId;
    // 日志的ID
    private String qrCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair);
        // Total 60000 ms with one tick per 1000 ms, so the code button counts down in whole
        // seconds for one minute.
        timeCount = new TimeCount(60000, 1000);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        unionId = getPreferenceString("settings", "unionid");
        qrCode = getIntent().getStringExtra("qrcode");
        // Appending an empty string logs a missing extra as the text null.
        Log.i("code27", qrCode + "");
        initView();
    }

    private void initView() {
        setTitleText(R.string.text_title_repair);
        rbLightDamage = (RadioButton) findViewById(R.id.rb_light_damage);
        rbSocketNouse = (RadioButton) findViewById(R.id.rb_socket_nouse);
        rbOtherReason = (RadioButton) findViewById(R.id.rb_other_reason);
        etReasonDescription = (EditText) findViewById(R.id.et_reason_description);
        etRepairPhone = (EditText) findViewById(R.id.et_repair_phone);
        rlSubmitRepair = (RelativeLayout) findViewById(R.id.rl_submit_repair);
        rgRepair = (RadioGroup) findViewById(R.id.rg_repair);
        tvGetCode = (TextView) findViewById(R.id.tv_get_code);
        etRepairCode = (EditText) findViewById(R.id.et_repair_code);
        tvGetCode.setOnClickListener(this);
        rgRepair.setOnCheckedChangeListener(new MyRgRepairListener());
        rlSubmitRepair.setOnClickListener(this);
        // Preselecting the first reason means a reason is already checked before the user touches
        // the group.
        rbLightDamage.setChecked(true);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_get_code:
                phone = etRepairPhone.getText().toString();
                if (StringHelper.isEmpty(phone)) {
                    ToastUtil.showToast("请输入手机号码");
                } else {
                    // The request is sent and the countdown started together; the reply handler
                    // may cancel the countdown early and re-enable the button.
                    requestVerifyCode(phone);
                    timeCount.start();
                }
                break;
            case R.id.rl_submit_repair:
                reasonDescription = etReasonDescription.getText().toString().trim();
                phoneNumber = etRepairPhone.getText().toString().trim();
                // 验证码
                verifyCode = etRepairCode.getText().toString();
                // Checks run in order: description, then code, then phone, and only the first
                // failure is shown.
                if (StringHelper.isEmpty(reasonDescription)) {
                    ToastUtil.showToast("请描述具体故障");
                    return;
                }
                if (StringHelper.isEmpty(verifyCode)) {
                    ToastUtil.showToast("请输入您收到的验证码");
                    return;
                }
                // Any trimmed phone of 11 or more characters passes; digits are not checked.
                if (StringHelper.isEmpty(phoneNumber) || phoneNumber.length() < 11) {
                    ToastUtil.showToast("请输入正确的电话");
                    return;
                }
                // 提交报修
                submitRepair();
                break;
        }
    }


    /**
     * 发送短信验证码。
     */
    private void requestVerifyCode(String phone) {
        String url = "https://api.repair-service.example/index.php/index2/scan/repair_sms";
        // 创建map集合，指定提交的键值对数据
        Map<String, String> map = new ConcurrentSkipListMap<>();
        map.put("phone", phone);
        map.put("user_log_id", qrCode);
        map.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        NetUtils.getInstance().postDataAsync(url, map, new NetUtils.MyNetCall() {
            // On a network failure nothing changes: the countdown keeps running and the button
            // comes back only in onFinish.
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String json = response.body().string();
                Log.i("code27", json + "-----------------二维码------------------");
                try {
                    final JSONObject jsonObject = new JSONObject(json);
                    // Expected reply shape is {"result": ..., "data": {...}}; on success the
                    // server's data.msg is shown and the button is reset to its first label at
                    // once.
                    if (jsonObject.getString("result").equals("success")) {
                        final String msg = jsonObject.getJSONObject("data").getString("msg");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showToast(msg);
                                timeCount.cancel();
                                tvGetCode.setText("获取验证码");
                                tvGetCode.setEnabled(true);
                                tvGetCode.setClickable(true);
                            }
                        });
                    } else {
                        // Codes other than 2 and 4 leave the countdown running; a missing data or
                        // code key throws JSONException, which is only printed below.
                        final String code = jsonObject.getJSONObject("data").getString("code");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (code.equals("2")) {
                                    ToastUtil.showToast("非法手机号码");
                                    timeCount.cancel();
                                    tvGetCode.setText("重新获取");
                                    tvGetCode.setEnabled(true);
                                    tvGetCode.setClickable(true);
                                } else if (code.equals("4")) {
                                    ToastUtil.showToast("发送短信频次过高,明天再试");
                                    timeCount.cancel();
                                    tvGetCode.setText("重新获取");
                                    tvGetCode.setEnabled(true);
                                    tvGetCode.setClickable(true);
                                }
                            }
                        });

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Drives the code button's label while a request is pending; it reaches tvGetCode through the
     * enclosing activity.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            tvGetCode.setText("重新获取");
            tvGetCode.setEnabled(true);
            tvGetCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Only clickability is turned off during ticks; onFinish restores both enabled and
            // clickable.
            tvGetCode.setClickable(false);
            // Integer division truncates, so for example 45500 ms left shows 45秒.
            tvGetCode.setText(millisUntilFinished / 1000 + "秒");
        }
    }


    /**
     * 提交维修内容。
     */
    private void submitRepair() {
        // The dialog is dismissed in both the failure and success callbacks, so every reply path
        // closes it.
        showLoadingDialog("正在提交报修");
        NetUtils netUtils = NetUtils.getInstance();
        Map<String, String> map = new ConcurrentSkipListMap<>();
        map.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        map.put("textarea", reasonDescription);
        map.put("phone", phoneNumber);
        // Each checked button overwrites the same bright key, so if more than one were checked the
        // last wins, and with none checked no bright key is sent.
        if (rbLightDamage.isChecked()) {
            map.put("bright", "指示灯不亮");
        }
        if (rbSocketNouse.isChecked()) {
            map.put("bright", "插排指示灯正常插排没电");
        }
        if (rbOtherReason.isChecked()) {
            map.put("bright", "其他原因");
        }
        // verifyCode and qrCode go into the same null-rejecting map, so both must be non-null.
        map.put("identifying_code", verifyCode);
        map.put("user_log_id", qrCode);
        netUtils.postDataAsync("https://api.repair-service.example/index.php/index2/scan/repair/", map, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                final String json = response.body().string();
                Log.i("code27", json + "-----------------------保修结果 -----------------------");
                try {
                    final JSONObject jsonObject = new JSONObject(json);
                    // Success is judged only by result equal to "success".
                    if (jsonObject.getString("result").equals("success")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showToast("报修成功");
                                // 给联合登录发送维修
                                pushScanResult();
                                // The caller's onActivityResult receives result code 1 with extra
                                // result set to "7".
                                Intent intent = new Intent();
                                intent.putExtra("result", "7");
                                setResult(1, intent);
                                finish();
                            }
                        });
                    } else {
                        // Failure text comes from the top-level msg key, unlike the SMS reply,
                        // which nests msg under data.
                        final String msg = jsonObject.getString("msg");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showToast(msg);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Sends unionId, the qrcode and the chosen reason to a separate endpoint; both callbacks are
     * empty, so its outcome never reaches the screen or the activity result.
     */
    private void pushScanResult() {
        // 联合登录中推送扫码结果给联合登录
        NetUtils netUtils = NetUtils.getInstance();
        Map<String, String> map = new ConcurrentSkipListMap<>();
        // A null unionId from preferences would make this put throw NullPointerException.
        map.put("unionId", unionId);
        map.put("scan", qrCode);
        if (rbLightDamage.isChecked()) {
            map.put("bright", "指示灯不亮");
        }
        if (rbSocketNouse.isChecked()) {
            map.put("bright", "插排指示灯正常插排没电");
        }
        if (rbOtherReason.isChecked()) {
            map.put("bright", "其他原因");
        }
        netUtils.postDataAsync("https://t.repair-service.example/index.php/home/login/tuisong/", map, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {

            }
        });
    }

    /**
     * Closes without calling setResult, so a caller waiting for a result gets RESULT_CANCELED,
     * then applies the finish_left slide animations.
     */
    public void finishAc(View view) {
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }


    /**
     * Does nothing on selection; the chosen reason is read from each button's checked state when
     * the form is submitted.
     */
    class MyRgRepairListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        }
    }
}
