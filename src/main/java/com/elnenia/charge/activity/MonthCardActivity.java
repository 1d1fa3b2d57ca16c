/*
 * Shows one month card's details, makes the user opt in before buying, and starts a WeChat or
 * Alipay payment for it. The card id comes in as the "num_id" intent extra and drives an async
 * detail request, which fills the price and validity views and stores cardMoney and memberMoney
 * for the later payment steps. A Timer counts down five ticks; only after that does the toggle
 * icon respond, and turning it on enables the buy button. The buy button opens a bottom popup
 * where the user picks a payment method. The chosen method posts cardMoney to its server endpoint
 * and launches the SDK. Alipay results come back through payHandler and are confirmed with
 * checkPay using the static orderNumber.
 */
package com.elnenia.charge.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

//月卡界面
public class MonthCardActivity extends BaseActivity2 {
    //导航
    private Navbar navbar;
    private TextView titleText;
    private TextView countdownText; //倒计时
    private TextView priceText;    //价格
    private TextView totalPriceText;//底部总结的价格

    private TextView descriptionText;  //文本
    private TextView validityText; //有效期内可充电X小时
    private TextView validDateText;  //有效期
    private TextView agreementText; //服务协议
    private TextView payButton;  //购买支付按钮

    private ImageView payModeToggle; //倒计时结束后切换是否可购买的按钮

    /**
     * Card id from the launching intent, sent unchanged as "num_id" to the card detail endpoint.
     */
    private String numId;
    private String unionId;
    /**
     * Raw integer read from "card_money", sent unchanged as "money" to both payment endpoints; it
     * stays 0 if the detail request never succeeds.
     */
    private int cardMoney;
    //倒计时
    private Timer timer = new Timer();
    /**
     * Ticks left before the toggle icon responds; it is also passed as the Timer's start delay in
     * initViews.
     */
    private int countdown = 5;

    private IWXAPI wxApi;
    /**
     * Mode 1 means the buy button is disabled and mode 2 means it is enabled; the toggle listener
     * flips between the two.
     */
    private final static int DEFAULT_PAY_MODE = 1;
    //当前支付模式
    private int payMode = DEFAULT_PAY_MODE;

    //支付弹窗以及控件
    private PopupWindow payPopupWindow;
    private View payDialogView;
    /**
     * String form of the double price, e.g. 3000 becomes "3000.0"; initPayDialog parses it back to
     * show the amount.
     */
    private String memberMoney;

