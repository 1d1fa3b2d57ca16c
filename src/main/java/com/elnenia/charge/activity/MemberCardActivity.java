/*
 * Member card detail page that loads a card's price and description from the server and lets the
 * user buy the card with WeChat Pay or Alipay. initViews reads the card id from the intent, wires
 * the buttons and calls loadVipDetail, whose callback fills the views and sets price and
 * priceCents. The pay-mode box must be checked (payMode 2) before buying; the buy button then
 * opens a bottom popup where the user picks a payment method. Each start method asks the server
 * for an order, stores orderNumber and hands the signed request to the payment SDK on a new
 * thread. Alipay results return through payHandler, which asks the server to confirm the order.
 */
package com.elnenia.charge.activity;

import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

/**
 * 会员卡详情页面
 */

public class MemberCardActivity extends BaseActivity2 {

    // region 声明基本variable
    // 新标题栏
    private Navbar navbar;
    /**
     * Centre text view of the navbar; initViews sets the page title on it.
     */
    private TextView titleText;
    // 会员卡编号
    private String numId;
    // 订单编号
    public static String orderNumber;
    // union_id
    private String unionId;
    // 会员卡价格
    private String priceCents;
    /**
     * Card price as an int, read from the same price field; it is sent as the money parameter to
     * both payment endpoints and is written on the network callback thread in loadVipDetail.
     */
    private int price;
    // 个人会员卡功能说明中的生效日期
    private TextView effectiveDateText;
    // 个人会员卡动态Html后的价格
    private TextView priceHtmlText;
    // 会员卡特点文本
    private TextView keyPointText;
    // 支付方式
    private int payMode = 1;
    // 支付方式图片
    private ImageView payModeToggle;
    // 描述1_标签名
    private TextView descOneText1;
    // 描述1_值名
    private TextView descOneText2;
    // 描述2_标签名
    private TextView descTwoText1;
    // 描述2_值名
    private TextView descTwoText2;
    // 描述3_标签名
    private TextView descThreeText1;
    // 描述3_值名
    private TextView descThreeText2;
    // 充电均价层
    private LinearLayout chargingModeLayout;
    // 购买会员卡按钮
    private TextView buyButton;
    // vip链接按钮
    private TextView vipLinkText;
    // 付款弹框
    private PopupWindow payPopup;
    /**
     * Root view of the payment popup; each createPayDialog call inflates it again.
     */
    private View payDialogView;

    /**
     * Message code the Alipay worker thread uses to post its result map to payHandler.
     */
    private static final int MSG_PAY_RESULT = 1;
    // 微信实例
    private IWXAPI wxApi;
    // endregion------------------声明控件---------------


