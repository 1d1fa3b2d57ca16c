/*
 * Receives WeChat payment results and confirms them with the backend, according to the static
 * payType. The SDK turns the launching or new intent into an onResp call, which maps the error
 * code to a message on payHandler. The handler picks a backend check by payType, or cancels a type
 * "5" order when payment does not succeed. Each check posts the user id and an order number read
 * from a static field of another activity. A result other than "success" sends MSG_PAY_FAILED back
 * into the same handler, so a failed check re-enters the failure branch.
 */
package com.elnenia.charge.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.elnenia.charge.R;
import com.elnenia.charge.activity.AcivityProgressActivity;
import com.elnenia.charge.activity.MemberCardActivity;
import com.elnenia.charge.activity.MonthCardActivity;
import com.elnenia.charge.activity.PayCarActivity;
import com.elnenia.charge.activity.SCOrderActivity;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.utils.NetUtils;
import com.elnenia.charge.utils.ToastUtil;

import java.io.IOException;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends BaseActivity2 implements
		IWXAPIEventHandler {

	/**
	 * Handler message codes. MSG_PAY_FAILED is sent only by the backend-check callbacks, while the
	 * other three come from onResp.
	 */
	public static final int MSG_PAY_SUCCESS = 101,MSG_PAY_FAILED = 102,MSG_PAY_CANCELLED = 103,MSG_PAY_ERROR = 104;
	private String unionId,username;

	private static final String LOG_TAG = "MicroMsg.SDKSample.WXPayEntryActivity";

	private IWXAPI wxApi;
	/**
	 * A static value shared across activities that selects the post-payment path. Branches reset
	 * it to "1" at different points, so a later payment falls back to the generic check unless the
	 * value is set again.
	 */
	public static String payType = "1";//2：月卡 3购车点 4：会员卡
	public static String buyerName,buyerPhone;
	
	Handler payHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			
			// Messages are handled on the main thread, after onCreate has loaded unionId. The
			// check requests built here can therefore read the preferences and the static order
			// numbers.
			switch (msg.what) {
			case MSG_PAY_SUCCESS:
				if ("1".equals(payType)) {
					checkWxPayResult();
					showShortToast("支付成功");
				} else if ("2".equals(payType)) {// 月卡
					// payType must still be "2" when checkMemberCardPay runs, because its request
					// map reads payType while the map is constructed and so picks
					// MonthCardActivity.orderNumber. The reset happens only afterwards.
					checkMemberCardPay();
					payType = "1";
					showShortToast("支付成功");
				} else if ("3".equals(payType)) {// 购车点
					payType = "1";
					checkPayCarPay();
				} else if ("4".equals(payType)) {// 会员卡
					// The reset comes first here: checkMemberCardPay then sees "1", which is not
					// "2", and uses MemberCardActivity.orderNumber.
					payType = "1";
					checkMemberCardPay();
					showShortToast("支付成功");
				}else if ("5".equals(payType)) {
					// payType stays "5" until the check succeeds. A failed check sends
					// MSG_PAY_FAILED, and that branch still sees "5" and cancels the order.
					checkSCOrderPay();
				}
				break;
				
			case MSG_PAY_FAILED:
				// For a type "5" order, a failure resets payType and cancels the order.
				// Cancellation and error cancel the order but leave payType at "5".
				if ("5".equals(payType)) {
					payType = "1";
					cancelOrder();
				}
				showShortToast("支付失败");
				break;
				
			case MSG_PAY_CANCELLED:
				if ("5".equals(payType)) {
					cancelOrder();
				}
				showShortToast("您已取消支付");
				break;
				
			case MSG_PAY_ERROR:
				if ("5".equals(payType)) {
					cancelOrder();
				}
				showShortToast("发生错误,请您稍后再试");
				break;

			default:
				break;
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);

		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		wxApi.handleIntent(getIntent(), this);
		// The stored unionid is read for checkWxPayResult, which sends an empty string when none
		// is saved.
		unionId = getPreferenceString("settings", "unionid");
		username = getPreferenceString("settings", "username");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent and handling it again lets a result delivered to an existing
		// instance reach onResp.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only ERR_OK, ERR_COMM and ERR_USER_CANCEL post a message; any other code leaves the
		// screen without a toast.
		int errCode = resp.errCode;
		if (errCode == BaseResp.ErrCode.ERR_OK) {// 支付成功
			payHandler.sendEmptyMessage(MSG_PAY_SUCCESS);
		}
		if (errCode == BaseResp.ErrCode.ERR_COMM) {// 支付错误
			payHandler.sendEmptyMessage(MSG_PAY_ERROR);
		}
		if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {// 用户取消支付
			payHandler.sendEmptyMessage(MSG_PAY_CANCELLED);
		}

	}

	/**
	 * Generic check, keyed by unionId. Only a non-success result has an effect, posting
	 * MSG_PAY_FAILED; on success the screen stays open.
	 */
	private void checkWxPayResult() {
		NetUtils.getInstance().postDataAsync("https://t.backend.example/index.php/home/login/checkwxpay",
				new ConcurrentSkipListMap<String, String>() {
				{
					put("unionId",
							TextUtils.isEmpty(unionId) ? "" : unionId
									);
				}
			}, new NetUtils.MyNetCall() {
				@Override
				public void onFailure(Call call, IOException e) {
				}

				@Override
				public void onSuccess(Call call, Response response) throws IOException {
					String body = response.body().string();
					Log.i("code27", body + "---------------支付后访问接口--------------------");
					try {
						JSONObject json = new JSONObject(body);
						String result = json.getString("result");
						if (!result.equals("success")) {// 未支付成功
							payHandler.sendEmptyMessage(MSG_PAY_FAILED);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		
	}

	/**
	 * Shared by month cards and member cards; payType, read while the map is built, chooses which
	 * activity's orderNumber is sent.
	 */
	private void checkMemberCardPay() {
		NetUtils.getInstance().postDataAsync("https://api.backend.example/index.php/index2/pay/check_pay/",
				new ConcurrentSkipListMap<String, String>() {
				{
					put("userid_locked",
							getPreferenceString("settings", "userid_locked"));
					if("2".equals(payType)){
						put("order_number", MonthCardActivity.orderNumber);
					}else{
						put("order_number", MemberCardActivity.orderNumber);
					}
				}
			}, new NetUtils.MyNetCall() {
				@Override
				public void onFailure(Call call, IOException e) {
				}

				@Override
				public void onSuccess(Call call, Response response) throws IOException {
					String body = response.body().string();
					Log.i("code27", body + "---------------支付后访问接口--------------------");
					try {
						JSONObject json = new JSONObject(body);
						String result = json.getString("result");
						if (!result.equals("success")) {// 未支付成功
							payHandler.sendEmptyMessage(MSG_PAY_FAILED);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
	}
	
	private void checkPayCarPay() {
		NetUtils.getInstance().postDataAsync("https://api.backend.example/index.php/index2/pay/check_pay/",
				new ConcurrentSkipListMap<String, String>() {
				{
					put("userid_locked",
							getPreferenceString("settings", "userid_locked"));
					put("order_number", PayCarActivity.orderNumber);
				}
			}, new NetUtils.MyNetCall() {
				@Override
				public void onFailure(Call call, IOException e) {
				}

				@Override
				public void onSuccess(Call call, Response response) throws IOException {
					String body = response.body().string();
					Log.i("code27", body + "---------------支付后访问接口--------------------");
					try {
						JSONObject json = new JSONObject(body);
						String result = json.getString("result");
						// On success the UI thread closes this screen and any live PayCarActivity,
						// then opens AcivityProgressActivity.
						if (result.equals("success")) {//支付成功
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									
									finish();
									if (PayCarActivity.instance != null) {
										PayCarActivity.instance.finish();
									}
									openActivity(AcivityProgressActivity.class);
									ToastUtil.showToast("支付成功！");
								}
							});
						} else {// 未支付成功
							payHandler.sendEmptyMessage(MSG_PAY_FAILED);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
	}
	
	private void checkSCOrderPay() {
		NetUtils.getInstance().postDataAsync("https://api.backend.example/index.php/index2/pay/check_pay/",
				new ConcurrentSkipListMap<String, String>() {
				{
					put("userid_locked",
							getPreferenceString("settings", "userid_locked"));
					put("order_number", SCOrderActivity.orderNumber);
				}
			}, new NetUtils.MyNetCall() {
				@Override
				public void onFailure(Call call, IOException e) {
				}

				@Override
				public void onSuccess(Call call, Response response) throws IOException {
					String body = response.body().string();
					Log.i("code27", body + "---------------支付后访问接口--------------------");
					try {
						JSONObject json = new JSONObject(body);
						String result = json.getString("result");
						if (result.equals("success")) {//支付成功
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									
									// payType is reset only on a confirmed success, so that a
									// failure still reaches the type "5" cancellation path.
									payType = "1";
									finish();
									if (SCOrderActivity.instance != null) {
										SCOrderActivity.instance.finish();
									}
									ToastUtil.showToast("支付成功！");
									openActivity(AcivityProgressActivity.class);
								}
							});
						} else {// 未支付成功
							payHandler.sendEmptyMessage(MSG_PAY_FAILED);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
	}
	
	
	/**
	 * Asks the backend to cancel the SCOrderActivity order, sending its order number and colour
	 * id. The reply's "code" of "1" selects the success branch.
	 */
	private void cancelOrder(){
		NetUtils.getInstance().postDataAsync("https://api.backend.example/index.php/index2/buycar/cancle_order/",
				new ConcurrentSkipListMap<String, String>() {
				{
					put("order_id", SCOrderActivity.orderNumber);
					put("color", SCOrderActivity.colorId);
				}
			}, new NetUtils.MyNetCall() {
				@Override
				public void onFailure(Call call, IOException e) {
				}

				@Override
				public void onSuccess(Call call, Response response) throws IOException {
					String body = response.body().string();
					try {
						JSONObject json = new JSONObject(body);
						String code = json.getString("code");
						if (code.equals("1")) {//成功
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									
								}
							});
						} else {// 失败
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
	}
}
