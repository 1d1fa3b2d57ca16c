/*
 * Registers a phone number. The code button asks the backend to text a verification code and
 * starts a 180-second countdown that disables the button. The confirm button sends the phone, the
 * code and the stored user id to be bound. A failed or refused code request stops the countdown
 * early and re-enables the button. On a successful bind the returned user id replaces the stored
 * one, isFirst is set, and the page hands over to MainActivity and closes.
 */
package com.elnenia.charge.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elnenia.charge.MainActivity;
import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.utils.NetUtils;
import com.elnenia.charge.utils.StringHelper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号注册：获取短信验证码，用手机号和验证码向后台绑定，得到用户编号后进入首页
 */
public class RegisterActivity extends BaseActivity2 {

    private EditText phoneText, authCodeText;
    private TextView getAuthCodeText;
    /**
     * One timer serves the page's whole lifetime, and it drives the text and enabled state of
     * getAuthCodeText.
     */
    private TimeCount countTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_account);
        // 获取验证码按钮180s倒计时
        countTimer = new TimeCount(180000, 1000);
        initViews();
    }

    private void initViews() {
        setTitleText("注册");
        phoneText = (EditText) findViewById(R.id.et_register_phone);
        authCodeText = (EditText) findViewById(R.id.et_register_authcode);
        getAuthCodeText = (TextView) findViewById(R.id.tv_register_authcode);
        getAuthCodeText.setOnClickListener(this);
        findViewById(R.id.tv_register_confirm).setOnClickListener(this);
    }

    public void finishAc(View view) {
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Read and trimmed for both buttons, so a number made only of spaces counts as empty.
        String phone = phoneText.getText().toString().trim();
        switch (v.getId()) {
            case R.id.tv_register_authcode:
                if (StringHelper.isEmpty(phone)) {
                    showShortToast("请输入手机号码");
                } else {
                    requestAuthCode(phone);
                    // The countdown starts as soon as the request is sent, not when the server
                    // answers; the callbacks undo it if the request fails or is refused.
                    countTimer.start();
                }
                break;
            case R.id.tv_register_confirm:
                String authCode = authCodeText.getText().toString().trim();
                if (StringHelper.isEmpty(phone)) {
                    showShortToast("请输入手机号码");
                } else if (StringHelper.isEmpty(authCode)) {
                    showShortToast("请输入验证码");
                } else {
                    register(phone, authCode);
                }
                break;
        }
    }

    /**
     * 发送短信验证码
     */
    private void requestAuthCode(String phone) {
        Map<String, String> params = new ConcurrentSkipListMap<String, String>();
        params.put("phone", phone);
        NetUtils.getInstance().postDataAsync("https://api.service.example/index.php/index2/login/smsbindphone", params, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {
                // showShortToast switches to the UI thread by itself, but the timer touches the
                // button, so its reset is posted explicitly.
                showShortToast("获取验证码失败,请重新尝试...");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // cancel() stops the ticks without calling onFinish, so onFinish is called
                        // by hand to restore the button's text and enable it.
                        countTimer.cancel();
                        countTimer.onFinish();
                    }
                });
            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject object = new JSONObject(json);
                    // The server's message is shown whether or not the code was sent; a missing
                    // data or msg field throws before the result check, and the countdown keeps
                    // running.
                    showShortToast(object.getJSONObject("data").getString("msg"));
                    if (!"success".equals(object.getString("result"))) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                countTimer.cancel();
                                countTimer.onFinish();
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
     * 用手机号和验证码注册：成功时保存用户编号，进入首页
     */
    private void register(String phone, String authCode) {
        showLoadingDialog("正在注册");
        Map<String, String> params = new ConcurrentSkipListMap<String, String>();
        // The user id already stored on this device is sent along with the phone and code.
        params.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        params.put("phone", phone);
        params.put("code", authCode);
        NetUtils.getInstance().postDataAsync("https://api.service.example/index.php/index2/login/bindphone", params, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
                showShortToast("注册失败,请重试");
            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                String json = response.body().string();
                try {
                    JSONObject object = new JSONObject(json);
                    if ("success".equals(object.getString("result"))) {
                        // commit() writes synchronously, so the new id is stored before
                        // MainActivity opens.
                        savePreferenceString("settings", "userid_locked", object.getString("userid"));
                        savePreferenceInt("settings", "isFirst", 1);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Opened first and then finished, so going back from the home page
                                // does not return here.
                                openActivity(MainActivity.class);
                                finish();
                            }
                        });
                    } else {
                        // On a refusal the backend's message is shown, and the user can try again
                        // with the same inputs.
                        showShortToast(object.getJSONObject("data").getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取验证码按钮的倒计时
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Disabled on every tick, so the button can't be pressed while the countdown runs.
            getAuthCodeText.setEnabled(false);
            // Shows whole seconds left, truncated: 59400 ms becomes 59秒.
            getAuthCodeText.setText(millisUntilFinished / 1000 + "秒");
        }

        @Override
        public void onFinish() {
            getAuthCodeText.setText("重新获取");
            getAuthCodeText.setEnabled(true);
        }
    }
}