    //订单号
    public static String orderNumber;
    @Override
    protected void  onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_card);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling ends the Timer thread so no more ticks post to views of a destroyed activity;
        // a cancelled Timer cannot be scheduled again.
        timer.cancel();//离开页面时停止倒计时
    }

    @SuppressLint("ResourceAsColor")
    private void initViews(){
        //初始化导航
        navbar=getNavbar();
        titleText = navbar.getNavbarCentreTv();
        titleText.setText("天天充电");
        //获取成员对象
        numId = getIntent().getStringExtra("num_id");
        unionId = getPreferenceString("settings", "unionid");

        // The delay argument is countdown's value read as milliseconds, so the first tick runs
        // after about 5 ms and then every 1000 ms; countdown reaches 0 on the fifth tick, about
        // four seconds in.
        timer.schedule(countdownTask, countdown, 1000);

        //初始化控件
        validityText = (TextView) findViewById(R.id.up);
        validDateText = (TextView) findViewById(R.id.down);
        priceText = (TextView) findViewById(R.id.info4);
        descriptionText = (TextView) findViewById(R.id.text);
        countdownText = (TextView) findViewById(R.id.time);
        totalPriceText = (TextView) findViewById(R.id.allprice);
        payModeToggle = (ImageView) findViewById(R.id.click);
        payButton = (TextView) findViewById(R.id.textView54);
        // Light grey marks the disabled state and rgb(13,162,151) the enabled one; every place
        // that enables or disables payButton sets the matching colour.
        payButton.setBackgroundColor(Color.rgb(240,240,240));
        agreementText = (TextView) findViewById(R.id.info3);

        //    购买按钮绑定点击事件
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is rebuilt on each click, and initPayDialog must run first because
                // showBottomPopup uses the payPopupWindow it creates.
                initPayDialog();
                showBottomPopup();
                // Disabling the button and the toggle stops a second popup from opening; only the
                // popup's close icon turns them back on.
                payButton.setEnabled(false);
                payButton.setBackgroundColor(Color.rgb(240,240,240));
                payModeToggle.setEnabled(false);
            }
        });
        // The button starts disabled, so a purchase is possible only after the countdown ends and
        // the toggle has been turned on.
        payButton.setEnabled(false);

        //        服务协议绑定点击事件
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle=new Bundle();
                bundle.putString("flag","month");
                openActivity(MonthTextActivity.class, bundle);
            }
        });

        payModeToggle.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {
                // Taps are ignored while countdown is above 0; countdown is written only on the UI
                // thread, the same thread as this listener.
                if (countdown <= 0) {
                    // Starting from the default mode 1, the first tap after the countdown selects
                    // the icon, enables the button and sets mode 2; a second tap reverses all
                    // three.
                    if (payMode == 2) {
                        payModeToggle
                                .setBackgroundResource(R.mipmap.iv_paymode_noselect);
                        payButton.setEnabled(false);
                        payButton.setBackgroundColor(Color.rgb(240,240,240));
                        payMode = 1;
                    } else {
                        payModeToggle
                                .setBackgroundResource(R.mipmap.iv_paymode_select);
                        payButton.setEnabled(true);
                        payButton.setBackgroundColor(Color.rgb(13,162,151));
                        payMode = 2;
                    }
                }
            }
        });

        //加载月卡详情数据
        loadCardDetail();
    }

    //    加载月卡详情数据
    private void loadCardDetail() {
        // Only the success and failure callbacks dismiss this dialog, so it stays up until the
        // request finishes.
        showLoadingDialog("");
        NetUtils netUtils = NetUtils.getInstance();
        Map<String,String> params=new ConcurrentSkipListMap<>();
        params.put("num_id", numId);
        netUtils.postDataAsync("https://api.charge.example/index.php/index2/scan/cardDetail/", params, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                String result = response.body().string();
                try {
                    JSONObject json = new JSONObject(result);
                    String type = json.getString("result");
                    // Any other "result" value leaves the layout's placeholder text and cardMoney
                    // at 0.
                    if ("success".equals(type)) {
                        // "card_money" is read twice, once as int for the payment requests and
                        // once as double for display; e.g. 3000 gives cardMoney 3000 and money
                        // 3000.0.
                        cardMoney = json.getInt("card_money");
                        final Double money = json.getDouble("card_money");
                        final String limitHours = json
                                .getString("card_limit_time");
                        final String startDate = json
                                .getString("card_begin_time");
                        final String endDate = json.getString("card_end_time");
                        // View updates and memberMoney are set inside runOnUiThread; cardMoney is
                        // set before it, in the callback itself.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                validityText.setText(
                                        "有效期内可充电" + limitHours + "小时");
                                validDateText.setText(
                                        "有效日期：" + startDate + "-" + endDate);
                                memberMoney = "" + String.valueOf(money);
                                // Double division keeps a decimal place, so 3000.0 / 100 is shown
                                // as "30.0"; the same expression feeds the description and total
                                // views.
                                priceText.setText(Html.fromHtml("<font ><small><small><small>￥</small></small></small></font>"
                                        + "<font ><big>" + money
                                        / 100 + "</big></font>"));
                                descriptionText
                                        .setText("您已选择购买天天充电月卡（￥"
                                                + money
                                                / 100
                                                + "）充值服务，每月"
                                                + money
                                                / 100
                                                + "元。可享受一个月内" + limitHours + "小时充电时间。");
                                totalPriceText.setText(Html.fromHtml("<font color=\"#000\" ><small><small>总计"
                                        + "</small></small></font>"+"<font color=\"#0da297\" ><small><small>￥"+"</small></small></font>"
                                        + "<font color=\"#0da297\"size=\"20px\">"
                                        + money / 100 + "</font>")
                                        );
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A malformed body is only printed; the loading dialog has already been
                    // dismissed above.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // On network failure the views keep their layout text and cardMoney stays 0.
                dismissLoadingDialog();
            }
        });
    }

    //    向服务器请求微信支付订单支付
    private void requestWxPay() {
        NetUtils netUtils = NetUtils.getInstance();
        Map<String,String> params=new ConcurrentSkipListMap<>();
        params.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        // The undivided amount is sent, e.g. "3000" rather than "30.0".
        params.put("money", "" + cardMoney);
        params.put("desc", "5@天天充电充值");
        netUtils.postDataAsync("https://api.charge.example/WxpayAPI/getWXpay.php", params, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.i("code28",result+"===============================");
                try {
                    //获取包装好的json的微信支付参数
                    JSONObject object_WxPay = new JSONObject(result);

                    // Expects a nested "requeststr" object; a missing object or field throws
                    // JSONException, which is printed and no payment starts.
                    JSONObject json = object_WxPay.getJSONObject("requeststr");

                    final String appId = json.getString("appid");

                    final String noncestr = json.getString("noncestr");

                    String outTradeNo = json.getString("out_trade_no");
                    final String packageV = json.getString("package");

                    final String partnerid = json.getString("partnerid");

                    final String sign = json.getString("sign");

                    final String timestamp = json.getString("timestamp");

                    final String prepayid = json.getString("prepayid");


                    // The API is created without an app id and then registered with the appid from
                    // the server before sendReq uses it.
                    wxApi = WXAPIFactory.createWXAPI(MonthCardActivity.this,
                            null);

                    wxApi.registerApp(appId);

                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayReq request = new PayReq();
                            request.appId = appId;
                            request.partnerId = partnerid;
                            request.prepayId =prepayid;
                            request.packageValue = packageV;
                            request.nonceStr = noncestr;
                            request.timeStamp =timestamp;
                            request.sign = sign;
                            wxApi.sendReq(request);
                        }
                    };
                    //将订单号转存
                    orderNumber = object_WxPay.getString("order_number");
                    // Sets the static WXPayEntryActivity.payType to "2" here, so the value is in
                    // place before the request is sent.
                    WXPayEntryActivity.payType = "2";

                    // sendReq runs on a new thread; orderNumber has already been stored by then.
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored: no message is shown and the buy button stays disabled.
            @Override
            public void onFailure(Call call, IOException e) {

            }
        });

    }

    //向服务器请求支付宝支付订单支付
    private void requestAlipay() {
        NetUtils netUtils = NetUtils.getInstance();
        Map<String,String> params=new ConcurrentSkipListMap<>();
        params.put("userid_locked",
                getPreferenceString("settings", "userid_locked"));
        // Same parameters as the WeChat request, with the raw cardMoney as "money".
        params.put("money", cardMoney + "");
        params.put(
                "desc",
                "5@天天充电充值");
        netUtils.postDataAsync("https://api.charge.example/AlipayAPI/index.php", params, new NetUtils.MyNetCall() {

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.i("code27",result+"-----------------------------------------------");
                try {
                    // "order_number" is stored in the static orderNumber before the payment
                    // starts, because checkPay sends it after Alipay reports success.
                    JSONObject object = new JSONObject(result);
                    //将订单号转存
                    orderNumber = object.getString("order_number");

                    String alipayInfo = object.getString("requeststr");

                    Log.i("code27",alipayInfo+"-----------------------------------------------");

                    // payV2 blocks until the user finishes in the Alipay flow, so it runs on a
                    // separate thread, and its true argument shows Alipay's loading view. The
                    // result map goes back to the main thread through payHandler.
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            // 构造PayTask 对象
                            PayTask alipay = new PayTask(
                                    MonthCardActivity.this);
                            // 调用支付接口，获取支付结果
                            Map<String, String> result = alipay
                                    .payV2(alipayInfo, true);

                            Log.i("msp", result.toString());

                            // what = 1 is the only value payHandler acts on.
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = result;
                            payHandler.sendMessage(msg);
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {

            }
        });

    }

    //    返回按钮点击事件
    public void finishAc(View view) {
        finish();
        // Called after finish() so the slide animation applies to this activity's exit.
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    //弹窗
    private void showBottomPopup() {
        // Anchored to the window's decor view with bottom gravity; payPopupWindow must already
        // exist from initPayDialog.
        payPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    // 支付对话框
    private void initPayDialog() {
        // 设置popupwindow底部设置为弹出窗口
        payDialogView = LayoutInflater.from(this).inflate(
                R.layout.bottom_payway_dialog, null, false);
        // MATCH_PARENT on both sides makes the popup cover the whole window.
        payPopupWindow = new PopupWindow(payDialogView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The empty background drawable together with setOutsideTouchable lets an outside tap
        // dismiss the popup. That path skips the close icon's listener, so the buy button stays
        // disabled.
        payPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        payPopupWindow.setOutsideTouchable(true);
        payPopupWindow.setTouchable(true);
        payPopupWindow.setAnimationStyle(R.style.MyPopWindowAnim);

        RelativeLayout weChatPayLayout = (RelativeLayout) payDialogView
                .findViewById(R.id.rl_wechat_pay);
        RelativeLayout aliPayLayout = (RelativeLayout) payDialogView
                .findViewById(R.id.rl_ali_pay);

        ImageView weiXinImg = (ImageView) payDialogView
                .findViewById(R.id.iv_pop_wechat);
        ImageView zhiFuBaoImg = (ImageView) payDialogView
                .findViewById(R.id.iv_pop_ali);
        //关闭去支付按钮
        ImageView quitPayImg = (ImageView) payDialogView
                .findViewById(R.id.iv_close_pay);

        TextView confirmePayTx = (TextView) payDialogView
                .findViewById(R.id.tv_confirme_pay);

        TextView moneyTx = (TextView) payDialogView
                .findViewById(R.id.tv_member_money);

        // e.g. memberMoney "3000.0" parses to 3000.0, is divided by 100, and is shown as
        // "(¥30.0)"; the label is left as laid out when StringHelper reports it empty.
        if (!StringHelper.isEmpty(memberMoney)) {
            moneyTx.setText("(¥"
                    + Float.valueOf(
                    Float.valueOf(memberMoney) / 100) + ")");
        }

        // This is the only listener that re-enables the buy button and the toggle after the popup
        // opens.
        quitPayImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                payPopupWindow.dismiss();
                payButton.setEnabled(true);
                payButton.setBackgroundColor(Color.rgb(13,162,151));
                payModeToggle.setEnabled(true);
            }
        });
        weChatPayLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {


                // The two images act as a radio pair through their selected state, which
                // confirmePayTx reads.
                weiXinImg.setSelected(true);
                zhiFuBaoImg.setSelected(false);
            }
        });
        aliPayLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                weiXinImg.setSelected(false);
                zhiFuBaoImg.setSelected(true);

            }
        });
        confirmePayTx.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // WeChat is checked first, and the popup closes right after the request is queued,
                // without waiting for the server.
                if (weiXinImg.isSelected()) {//微信支付
                    requestWxPay();
                    payPopupWindow.dismiss();

                } else if (zhiFuBaoImg.isSelected()) {//支付宝
                    requestAlipay();
                    payPopupWindow.dismiss();
                } else {
                    // With neither method selected the popup stays open and only a toast is shown.
                    ToastUtil.showToast("请选择正确的支付方式！");
                }

            }
        });
    }

    //    支付宝支付信息回调Handler对象
    Handler payHandler = new Handler() {

        // The Handler is built with the no-argument constructor while the activity is constructed
        // on the main thread, so handleMessage runs there and can show toasts.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1: {
                    // msg.obj is the Map that payV2 returned, sent by requestAlipay's thread.
                    PayResult payResult = new PayResult(
                            (Map<String, String>) msg.obj);

                    // 获取交易结果
                    String resultInfo = payResult.getResult();

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                        // 向服务器确认订单支付状态
                        checkPay(resultInfo);
                    } else {
                        // Any status other than "9000" shows this toast without asking the server.
                        Toast.makeText(MonthCardActivity.this, "支付失败",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                default:
                    break;
            }
        }

        ;
    };

    //倒计时
    TimerTask countdownTask = new TimerTask() {
        // Runs on the Timer's own thread and posts each tick to the UI thread, so countdown is
        // changed on the same thread that reads it in the toggle listener.
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Trace: 5 becomes 4 and shows "(4)", and so on until "(0)" on the fifth tick;
                    // the sixth tick finds 0 and hides the label. Later ticks keep hiding it until
                    // the Timer is cancelled.
                    if (countdown <= 0) {
                        countdown = 0;
                        countdownText.setVisibility(View.GONE);
                    } else {
                        countdown--;
                        countdownText.setText("(" + String.valueOf(countdown)
                                + ")");
                    }
                }
            });
        }
    };

    //支付宝支付完成后确认订单支付状态
    private void checkPay(String resultInfo) {
        // Sends the static orderNumber stored by requestAlipay, with the user id, to the server's
        // payment check endpoint.
        NetUtils netUtils = NetUtils.getInstance();
        Map<String,String> params=new ConcurrentSkipListMap<>();
        params.put("order_number", orderNumber);
        params.put("userid_locked",
                getPreferenceString("settings", "userid_locked"));
        netUtils.postDataAsync("https://api.charge.example/index.php/index2/pay/check_pay/", params, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject json = new JSONObject(result);
                    String ret = json.getString("result");
                    // A body without "result" throws JSONException, which is printed, and no toast
                    // appears.
                    if (ret.equals("success")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showShortToast("支付成功");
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
                    e.printStackTrace();
                }
            }

            // Network failures here are ignored, so the user sees no confirmation either way.
            @Override
            public void onFailure(Call call, IOException e) {

            }
        });

    }


}