    Handler payHandler = new Handler(){
        // Runs on the main thread: the Handler is built without a Looper argument, as a field
        // initializer while the activity is constructed. The Alipay thread posts here so that the
        // toast and the follow-up check start from the UI thread.
        public void handleMessage(Message msg){
            if (msg.what == MSG_PAY_RESULT) {
                // msg.obj is the map returned by PayTask.payV2 in startAlipay.
                PayResult payResult = new PayResult((Map<String,String>)msg.obj);
                String resultInfo = payResult.getResult();
                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    // 支付成功后向服务器核对订单
                    checkPayResult(resultInfo);
                } else {
                    // Every status other than 9000 ends here with the same failure toast.
                    Toast.makeText(MemberCardActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Confirms an order with the server after the Alipay client reports success. It posts the
     * static orderNumber set by startAlipay together with the saved userid_locked setting. It
     * shows a success toast only when the JSON result field equals "success".
     */
    private void checkPayResult(String resultInfo) {
        NetUtils netUtils = NetUtils.getInstance();
        // ConcurrentSkipListMap keeps the form fields sorted by key, so they iterate as
        // order_number, then userid_locked.
        Map<String,String> postRequest = new ConcurrentSkipListMap<>();
        postRequest.put("order_number", orderNumber);
        postRequest.put("userid_locked", getPreferenceString("settings","userid_locked"));

        netUtils.postDataAsync("https://api.service.example/index.php/index2/pay/check_pay/",postRequest, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if(jsonObject.getString("result").equals("success")){
                        // The toast is posted with runOnUiThread, so it runs on the main thread
                        // whatever thread delivers onSuccess.
                        MemberCardActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showShortToast("支付成功");
                            }
                        });
                    }else {
                        MemberCardActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showShortToast("支付失败");
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or that lacks a result field, ends here with no
                    // toast.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // 网络请求失败
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_card);
        initViews();
    }

    /**
     *  初始化控件，数据
     */
    public void initViews() {
        //region-----实例化-------------
        navbar = getNavbar();
        titleText = navbar.getNavbarCentreTv();
        titleText.setText("天天充电");

        // num_id from the launching intent is later sent as the scan parameter of the detail
        // request; it is null if the extra was not set.
        numId = getIntent().getStringExtra("num_id");
        unionId = getPreferenceString("settings", "unionid");
        effectiveDateText = (TextView) findViewById(R.id.down);
        priceHtmlText = (TextView) findViewById(R.id.info4);
        keyPointText = (TextView) findViewById(R.id.text);
        payModeToggle = (ImageView) findViewById(R.id.click);
        descOneText1 = (TextView) findViewById(R.id.textView41);
        descOneText2 = (TextView) findViewById(R.id.textView44);
        descTwoText1 = (TextView) findViewById(R.id.textView42);
        descTwoText2 = (TextView) findViewById(R.id.textView45);
        descThreeText1 = (TextView) findViewById(R.id.textView43);
        descThreeText2 = (TextView) findViewById(R.id.textView46);
        chargingModeLayout = (LinearLayout) findViewById(R.id.model);
        buyButton = (TextView) findViewById(R.id.buy);
        // The buy button starts grey and is disabled a few steps below; only checking the pay-mode
        // box enables it.
        buyButton.setBackgroundResource(R.drawable.vip_bt_bg_g);
        vipLinkText = (TextView) findViewById(R.id.info3);
        //endregion---------------------------
        //region------------监听-------------------
        // 购买vip
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 弹出付款方式
                createPayDialog();
                // The popup is rebuilt on every tap, so it always reads the latest priceCents.
                showPayPopup();
                // While the popup is open, both the buy button and the pay-mode box are locked;
                // only the popup's close button unlocks them.
                buyButton.setEnabled(false);
                buyButton.setBackgroundResource(R.drawable.vip_bt_bg_g);
                payModeToggle.setEnabled(false);
            }
        });
        buyButton.setEnabled(false);
        // vip连接
        vipLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("flag", "vip");
                openActivity(MonthTextActivity.class, bundle);
            }
        });

        // 切换支付方式图标
        payModeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("ResourceAsColor")
            public void onClick(View v) {
                // Same two-state toggle as the login agreement box: payMode 2 means checked and is
                // the only state in which the buy button is enabled.
                if(payMode == 2){
                    payModeToggle.setBackgroundResource(R.mipmap.iv_paymode_noselect);
                    // 购买vip按钮不可点击
                    buyButton.setEnabled(false);
                    buyButton.setBackgroundResource(R.drawable.vip_bt_bg_g);
                    payMode = 1;
                }else{
                    payModeToggle.setBackgroundResource(R.mipmap.iv_paymode_select);
                    buyButton.setEnabled(true);
                    buyButton.setBackgroundResource(R.drawable.vip_bt_bg);
                    payMode = 2;
                }
            }
        });
        //endregion--------------------------------

        //把会员卡详情数据加载进去
        loadVipDetail();

    }

    /*
      把个人会员卡详情加载进去
     */
    private void loadVipDetail() {

        // Blank loading dialog; both the success and the failure callback dismiss it.
        showLoadingDialog("");
        NetUtils netUtils = NetUtils.getInstance();

        Map<String,String> keys = new ConcurrentSkipListMap<>();
        // The card id goes out under the key scan.
        keys.put("scan", numId);

        netUtils.postDataAsync("https://api.service.example/index.php/index2/scan/vip_detail/", keys, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                try {
                    // 获取对应的响应json信息
                    String json = response.body().string();
                    JSONObject jsonObject = new JSONObject(json);
                    // Only a code of "1" fills the page; any other code leaves the views
                    // untouched, and the loading dialog is already gone.
                    if ("1".equals(jsonObject.getString("code"))) {

                        // price is written here on the callback thread, while the display values
                        // are captured as finals and applied later on the UI thread. getInt and
                        // getDouble read the same field, so 1990 gives price 1990 and priceDouble
                        // 1990.0; a fractional value such as 19.5 would give price 19.
                        price = jsonObject.getInt("price");
                        final Double priceDouble = jsonObject.getDouble("price");
                        final String effectiveDate = jsonObject.getString("effective_date");
                        final String keyPoint = jsonObject.getString("key_point");
                        final String descOne1 = jsonObject.getString("descript_one_1");
                        final String descOne2 = jsonObject.getString("descript_one_2");
                        final String descTwo1 = jsonObject.getString("descript_two_1");
                        final String descTwo2 = jsonObject.getString("descript_two_2");
                        final String descThree1 = jsonObject.getString("descript_three_1");
                        final String descThree2 = jsonObject.getString("descript_three_2");
                        final String chargingMode = jsonObject.getString("charging_mode");
                        MemberCardActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Charging mode "2" shows the charging-rate row; any other value
                                // hides it.
                                if ("2".equals(chargingMode)) {
                                    // 控制充电费率层是否显示
                                    chargingModeLayout.setVisibility(View.VISIBLE);
                                } else {
                                    chargingModeLayout.setVisibility(View.GONE);
                                }
                                // 起始日期
                                effectiveDateText.setText(effectiveDate);
                                // priceCents keeps the unscaled number as text, for example
                                // "1990.0", for createPayDialog to reformat.
                                priceCents = priceDouble+"";
                                // The amount in cents is shown in yuan by dividing by 100, so
                                // 1990.0 renders as a small ¥ followed by a large 19.9.
                                priceHtmlText.setText(Html.fromHtml("<font ><small><small><small>￥</small></small></small></font>" +
                                        "<font ><big>" +
                                        priceDouble / 100 +
                                        "</big></font>"));
                                keyPointText.setText(keyPoint);
                                descOneText1.setText(descOne1);
                                descOneText2.setText(descOne2);
                                descTwoText1.setText(descTwo1);
                                descTwoText2.setText(descTwo2);
                                descThreeText1.setText(descThree1);
                                descThreeText2.setText(descThree2);

                            }
                        });

                    }
                } catch (JSONException e) {
                    // A missing field or a malformed body stops parsing here, so none of the views
                    // is updated.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
            }
        });
    }






    /**
     * Creates a WeChat Pay order on the server for price and a fixed description, then sends the
     * signed request the server returns to the WeChat client. The response must hold a requeststr
     * object and an order_number, which becomes orderNumber. The appid, noncestr, package,
     * partnerid, sign, timestamp and prepayid fields of requeststr are copied unchanged into a
     * PayReq.
     */
    private void startWechatPay() {
        NetUtils netUtils = NetUtils.getInstance();

        Map<String,String> keys = new ConcurrentSkipListMap<>();

        keys.put("userid_locked", getPreferenceString("settings","userid_locked"));
        // money is the int price from loadVipDetail, for example "1990"; before the detail
        // response arrives, the field is still 0.
        keys.put("money", price+"");
        keys.put("desc", "2@天天充电充值");

        netUtils.postDataAsync("https://api.service.example/WxpayAPI/getWXpay.php", keys, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                final String json = response.body().string();
                Log.i("code28",json+"===============================");
                try {
                    JSONObject responseObject = new JSONObject(json);
                    JSONObject requeststr = responseObject.getJSONObject("requeststr");
                    final String appid = requeststr.getString("appid");
                    final String noncestr = requeststr.getString("noncestr");
                    requeststr.getString("out_trade_no");
                    final String packages = requeststr.getString("package");
                    final String partnerid = requeststr.getString("partnerid");
                    final String sign = requeststr.getString("sign");
                    final String timestamp = requeststr.getString("timestamp");
                    final String prepayid = requeststr.getString("prepayid");
                    // The API object is created without an app id and then registered with the
                    // appid from the server response, so the id matches the signed request.
                    wxApi = WXAPIFactory.createWXAPI(MemberCardActivity.this, null);
                    wxApi.registerApp(appid);

                    // 启动微信支付
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // 创建微信PayRep对象
                            PayReq payReq = new PayReq();
                            // 微信分配的公众账号ID
                            payReq.appId = appid;
                            // 商户号
                            payReq.partnerId = partnerid;
                            // 预支付交易会话id
                            payReq.prepayId = prepayid;
                            // packageValue takes the server's package field as it is; the SDK
                            // field name differs from the JSON key.
                            payReq.packageValue = packages;
                            // 随机字符串
                            payReq.nonceStr = noncestr;
                            // 时间戳
                            payReq.timeStamp = timestamp;
                            // 签名
                            payReq.sign = sign;
                            wxApi.sendReq(payReq);
                        }
                    };

                    // orderNumber and WXPayEntryActivity.payType are both set before the thread
                    // that sends the request starts.
                    orderNumber = responseObject.getString("order_number");
                    WXPayEntryActivity.payType = "4";
                    // sendReq is issued from a new worker thread rather than from the network
                    // callback.
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                } catch (JSONException e) {
                    // Any missing key aborts here before the request is built, so nothing reaches
                    // WeChat and no message is shown.
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call call, IOException e) {
                // 网络请求失败
            }
        });

    }


    // 支付方式为支付宝时启动
    private void startAlipay() {
        // Asks the server for a signed Alipay order string for price, keeps the returned
        // order_number in orderNumber for checkPayResult, and runs the payment on a worker thread.
        NetUtils netUtils = NetUtils.getInstance();
        Map<String,String> keys = new ConcurrentSkipListMap<>();
        keys.put("userid_locked", getPreferenceString("settings","userid_locked"));
        keys.put("money", price+"");
        keys.put("desc", "2@天天充电充值");
        netUtils.postDataAsync("https://api.service.example/AlipayAPI/index.php", keys, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String json = response.body().string();
                Log.i("code27",json+"-----------------------------------------------");
                try {
                    JSONObject responseObject = new JSONObject(json);
                    orderNumber = responseObject.getString("order_number");
                    // Here requeststr is a plain string, the full signed order info, which is
                    // passed as it is to payV2; the WeChat endpoint returns an object under the
                    // same key instead.
                    final String requestStr = responseObject.getString("requeststr");
                    Log.i("code27",requestStr+"-----------------------------------------------");
                    // 启动支付宝支付
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // payV2 blocks until the Alipay flow finishes, so it runs on its own
                            // thread; the true argument asks the SDK to show its loading
                            // indicator.
                            PayTask payTask = new PayTask(MemberCardActivity.this);
                            Map<String,String> result = payTask.payV2(requestStr,true);
                            Log.i("msp",result.toString());
                            // The result map goes to payHandler under MSG_PAY_RESULT so that it is
                            // read on the main thread.
                            Message msg = new Message();
                            msg.what = MSG_PAY_RESULT;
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
                // Todo：进行异常处理
            }
        });
    }

    /**
     * Closes the page with the left-slide exit animation; the View parameter matches the signature
     * Android requires of a method named in a layout onClick attribute.
     */
    public void finishAc(View view) {
        finish();

        // overridePendingTransition has to follow finish directly for this exit animation to
        // apply.
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }


    /***
     *  显示付款窗口详情,并有动态效果
     */
    private void showPayPopup() {
        // Needs payPopup to have been built by createPayDialog first; the popup is anchored at the
        // bottom of the window's decor view with no offset.
        payPopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /*
        提前设定dialog的内容和样式
     */
    private void createPayDialog() {
        payDialogView = LayoutInflater.from(this).inflate(R.layout.bottom_payway_dialog, null, false);
        // The popup is sized to fill the whole window, and the animation style set below drives
        // how it appears and disappears.
        payPopup = new PopupWindow(payDialogView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // An empty BitmapDrawable gives the window a background, which, together with
        // setOutsideTouchable, lets outside touches and the back key dismiss it.
        payPopup.setBackgroundDrawable(new BitmapDrawable());
        payPopup.setOutsideTouchable(true);
        // 设置全屏可点击，点击后消失
        payPopup.setTouchable(true);
        payPopup.setAnimationStyle(R.style.MyPopWindowAnim);

        //region-----实例化控件--------------------------------------
        RelativeLayout wechatPayLayout = (RelativeLayout) payDialogView.findViewById(R.id.rl_wechat_pay);
        RelativeLayout aliPayLayout = (RelativeLayout) payDialogView.findViewById(R.id.rl_ali_pay);
        ImageView closeButton = (ImageView) payDialogView.findViewById(R.id.iv_close_pay);
        //微信前勾
        final ImageView wechatCheck = (ImageView) payDialogView.findViewById(R.id.iv_pop_wechat);
        //支付宝前勾
        final ImageView aliCheck = (ImageView) payDialogView.findViewById(R.id.iv_pop_ali);
        TextView confirmButton = (TextView) payDialogView.findViewById(R.id.tv_confirme_pay);
        TextView memberMoneyText = (TextView) payDialogView.findViewById(R.id.tv_member_money);
        // priceCents is only set after loadVipDetail succeeds; while it is empty, the amount text
        // stays as the layout defines it. For "1990.0" it shows (¥19.9).
        if (!StringHelper.isEmpty(priceCents)) {
            // 充值金额
            memberMoneyText.setText("(" + "\u00A5" + Float.valueOf(Float.valueOf(priceCents) / 100) + ")");
        }
        //endregion------------------------------------------------

        //region-----监听------------------------------------------
        // 关闭弹框
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing through this button is the only step that re-enables the buy button and
                // the pay-mode box locked by the buy click.
                payPopup.dismiss();
                buyButton.setEnabled(true);
                buyButton.setBackgroundResource(R.drawable.vip_bt_bg);
                payModeToggle.setEnabled(true);
            }
        });

        // 设置支付宝支付
        aliPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two check images act as a radio pair: selecting one clears the other.
                wechatCheck.setSelected(false);
                aliCheck.setSelected(true);

            }
        });


        // 设置微信支付
        wechatPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wechatCheck.setSelected(true);
                aliCheck.setSelected(false);
            }
        });


        // 支付按钮
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WeChat is tested first. After either start call the popup is dismissed, and the
                // buy button and pay-mode box stay locked. With neither option selected, only a
                // toast is shown and the popup stays open.
                if (wechatCheck.isSelected()) {
                    startWechatPay();
                    payPopup.dismiss();
                }
                else if (aliCheck.isSelected()) {
                    startAlipay();
                    payPopup.dismiss();
                }
                else{
                    ToastUtil.showToast("请选择正确的支付方式！");
                }

            }
        });

        //endregion------------------------------------------------

    }


}
