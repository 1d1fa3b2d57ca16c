/*
 * Runs the WeChat sign-in and share callback flow: onCreate hands the launching intent to the
 * WeChat SDK, which calls onResp with the result. A successful auth response has its code
 * exchanged for an access token and openid by requestAccessToken, which then calls fetchUserInfo
 * to load the profile. The profile is stored in fields and preferences, and a message to
 * loginHandler moves control to the main thread. There loginWithServer posts the raw profile JSON
 * to the backend and, on success, stores the returned identification and opens MainActivity.
 */
package com.elnenia.charge.wxapi;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.elnenia.charge.MainActivity;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.utils.NetUtils;
import com.elnenia.charge.utils.ToastUtil;

import java.io.IOException;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity2 implements
		IWXAPIEventHandler {

	private static final int RESP_TYPE_AUTH = 1;
	private static final int RESP_TYPE_SHARE = 2;

	private String openId, unionId, headImgUrl, userInfoJson, nickname, sex,
			language, city, province, country, privilege;
	private JSONArray jsonArray;

	/**
	 * This Handler is created while the activity is being constructed, so it is bound to the main
	 * thread. Message 1000 from the fetchUserInfo network callback therefore runs loginWithServer
	 * on that thread; any other message code is ignored.
	 */
	Handler loginHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1000) {
				finish();
				loginWithServer();
			}
			super.handleMessage(msg);

		}
	};

	/**
	 * Sends userInfoJson, the raw WeChat profile body set by fetchUserInfo, as the single form
	 * field "info". Only a "result" of "success" counts as a login: then "data" is parsed as a
	 * nested JSON string and its "identification" is read. Any other result shows a failure toast
	 * on the UI thread.
	 */
	private void loginWithServer() {// info={...}

		NetUtils.getInstance().postDataAsync("https://api.backend.example/index.php/index2/login/weixinlogin/",
				new ConcurrentSkipListMap<String, String>() {
				{
					put("info", userInfoJson);
				}
			}, new NetUtils.MyNetCall() {

				@Override
				public void onFailure(Call call, IOException e) {
				}

				@Override
				public void onSuccess(Call call, Response response) throws IOException {
					String body = response.body().string();
					try {
						JSONObject jsonObject = new JSONObject(body);
						if (jsonObject.getString("result").equals("success")) {
							JSONObject data = new JSONObject(
									jsonObject.getString("data"));
							String code = data.getString("code");
							String msg = data.getString("msg");
							final String identification = data
									.getString("identification");

							// The backend identification is stored as "userid_locked", and "sq" is
							// cleared. Other screens can then read the locked user id from the
							// "settings" preferences.
							savePreferenceInt("settings", "isFirst", 1);

							savePreferenceString("settings", "userid_locked", identification);
							savePreferenceString("settings", "sq", "");

							openActivity(MainActivity.class);
							finish();
						} else {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									ToastUtil.showToast("微信登录失败,请重新登录");
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
	}

	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK handle is local to onCreate, so only the intent that launched this instance is
		// passed on to onResp.
		IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID",
				false);
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i("code27", resp.errCode + "---------------微信登录返回结果--------------------------");
		// A cancelled or denied response shows a share or login failure toast, depending on its
		// type. A success is routed by type: auth starts the token exchange and share finishes the
		// activity. Any other error code does nothing.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_USER_CANCEL:
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			if (RESP_TYPE_SHARE == resp.getType()) {
				ToastUtil.showToast("分享失败");
			} else {
				ToastUtil.showToast("登录失败");
			}
			break;
		case BaseResp.ErrCode.ERR_OK:
			switch (resp.getType()) {
			case RESP_TYPE_AUTH: // 请求tocken,get openid
				SendAuth.Resp authResp = (SendAuth.Resp) resp;
				requestAccessToken(authResp.code);
				break;
			case RESP_TYPE_SHARE:
				ToastUtil.showToast("微信分享成功");
				finish();
				break;
			}
			break;
		}
	}

	/**
	 * Builds the OAuth access_token GET URL from the app id, the secret and the one-time code,
	 * then reads "openid" and "access_token" from the reply and passes them to fetchUserInfo.
	 */
	private void requestAccessToken(final String code) {// 通过网络访问资源，获取token，openid

		final String accessToken_url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
				+ "YOUR_WX_APP_ID"
				+ "&secret="
				+ "YOUR_WX_APP_SECRET"
				+ "&code=" + code + "&grant_type=authorization_code";

		NetUtils.getInstance().get(accessToken_url, new NetUtils.MyNetCall() {

			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onSuccess(Call call, Response response) throws IOException {
				String json = response.body().string();

				if (null == json) {
					return;
				} else {
					try {
						JSONObject jsonObject = new JSONObject(json);
						// org.json getString throws JSONException when a key is missing, for
						// example on an error reply with no "openid". That sends control to the
						// catch block, which shows a toast and finishes.
						String openId = jsonObject.getString("openid")
								.trim();
						String accessToken = jsonObject.getString("access_token")
								.trim();

						fetchUserInfo(accessToken, openId);
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtil.showToast("微信登录失败,请重新登录");
						finish();
					}
				}
			}
		});

	}

	/**
	 * Requests the WeChat profile for the given token and openid. Every listed field must be
	 * present: getString throws on any missing key, such as "unionid", and that ends the login
	 * with a failure toast.
	 */
	private void fetchUserInfo(String accessToken, String openId) {

		String userInfo_url = "https://api.weixin.qq.com/sns/userinfo?access_token="
				+ accessToken + "&openid=" + openId;
		NetUtils.getInstance().get(userInfo_url, new NetUtils.MyNetCall() {

			@Override
			public void onFailure(Call call, IOException e) {
			}

			@RequiresApi(api = Build.VERSION_CODES.KITKAT)
			@Override
			public void onSuccess(Call call, Response response) throws IOException {
				String body = response.body().string();

				// The unparsed body is kept as the payload that loginWithServer sends later.
				userInfoJson = body;
				try {
					userInfo = new JSONObject(body);
					city = userInfo.getString("city");
					country = userInfo.getString("country");
					headImgUrl = userInfo.getString("headimgurl");
					language = userInfo.getString("language");
					nickname = userInfo.getString("nickname");
					WXEntryActivity.this.openId = userInfo.getString("openid");
					province = userInfo.getString("province");
					sex = userInfo.getString("sex");
					unionId = userInfo.getString("unionid");
					privilege = userInfo.getString("privilege");

					savePreferenceString("settings", "openid", WXEntryActivity.this.openId);
					savePreferenceString("settings", "unionid", unionId);

					// The message is sent only after openid and unionid are saved.
					// loginWithServer, reached through the handler, therefore runs after these
					// preferences are written.
					loginHandler.sendEmptyMessage(1000);

				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.showToast("微信登录失败,请重新登录");
					finish();
				}
			}
		});

	}

	/**
	 * Parsed profile object, assigned by fetchUserInfo's success callback.
	 */
	JSONObject userInfo = null;

}
