/*
 * Collects a buyer's name and phone number, fetches a price from the server, and lets the user pay
 * it through WeChat Pay or Alipay from a bottom popup. onCreate binds the views and starts
 * loadCarRules, whose callback stores the price string that createPayDialog later shows and both
 * payment starters send as "money". Tapping the pay area validates the inputs and builds a fresh
 * popup, whose confirm button calls startWeChatPay or startAlipay depending on which check icon is
 * selected. The Alipay route returns through payHandler to checkPay, which asks the server to
 * confirm orderNumber; the WeChat route instead fills static fields of WXPayEntryActivity before
 * sending its request.
 */
package com.elnenia.charge.activity;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.elnenia.charge.R;
import com.elnenia.charge.alipay.PayResult;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.utils.NetUtils;
import com.elnenia.charge.utils.StringHelper;
import com.elnenia.charge.utils.ToastUtil;
import com.elnenia.charge.widget.Navbar;
import com.elnenia.charge.wxapi.WXPayEntryActivity;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PayCarActivity extends BaseActivity2 {

    private EditText nameInput;
    private EditText phoneInput;
    private RelativeLayout payLayout;
    private TextView mapText;
    private TextView nextButton;
    private ImageView backIcon;
    private TextView payText;
    private Navbar navbar;
    private PopupWindow popupWindow;
    private View popupView;
    private IWXAPI wxApi;
    /**
     * Price string from the car_rules response, shown divided by 100 in the popup; null until
     * loadCarRules succeeds.
     */
    private String price;
    /**
     * Static and public, so it outlives this instance and other classes can reach it; set from
     * "order_number" in either payment response and sent back by checkPay.
     */
    public static String orderNumber;

    /**
     * Set in initViews to the most recently created instance of this activity.
     */
    public static PayCarActivity instance;
    /**
     * Message code the Alipay worker thread sends, and the only what value payHandler acts on.
     */
    private static final int PAY_RESULT_WHAT = 1;

    /**
     * Created during construction on the main thread, so this no-argument Handler binds to the
     * main looper and handleMessage can show toasts; messages carry the Map returned by
     * PayTask.payV2.
     */
    Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PAY_RESULT_WHAT) {
                PayResult result = new PayResult((Map<String, String>) msg.obj);
                String resultInfo = result.getResult();
                // Only a result status of "9000" leads on to server confirmation; any other status
                // shows a payment-failed toast.
                if (TextUtils.equals(result.getResultStatus(), "9000")) {
                    checkPay(resultInfo);
                } else {
                    Toast.makeText(PayCarActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Posts the order number and the stored user id to check_pay; only a "result" field equal to
     * "success" shows a success toast, closes this screen and opens AcivityProgressActivity, and
     * any other value shows a failure toast.
     */
    private void checkPay(String resultInfo) {
        NetUtils netUtils = NetUtils.getInstance();
        // The map keeps its keys in sorted order, whatever order they are put in.
        Map<String, String> params = new ConcurrentSkipListMap<>();
        params.put("order_number", orderNumber);
        params.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        netUtils.postDataAsync("https://api.charge.example/index.php/index2/pay/check_pay/", params, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                // UI changes below go through runOnUiThread so they run on the main thread
                // whatever thread delivers this callback.
                String responseStr = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    String result = jsonObject.getString("result");
                    if (result.equals("success")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showToast("支付成功");
                                // finish only schedules the close, so the following openActivity
                                // still launches from this activity, and back from the new screen
                                // does not return here.
                                finish();
                                openActivity(AcivityProgressActivity.class);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showShortToast("支付失败");
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A malformed response or one without "result" ends here with only a stack
                    // trace, so the user sees no message.
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_car);
        // Views are bound before the price request starts; its callback only writes the price
        // field.
        initViews();
        loadCarRules();
    }

    private void initViews() {
        instance = this;
        navbar = getNavbar();
        // The inherited navbar is hidden; the layout's own icon at R.id.iv3 closes the screen
        // instead.
        navbar.setVisibility(View.GONE);
        nameInput = (EditText) findViewById(R.id.name);
        phoneInput = (EditText) findViewById(R.id.phone);
        payLayout = (RelativeLayout) findViewById(R.id.pay);
        payText = (TextView) findViewById(R.id.pay_text);
        nextButton = (TextView) findViewById(R.id.next);
        mapText = (TextView) findViewById(R.id.map);
        mapText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(MapActivity.class);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing before opening BuyCarActivity keeps this screen off the back stack
                // behind it.
                finish();
                openActivity(BuyCarActivity.class);
            }
        });

        backIcon = (ImageView) findViewById(R.id.iv3);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        payLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name check only rejects an empty string, so a name of spaces passes.
                if ("".equals(nameInput.getText().toString())) {
                    ToastUtil.showToast("请输入正确的姓名！");
                } else if (phoneInput.getText().toString().matches("^((13[0-9])|(14[5,7,9])|(15[^4])|(18[0-9])|(17[0,1,3,5,6,7,8]))\\d{8}$")) {
                    // A new PopupWindow is built on every valid tap and replaces popupWindow, so
                    // the dismiss calls in the payment starters act on the latest one, showing
                    // whatever price loadCarRules has stored by then.
                    createPayDialog();
                    showPopup();
                } else {
                    ToastUtil.showToast("请输入正确的手机号！");
                }
            }
        });
        // Repeats the pay-area validation so that tapping the label behaves the same as tapping
        // its container.
        payText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("".equals(nameInput.getText().toString())) {
                    ToastUtil.showToast("请输入正确的姓名！");
                } else if (phoneInput.getText().toString().matches("^((13[0-9])|(14[5,7,9])|(15[^4])|(18[0-9])|(17[0,1,3,5,6,7,8]))\\d{8}$")) {
                    createPayDialog();
                    showPopup();
                } else {
                    ToastUtil.showToast("请输入正确的手机号！");
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes here and then still passes the event on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Posts an empty parameter map to car_rules while a loading dialog shows; the dialog is
     * dismissed in both callbacks, and on success the "price" field is kept as a string.
     */
    private void loadCarRules() {
        showLoadingDialog("");
        ConcurrentSkipListMap<String, String> params = new ConcurrentSkipListMap<>();
        NetUtils.getInstance().postDataAsync("https://api.charge.example/index.php/index2/buycar/car_rules", params, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                String responseStr = response.body().string();
                Log.i("code27", responseStr + "--------------------活动规则--------------------");
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    price = jsonObject.getString("price");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Closes the popup and posts the user id, price, name, phone and a fixed description to the
     * WeChat endpoint; the response's "requeststr" object supplies every field of the PayReq, and
     * "order_number" becomes orderNumber.
     */
    private void startWeChatPay() {
        popupWindow.dismiss();
        NetUtils netUtils = NetUtils.getInstance();
        final Map<String, String> params = new ConcurrentSkipListMap<>();
        params.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        params.put("money", price + "");

        String name = "" + nameInput.getText().toString();
        String phone = "" + phoneInput.getText().toString();
        String desc = "7@天天充电充值";

        params.put("name", name);
        params.put("dh", phone);
        params.put("desc", desc);


        netUtils.postDataAsync("https://api.charge.example/WxpayAPI/getWXpaytwo.php", params, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                final String responseStr = response.body().string();
                Log.i("code28", responseStr + "===============================");
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    JSONObject requestJson = jsonObject.getJSONObject("requeststr");
                    final String appId = requestJson.getString("appid");
                    final String nonceStr = requestJson.getString("noncestr");
                    final String out_trade_no = requestJson.getString("out_trade_no");
                    final String packageValue = requestJson.getString("package");
                    final String partnerid = requestJson.getString("partnerid");
                    final String sign = requestJson.getString("sign");
                    final String timestamp = requestJson.getString("timestamp");
                    final String prepayId = requestJson.getString("prepayid");
                    // The WXAPI is created and registered with the appid taken from this response
                    // each time a payment starts, before sendReq uses it.
                    wxApi = WXAPIFactory.createWXAPI(PayCarActivity.this, null);
                    wxApi.registerApp(appId);

                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayReq payReq = new PayReq();
                            payReq.appId = appId;
                            payReq.partnerId = partnerid;
                            payReq.prepayId = prepayId;
                            payReq.packageValue = packageValue;
                            payReq.nonceStr = nonceStr;
                            payReq.timeStamp = timestamp;
                            payReq.sign = sign;
                            wxApi.sendReq(payReq);
                        }
                    };
                    // Any missing field throws a JSONException before the thread starts, so no pay
                    // request is sent in that case.
                    orderNumber = jsonObject.getString("order_number");
                    // The static hand-off fields are filled before the thread starts, so they are
                    // already set when sendReq runs.
                    WXPayEntryActivity.payType = "3";
                    WXPayEntryActivity.buyerName = nameInput.getText().toString().trim();
                    WXPayEntryActivity.buyerPhone = phoneInput.getText().toString().trim();
                    Thread thread = new Thread(payRunnable);
                    thread.start();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Closes the popup and posts the same parameters as the WeChat route to the Alipay endpoint;
     * the response gives "order_number" and a "requeststr" string that is passed unchanged to
     * payV2.
     */
    private void startAlipay() {
        popupWindow.dismiss();
        NetUtils netUtils = NetUtils.getInstance();
        final Map<String, String> params = new ConcurrentSkipListMap<>();
        params.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        params.put("money", price + "");
        String name = "" + nameInput.getText().toString();
        String phone = "" + phoneInput.getText().toString();
        String desc = "7@天天充电充值";

        params.put("name", name);
        params.put("dh", phone);
        params.put("desc", desc);
        netUtils.postDataAsync("https://api.charge.example/AlipayAPI/indextwo.php", params, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String responseStr = response.body().string();
                Log.i("code27", responseStr + "-----------------------------------------------");
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);

                    orderNumber = jsonObject.getString("order_number");
                    final String requestStr = jsonObject.getString("requeststr");
                    Log.i("code27", requestStr + "-----------------------------------------------");
                    // payV2 blocks until the Alipay flow returns, so it runs on its own thread
                    // rather than the main thread.
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(PayCarActivity.this);
                            Map<String, String> result = alipay.payV2(requestStr, true);
                            Log.i("msp", result.toString());
                            Message msg = new Message();
                            msg.what = PAY_RESULT_WHAT;
                            msg.obj = result;
                            // The result map crosses back to the main thread through payHandler,
                            // which checks its status.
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
     * Public and taking a View, matching the signature of an XML onClick handler; closes the
     * screen with the finish_left_in and finish_left_out transitions.
     */
    public void finishAc(View view) {
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    private void showPopup() {
        // Anchored at the bottom of the window's decor view; popupWindow must already exist, which
        // both pay click handlers ensure by calling createPayDialog first.
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    private void createPayDialog() {
        popupView = LayoutInflater.from(this).inflate(R.layout.bottom_payway_dialog, null, false);
        // The popup fills the whole screen; its content layout decides what is visible.
        popupWindow = new PopupWindow(popupView, RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setAnimationStyle(R.style.MyPopWindowAnim);
        RelativeLayout weChatLayout = (RelativeLayout) popupView.findViewById(R.id.rl_wechat_pay);
        RelativeLayout aliLayout = (RelativeLayout) popupView.findViewById(R.id.rl_ali_pay);
        ImageView closeIcon = (ImageView) popupView.findViewById(R.id.iv_close_pay);
        final ImageView weChatCheckIcon = (ImageView) popupView.findViewById(R.id.iv_pop_wechat);
        final ImageView aliCheckIcon = (ImageView) popupView.findViewById(R.id.iv_pop_ali);
        TextView confirmPay = (TextView) popupView.findViewById(R.id.tv_confirme_pay);
        TextView memberMoney = (TextView) popupView.findViewById(R.id.tv_member_money);
        // The price is treated as hundredths: "2500" parses to 2500.0, divides to 25.0 and shows
        // as "(¥25.0)"; a non-numeric price makes parseFloat throw, and when StringHelper.isEmpty
        // reports it empty the label keeps its layout text.
        if (!StringHelper.isEmpty(price)) {
            Float priceValue = Float.valueOf(Float.parseFloat(price));
            Float priceYuan = priceValue / 100;
            memberMoney.setText("(¥" + priceYuan + ")");
        }
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // Each tap selects its own check icon and clears the other, so the two icons act as a pair
        // of radio buttons.
        weChatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weChatCheckIcon.setSelected(true);
                aliCheckIcon.setSelected(false);
            }
        });
        aliLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weChatCheckIcon.setSelected(false);
                aliCheckIcon.setSelected(true);
            }
        });

        //点击确认
        confirmPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WeChat is checked first; if neither icon is selected the popup stays open and a
                // toast asks for a payment method.
                if (weChatCheckIcon.isSelected()) {
                    startWeChatPay();
                } else if (aliCheckIcon.isSelected()) {
                    startAlipay();
                } else {
                    ToastUtil.showToast("请选择正确的支付方式！");
                }


            }
        });

    }


}
