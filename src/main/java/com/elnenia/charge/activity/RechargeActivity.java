/*
 * Tops up the user's wallet. The confirm click reads the chosen amount from the checked radio
 * button's tag. If the WeChat option is checked it asks the backend for a WeChat order, and
 * otherwise for an Alipay order, both built from the same parameters. The WeChat order is handed
 * to the WeChat SDK, and its result is handled outside this page. The Alipay order is paid on a
 * worker thread and its result is posted to payHandler. On status 9000 the handler asks the
 * backend to confirm the recharge, and success or failure comes back through the same handler on
 * the main thread.
 */
package com.elnenia.charge.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.elnenia.charge.R;
import com.elnenia.charge.alipay.PayResult;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.utils.NetUtils;
import com.elnenia.charge.wxapi.WXPayEntryActivity;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 钱包充值：选金额和支付方式，微信或支付宝付款
 */
public class RechargeActivity extends BaseActivity2 {

    /**
     * These are the values payHandler switches on: first the raw Alipay result, then the outcome
     * of the backend check; any other value is ignored.
     */
    private static final int MSG_PAY_RESULT = 1;
    private static final int MSG_CHARGE_SUCCESS = 2;
    private static final int MSG_CHARGE_FAILED = 3;

    private RadioGroup moneyGroup;
    private RadioButton wechatPayButton;
    private String unionId;
    private IWXAPI wxApi;

    /**
     * Created as a field with the no-argument constructor, so it is bound to the main thread's
     * looper; worker threads and network callbacks post here so that dialogs and toasts appear on
     * the UI thread.
     */
    Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PAY_RESULT:
                    // The Alipay thread puts the map returned by payV2 in msg.obj; a null map
                    // leaves every field null, so the status check below fails and the failure
                    // toast is shown.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    // 判断 resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                        //查询充值结果
                        checkAlipayResult();
                    } else {
                        showShortToast("支付失败");
                    }
                    break;
                case MSG_CHARGE_SUCCESS:
                    // The dialog's button also closes this page.
                    showSuccessDialog("充值成功");
                    break;
                case MSG_CHARGE_FAILED:
                    showShortToast("充值失败");
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        // Identifies the user in every order and in the Alipay check; an unset key reads as an
        // empty string.
        unionId = getPreferenceString("settings", "unionid");
        initViews();
    }

    private void initViews() {
        setTitleText("充值");
        moneyGroup = (RadioGroup) findViewById(R.id.rg_recharge_money);
        wechatPayButton = (RadioButton) findViewById(R.id.rb_pay_wechat);
        // The confirm view is routed to onClick below, because this activity is its own click
        // listener through the base class.
        findViewById(R.id.tv_recharge_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_recharge_confirm) {
            // 选中金额的 tag 是以分计的金额
            String money = (String) findViewById(moneyGroup.getCheckedRadioButtonId()).getTag();
            // Whenever the WeChat button isn't checked, the order goes to Alipay.
            if (wechatPayButton.isChecked()) {
                requestWechatOrder(money);
            } else {
                requestAlipayOrder(money);
            }
        }
    }

    /**
     * Overrides the base version to play the left slide animation after finishing.
     */
    public void finishAc(View view) {
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    /**
     * 充值订单的参数：用户、以分计的金额、订单描述
     */
    private Map<String, String> orderParams(String money) {
        // The skip-list map keeps its keys sorted, so the parameters iterate as desc, money,
        // unionId whatever order they were put in.
        Map<String, String> map = new ConcurrentSkipListMap<>();
        map.put("unionId", unionId);
        map.put("money", money);
        map.put("desc", "3@钱包充值");
        return map;
    }

    /**
     * 获取微信支付订单，交给微信支付；结果由 WXPayEntryActivity 处理（payType "1"：钱包充值）
     */
    private void requestWechatOrder(String money) {
        // Both callbacks dismiss the dialog first, before the response is parsed.
        showLoadingDialog("");
        NetUtils.getInstance().postDataAsync("https://t.chargeapp.example/WxpayAPI/getWXpay.php", orderParams(money), new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
                showShortToast("网络请求失败,请重试");
            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                // The body is read once here and the fields below come from its requeststr object;
                // a missing field throws JSONException, which skips the payment entirely.
                String responseStr = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    JSONObject requeststr = jsonObject.getJSONObject("requeststr");
                    final String appId = requeststr.getString("appid");
                    final String nonceStr = requeststr.getString("noncestr");
                    final String packageValue = requeststr.getString("package");
                    final String partnerId = requeststr.getString("partnerid");
                    final String sign = requeststr.getString("sign");
                    final String timeStamp = requeststr.getString("timestamp");
                    final String prepayId = requeststr.getString("prepayid");

                    // The API is created without an app id and then registered with the one the
                    // server returns, so the app id comes from the order.
                    wxApi = WXAPIFactory.createWXAPI(RechargeActivity.this, null);
                    wxApi.registerApp(appId);
                    // This static flag is set before the request is sent, so the entry activity
                    // already knows the payment is a wallet recharge when the result arrives.
                    WXPayEntryActivity.payType = "1";

                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayReq request = new PayReq();
                            request.appId = appId;
                            request.partnerId = partnerId;
                            request.prepayId = prepayId;
                            request.packageValue = packageValue;
                            request.nonceStr = nonceStr;
                            request.timeStamp = timeStamp;
                            request.sign = sign;
                            wxApi.sendReq(request);
                        }
                    };
                    // sendReq runs on a new thread, off the network callback's thread.
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取支付宝订单字符串，交给支付宝付款
     */
    private void requestAlipayOrder(String money) {
        showLoadingDialog("");
        NetUtils.getInstance().postDataAsync("https://t.chargeapp.example/AlipayAPI/index.php", orderParams(money), new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
                showShortToast("网络请求失败,请重试");
            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                String responseStr = response.body().string();
                Log.i("code27", responseStr + "-----------------------------------------------");
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    // For Alipay the whole order string is the requeststr value, passed to payV2
                    // unchanged.
                    final String requestString = jsonObject.getString("requeststr");
                    // 必须异步调用
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // payV2 blocks until the user finishes or leaves the Alipay flow; its
                            // second argument asks it to show a loading indicator while it starts.
                            PayTask alipay = new PayTask(RechargeActivity.this);
                            Map<String, String> result = alipay.payV2(requestString, true);
                            Message msg = new Message();
                            msg.what = MSG_PAY_RESULT;
                            msg.obj = result;
                            // The result goes back through payHandler rather than being handled
                            // here, because this is a worker thread.
                            payHandler.sendMessage(msg);
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 查询支付宝充值结果
     */
    private void checkAlipayResult() {
        // Only the user id is sent; the backend's answer decides success or failure.
        Map<String, String> map = new ConcurrentSkipListMap<>();
        map.put("unionId", unionId);
        // No loading dialog is shown here; the outcome is reported only through the handler
        // messages.
        NetUtils.getInstance().postDataAsync("https://t.chargeapp.example/index.php/home/login/checkalipay", map, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {
                payHandler.sendEmptyMessage(MSG_CHARGE_FAILED);
            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String responseStr = response.body().string();
                Log.i("code27", responseStr + "----------------访问支付宝查询接口-----------------");
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    // Any result other than "success" counts as a failed recharge; a body that
                    // isn't JSON sends no message at all.
                    if ("success".equals(jsonObject.getString("result"))) {
                        payHandler.sendEmptyMessage(MSG_CHARGE_SUCCESS);
                    } else {
                        payHandler.sendEmptyMessage(MSG_CHARGE_FAILED);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
