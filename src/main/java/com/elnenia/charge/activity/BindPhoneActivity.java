/*
 * Binds a phone number to the stored account in two steps. First, "get code" checks the phone,
 * requests an SMS code and starts a 180-second countdown that locks the button. If the server
 * refuses, or the request fails, the countdown is cancelled and the button offers "重新获取" again.
 * Then "confirm" checks the phone and code and posts them with the stored userid_locked. On
 * success it saves the returned user id under that key and shows a dialog. Server messages are
 * shown from the response's data.msg.
 */
package com.elnenia.charge.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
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

public class BindPhoneActivity extends BaseActivity2 implements View.OnClickListener {

	private EditText etPhone, etAuthCode;
	private TextView btnGetAuthCode;
	private RelativeLayout btnBind;
	private String unionId, phone, authCode, authPhone;
	/**
	 * One timer is shared by both flows: onClick starts it, and the failure branches of
	 * requestAuthCode cancel it.
	 */
	private TimeCount countTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bindphone);
		// 构造CountDownTimer对象，180s倒计时
		countTimer = new TimeCount(180000, 1000);
		unionId = getPreferenceString("settings", "unionid");
		initViews();
	}

	private void initViews() {
		etPhone = (EditText) findViewById(R.id.et_user_phone);
		etAuthCode = (EditText) findViewById(R.id.et_user_authcode);
		btnGetAuthCode = (TextView) findViewById(R.id.tv_get_authcode);
		btnBind = (RelativeLayout) findViewById(R.id.rl_confirm_bind);

		setTitleText(R.string.text_title_binding);
		btnBind.setOnClickListener(this);
		btnGetAuthCode.setOnClickListener(this);
	}

	public void finishAc(View view) {
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.rl_confirm_bind://点击【确认绑定】时，仅请求绑定接口
			phone = etPhone.getText().toString().trim();
			authCode = etAuthCode.getText().toString().trim();
			if (StringHelper.isEmpty(phone)) {
				ToastUtil.showToast("请输入手机号码");
				return;
			} else if (StringHelper.isEmpty(authCode)) {
				ToastUtil.showToast("请输入验证码");
				return;
			} else {
				bindPhone(phone, authCode);
			}
			break;
		case R.id.tv_get_authcode://点击【获取验证码】时，仅请求验证码接口
			// Stored apart from phone, so the number used for the code can differ from the one
			// entered when confirming.
			authPhone = etPhone.getText().toString().trim();
			if (StringHelper.isEmpty(authPhone)) {
				ToastUtil.showToast("请输入手机号码");
				return;
			} else {
				requestAuthCode(authPhone);
				// Starts right after the request is sent, not after the reply, so the button is
				// locked from the first tap until the timer ends or is cancelled.
				countTimer.start();
			}
			break;
			
		}
	}

	private void bindPhone(String phone, String authCode) {
		Map<String, String> params = new ConcurrentSkipListMap<String, String>();
		// Sends the locally saved user id; the reply's userid replaces it on success.
		params.put("userid_locked", getPreferenceString("settings", "userid_locked"));
		params.put("phone", phone);
		params.put("code", authCode);
		NetUtils net = NetUtils.getInstance();
		net.postDataAsync("https://api.service.example/index.php/index2/login/bindphone", params, new NetUtils.MyNetCall() {

			@Override
			public void onSuccess(Call call, Response response) throws IOException {
				String json = response.body().string();
				try {
					JSONObject object = new JSONObject(json);
					String result = object.getString("result");
					if (result.equals("success")) {// 绑定成功
						// Saved on the network thread before the dialog, so the new id is stored
						// even if the screen closes first.
						BindPhoneActivity.this.savePreferenceString("settings", "userid_locked", object.getString("userid"));
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								BindPhoneActivity.this.showSuccessDialog("电话绑定成功");
							}
						});
					} else {					
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								try {
									// Errors in the expected data.msg field are only printed, so
									// the user may see no message.
									ToastUtil.showToast(object.getJSONObject("data").getString("msg"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.showToast("绑定电话失败,请重试");
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				ToastUtil.showToast("绑定电话失败,请重试");
			}
		});
	}

	private void requestAuthCode(String authPhone) {
		Map<String, String> params = new ConcurrentSkipListMap<String, String>();
		params.put("phone", authPhone);
		NetUtils net = NetUtils.getInstance();
		net.postDataAsync("https://api.service.example/index.php/index2/login/smsbindphone", params, new NetUtils.MyNetCall() {

			@Override
			public void onSuccess(Call call, Response response) throws IOException {
				String json = response.body().string();
				try {
					JSONObject object = new JSONObject(json);
					String result = object.getString("result");
					if (result.equals("success")) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// On success the button stays locked; the running countdown
								// re-enables it when it finishes.
								btnGetAuthCode.setEnabled(false);
								btnGetAuthCode.setClickable(false);
								try {
									ToastUtil.showToast(object.getJSONObject("data").getString("msg"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Cancelling stops the ticks, so onFinish does not run, and the
								// button is restored by hand here and in onFailure.
								countTimer.cancel();
								btnGetAuthCode.setText("重新获取");
								btnGetAuthCode.setEnabled(true);
								btnGetAuthCode.setClickable(true);
								try {
									ToastUtil.showToast(object.getJSONObject("data").getString("msg"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						countTimer.cancel();
						ToastUtil.showToast("获取二维码失败,请重新尝试...");
						btnGetAuthCode.setText("重新获取");
						btnGetAuthCode.setEnabled(true);
						btnGetAuthCode.setClickable(true);
					}
				});	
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
			btnGetAuthCode.setClickable(false);
			btnGetAuthCode.setEnabled(false);
			// Integer division drops the fraction; for example, 59400 ms left shows "59秒".
			btnGetAuthCode.setText(millisUntilFinished / 1000 + "秒");
		}

		@Override
		public void onFinish() {// 计时完毕
			// Runs only when the full 180 seconds pass without cancel and makes the button usable
			// again.
			btnGetAuthCode.setText("重新获取");
			btnGetAuthCode.setEnabled(true);
			btnGetAuthCode.setClickable(true);
		}
	}
}
