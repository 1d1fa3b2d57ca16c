/*
 * Checkout screen for buying one bike. It fetches the product details from the server and lets the
 * user choose between store pickup and shipping. It also lets the user choose WeChat Pay, Alipay
 * or an Alipay installment plan, then starts that payment. loadCartDetail fills the price fields
 * and two sets of parallel installment lists, then builds the adapter; the delivery options do
 * nothing until that adapter exists. The delivery mode decides the amount in money, which
 * installment rows are shown and whether shipping fields are sent. Each payment method posts an
 * order request, stores the returned orderNumber in a static field and launches the payment SDK on
 * a new thread; Alipay results come back through payHandler, which either verifies the order with
 * checkPay or cancels it with cancelOrder.
 */
package com.elnenia.charge.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.elnenia.charge.R;
import com.elnenia.charge.alipay.PayResult;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.utils.NetUtils;
import com.elnenia.charge.utils.ToastUtil;
import com.elnenia.charge.widget.Navbar;
import com.elnenia.charge.wxapi.WXPayEntryActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several fields are static: footMode, colorId, the shipping contact fields, addressText and
 * orderNumber. They outlive any single instance and other classes can see them, so values left by
 * an earlier visit to this screen are still in place when a new instance starts.
 */
public class SCOrderActivity extends BaseActivity2 {//购物车

    private TextView tvTitle;
    private TextView tvColor;
    private TextView tvNum;
    private TextView tvPrice;
    private TextView tvAddress;
    private RelativeLayout layoutWechat;
    private RelativeLayout layoutAli;
    private RelativeLayout layoutInstallment;
    private ImageView ivWechatPay;
    private ImageView ivAliPay;
    private ImageView ivDownSpend;
    private ImageView ivUpSpend;
    private ListView listInstallment;
    private TextView tvPay;
    /**
     * Item price as the server's string. It is parsed as a double for every total, and the shown
     * amount is that total divided by 100, e.g. "250000" shows as ￥2500 for shipping.
     */
    private String price;

    /**
     * Amount taken off price when footMode is "1" (store pickup); null until loadCartDetail
     * succeeds.
     */
    private String footPrice;
    /**
     * Index of the chosen installment row, kept as a string. getView compares it with position +
     * "" and the pay button parses it with Integer.parseInt to pick the period text. It starts at
     * "0", so the first row is selected by default.
     */
    private String selectedIndex = "0";

    private Navbar navbar;
    /**
     * Static handle to the most recently created instance, set at the start of initViews.
     */
    public static SCOrderActivity instance;
    /**
     * logistyTips, logistyNums and logistyRates are parallel lists for the shipping installment
     * options, with one entry per element of the server's logisty array, so index i in each
     * belongs to the same option.
     */
    private List logistyTips;
    private List logistyNums;
    private List logistyRates;
    private String payType = "0";//0代表用户没有选定支付方式，1代表微信支付，2代表支付宝支付，3代表花呗分期付款
    /**
     * Because this is static it is not reset when a new instance opens. loadCartDetail only forces
     * it to "2" when addressText is set; otherwise the last chosen mode carries over.
     */
    public static String footMode = "1";//1为到店自提，2为物流邮寄，默认为自提
    /**
     * Color id read from preferences in initViews and sent with every order and cancel request.
     */
    public static String colorId;

    /**
     * consignee, mobile, detailedAddress and address are only read in this class; they go into an
     * order request only when footMode is "2".
     */
    public static String consignee;
    public static String mobile;
    public static String detailedAddress;
    public static String address;

    private AlertDialog dialog;
    private IWXAPI wxApi;
    /**
     * Amount sent to the payment endpoints. It is formatted from the same double as the shown
     * price but without the division by 100, so it stays in the server's units; null until a total
     * has been computed.
     */
    private String money;
    private String remark;

    /**
     * Address as HTML text. Empty means no address: a shipping order is then refused, and the load
     * leaves footMode alone.
     */
    public static String addressText = "";
    private TextView tvMap;
    private ImageView ivOption1;
    private ImageView ivOption2;
    private ImageView ivBanner;
    public static String defaultText = "";
    private ImageView ivAddressArrow;
    private List classifyImages;
    private String colorFlag;
    /**
     * Pickup counterparts of the logisty lists, filled from the pick_foot array in the same index
     * order.
     */
    private List pickFootTips;
    private List pickFootNums;
    private List pickFootRates;
    private MyAdapter adapter;//分期列表适配器
    private TextView tvColorStock;//颜色库存
    /**
     * Stock count for the chosen color, read from preferences. At zero or below, the pay button
     * asks for confirmation first and the zero_sku hint is shown.
     */
    private int colorStock;//颜色库存
    private String zeroSku;//颜色库存提示语
    /**
     * Order number of the payment in progress. Each order request overwrites it, and checkPay and
     * cancelOrder read it, so it must be set before the payment SDK is started.
     */
    public static String orderNumber;
    /**
     * Minimum gap between accepted taps on the pay button, in milliseconds: 10000 ms is 10
     * seconds.
     */
    public static final int CLICK_INTERVAL_MS = 10000;
    /**
     * Static, so the throttle spans instances; its initial value of 0 lets the first tap through.
     */
    private static long lastClickTime;
    /**
     * Message.what used by the Alipay threads to hand their result map to payHandler.
     */
    private static final int PAY_RESULT_WHAT = 1;

    /**
     * Asks the server whether orderNumber was paid. On a "success" result it shows a toast, closes
     * this screen and opens AcivityProgressActivity on the UI thread; any other result cancels the
     * order. A network failure or malformed JSON leaves both the order and the screen unchanged.
     */
    private void checkPay(String resultInfo){
        NetUtils netUtils = NetUtils.getInstance();
        // Parameters go into a ConcurrentSkipListMap, which keeps its keys sorted; every request
        // in this class builds its parameters the same way.
        ConcurrentSkipListMap<String, String> _requestParams = new ConcurrentSkipListMap<>();
        _requestParams.put("order_number", orderNumber);
        _requestParams.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        String url = "https://api.bikeshop.example/index.php/index2/pay/check_pay/";
        netUtils.postDataAsync(url, _requestParams, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String dataStr = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(dataStr);
                    String result = jsonObject.getString("result");
                    // Only the exact string "success" counts as paid. If result is missing,
                    // getString throws, and the JSONException below is only printed.
                    if (result.equals("success")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showToast("支付成功");
                                // finish() runs before the next screen opens, so going back from
                                // that screen does not land on this checkout again.
                                finish();
                                openActivity(AcivityProgressActivity.class);
                            }
                        });
                    }else {
                        // Any other result is treated as unpaid, and the order is cancelled from
                        // this callback.
                        cancelOrder();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {

            }
        });
    }

    /**
     * Posts orderNumber as order_id and colorId as color to the cancel endpoint. It is called
     * after a non-"9000" Alipay status and after a payment check that does not return "success".
     */
    private void cancelOrder(){
        NetUtils netUtils = NetUtils.getInstance();
        ConcurrentSkipListMap<String, String> _requestParams = new ConcurrentSkipListMap<>();
        _requestParams.put("order_id", orderNumber);
        _requestParams.put("color", colorId);
        String url = "https://api.bikeshop.example/index.php/index2/buycar/cancle_order/";
        netUtils.postDataAsync(url, _requestParams, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String dataStr = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(dataStr);
                    String code = jsonObject.getString("code");
                    if (code.equals("1")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }else {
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

            @Override
            public void onFailure(Call call, IOException e) {
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scorder);
        initViews();
    }

    /**
     * Binds the views, wires every listener and finally starts loadCartDetail. The delivery
     * listeners need adapter, which exists only after that load succeeds. The pay button relies on
     * payType, footMode and addressText, which the other listeners and the load set.
     */
    private void initViews() {
        instance = this;
        navbar = getNavbar();
        navbar.setVisibility(View.GONE);
        // color_flag chooses the banner image, color_uid becomes colorId and color_num becomes the
        // stock count; all three are read from the "settings" preferences before any network call.
        colorFlag = getPreferenceString("settings", "color_flag");
        colorId = getPreferenceString("settings", "color_uid");
        colorStock = getPreferenceInt("settings", "color_num");
        tvColorStock = (TextView) findViewById(R.id.color_kc);
        ivOption1 = (ImageView) findViewById(R.id.iv1);
        ivOption2 = (ImageView) findViewById(R.id.iv2);
        ivBanner = (ImageView) findViewById(R.id.iv3);
        tvTitle = (TextView) findViewById(R.id.title);
        tvColor = (TextView) findViewById(R.id.color);
        tvColor.setText(getPreferenceString("settings", "color"));
        tvNum = (TextView) findViewById(R.id.num);
        tvPrice = (TextView) findViewById(R.id.price);
        tvAddress = (TextView) findViewById(R.id.address);
        ivAddressArrow = (ImageView) findViewById(R.id.ad);
        layoutWechat = (RelativeLayout) findViewById(R.id.rl1);//微信支付整体分区
        layoutAli = (RelativeLayout) findViewById(R.id.rl2);
        layoutInstallment = (RelativeLayout) findViewById(R.id.rl3);
        ivWechatPay = (ImageView) findViewById(R.id.iv_pop_wechat1);
        ivAliPay = (ImageView) findViewById(R.id.iv_bicycle_ali);
        ivDownSpend = (ImageView) findViewById(R.id.iv_down_spend);
        ivUpSpend = (ImageView) findViewById(R.id.iv_up_spend);
        listInstallment = (ListView) findViewById(R.id.lv_fq);
        tvPay = (TextView) findViewById(R.id.pay);
        tvMap = (TextView) findViewById(R.id.zt);
        tvMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(MapActivity.class);
            }
        });
        // Hidden until a delivery mode is applied; the load or the pickup option shows it when
        // footMode is "1".
        tvMap.setVisibility(View.GONE);

        ivOption1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // adapter is created only in the loadCartDetail UI callback. This guard makes the
                // option do nothing until price and footPrice have been parsed; without it
                // Double.parseDouble would receive a null price.
                if (adapter == null) {
                    return;//购车信息未加载
                }
                footMode = "1";
                tvMap.setVisibility(View.VISIBLE);
                ivOption1.setImageResource(R.mipmap.login_on);
                ivOption2.setImageResource(R.mipmap.login_off);
                tvAddress.setVisibility(View.GONE);
                ivAddressArrow.setVisibility(View.GONE);
                // getCount and getView read footMode, so the list must be refreshed to switch
                // between the pickup and shipping installment rows.
                adapter.notifyDataSetChanged();
                Double result = 0.0;
                // A pattern made only of '#' prints no grouping separators and drops trailing
                // zeros, so 2400.0 formats as "2400" and 2399.5 as "2399.5".
                DecimalFormat df = new DecimalFormat("###################.###########");
                // Example: price "250000" and footPrice "10000" give 240000 here. That shows as
                // ￥2400 and is sent as money "240000".
                if ("1".equals(footMode)) {
                    result = Double.parseDouble(price) - Double.parseDouble(footPrice);
                } else {
                    result = Double.parseDouble(price);
                }
                // The ￥ sign is drawn two sizes smaller than the amount, which is the total
                // divided by 100.
                tvPrice.setText(Html.fromHtml("<font ><small><small>￥</small></small></font>" + "<font >" + df.format(result / 100) + "</font>"));
                money = df.format(result);//金额赋值
            }
        });

        ivOption2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter == null) {
                    return;//购车信息未加载
                }
                // Shipping uses the full price with no footPrice deduction, and the address row
                // becomes visible and tappable.
                footMode = "2";
                tvMap.setVisibility(View.GONE);
                ivOption2.setImageResource(R.mipmap.login_on);
                ivOption1.setImageResource(R.mipmap.login_off);
                tvAddress.setVisibility(View.VISIBLE);
                ivAddressArrow.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                Double result = 0.0;
                DecimalFormat df = new DecimalFormat("###################.###########");
                if ("1".equals(footMode)) {
                    result = Double.parseDouble(price) - Double.parseDouble(footPrice);
                } else {
                    result = Double.parseDouble(price);
                }
                tvPrice.setText(Html.fromHtml("<font ><small><small>￥</small></small></font>" + "<font >" + df.format(result / 100) + "</font>"));
                money = df.format(result);//金额赋值
            }
        });
        // The address text and its arrow both open AddressActivity.
        tvAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(AddressActivity.class);
            }
        });

        ivAddressArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(AddressActivity.class);
            }
        });

        layoutWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing WeChat or Alipay collapses the installment list and shows the down
                // arrow. selectedIndex is kept, so reopening installments shows the earlier
                // choice.
                payType = "1";//微信支付
                ivWechatPay.setImageResource(R.mipmap.iv_paymode_select);
                ivAliPay.setImageResource(R.mipmap.iv_paymode_noselect);
                ivDownSpend.setVisibility(View.VISIBLE);
                ivUpSpend.setVisibility(View.GONE);
                listInstallment.setVisibility(View.GONE);
            }
        });

        layoutAli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = "2";//支付宝支付
                ivAliPay.setImageResource(R.mipmap.iv_paymode_select);
                ivWechatPay.setImageResource(R.mipmap.iv_paymode_noselect);
                ivDownSpend.setVisibility(View.VISIBLE);
                ivUpSpend.setVisibility(View.GONE);
                listInstallment.setVisibility(View.GONE);
            }
        });

        // Each tap sets payType "3" but toggles the list, so a second tap hides the options while
        // installment stays the chosen method.
        layoutInstallment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = "3";//花呗分期付款
                ivAliPay.setImageResource(R.mipmap.iv_paymode_noselect);
                ivWechatPay.setImageResource(R.mipmap.iv_paymode_noselect);
                ivUpSpend.setVisibility(View.VISIBLE);
                ivDownSpend.setVisibility(View.GONE);
                if (listInstallment.getVisibility() == View.GONE) {
                    listInstallment.setVisibility(View.VISIBLE);
                } else {
                    listInstallment.setVisibility(View.GONE);
                }
            }
        });

        tvPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timestamp is stored before any other check. A tap that is then refused for a
                // missing payment method or address still blocks another attempt for 10 seconds.
                long currentTime = System.currentTimeMillis();
                if ((currentTime - lastClickTime) > CLICK_INTERVAL_MS){
                    lastClickTime = currentTime;
                }else {
                    ToastUtil.showToast("请不要连续点击支付");
                    return;
                }
                // With no stock, the user must confirm in a dialog before the same dispatch runs;
                // cancelling or dismissing the dialog starts nothing.
                if (colorStock<=0){//当前颜色的自行车库存为0
                    new AlertDialog.Builder(SCOrderActivity.this).setTitle("提示").setIcon(R.mipmap.logo).setMessage("*该颜色车辆暂无库存，是否确认预定？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A pickup order goes straight to the chosen payment method. payType
                            // "0" means none was picked, so only a toast is shown.
                            if ("1".equals(footMode)) {
                                if ("1".equals(payType)) {//如果选择自提，则微信支付
                                    payWithWechat();
                                } else if ("2".equals(payType)) {//如果选择自提，则支付宝支付
                                    payWithAlipay();
                                } else if ("3".equals(payType)) {
                                    if ("1".equals(footMode)) {
                                        // The installment period sent to the server is the tips
                                        // text of the selected row, taken from the list that
                                        // matches footMode; e.g. selectedIndex "2" with pickup
                                        // uses pickFootTips.get(2).
                                        payInstallment(pickFootTips.get(Integer.parseInt(selectedIndex)).toString());//按期数的序列号获取字符串去换“期”
                                    } else {
                                        payInstallment(logistyTips.get(Integer.parseInt(selectedIndex)).toString());//按期数的序列号获取字符串去换“期”
                                    }
                                }else{
                                    ToastUtil.showToast("请选择支付方式");
                                }
                            } else {//如果选择物流配送
                                // Shipping requires addressText. Once it is present, the payment
                                // branches are the same as for pickup.
                                if ("".equals(addressText)) {//并没有填写地址
                                    ToastUtil.showToast("请填写地址信息");
                                } else {//选择物流配送，并且填写了地址
                                    if ("1".equals(payType)) {//如果选择物流配送，并且已经填了地址，则微信支付
                                        payWithWechat();
                                    } else if ("2".equals(payType)) {//如果选择物流配送，并且已经填了地址，则支付宝支付
                                        payWithAlipay();
                                    } else if ("3".equals(payType)) {
                                        if ("1".equals(footMode)) {
                                            payInstallment(pickFootTips.get(Integer.parseInt(selectedIndex)).toString());//按期数的序列号获取字符串去换“期”
                                        } else {
                                            payInstallment(logistyTips.get(Integer.parseInt(selectedIndex)).toString());//按期数的序列号获取字符串去换“期”
                                        }
                                    }else{
                                        ToastUtil.showToast("请选择支付方式");
                                    }
                                }
                            }
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            }).show();
                }else {
                    // Same dispatch as the dialog's positive button, run directly when the color
                    // is in stock.
                    if ("1".equals(footMode)) {
                        if ("1".equals(payType)) {//如果选择自提，则微信支付
                            payWithWechat();
                        } else if ("2".equals(payType)) {//如果选择自提，则支付宝支付
                            payWithAlipay();
                        } else if ("3".equals(payType)) {
                            if ("1".equals(footMode)) {
                                payInstallment(pickFootTips.get(Integer.parseInt(selectedIndex)).toString());//按期数的序列号获取字符串去换“期”
                            } else {
                                payInstallment(logistyTips.get(Integer.parseInt(selectedIndex)).toString());//按期数的序列号获取字符串去换“期”
                            }
                        }else{
                            ToastUtil.showToast("请选择支付方式");
                        }
                    } else {//如果选择物流配送
                        if ("".equals(addressText)) {//并没有填写地址
                            ToastUtil.showToast("请填写地址信息");
                        } else {//选择物流配送，并且填写了地址
                            if ("1".equals(payType)) {//如果选择物流配送，并且已经填了地址，则微信支付
                                payWithWechat();
                            } else if ("2".equals(payType)) {//如果选择物流配送，并且已经填了地址，则支付宝支付
                                payWithAlipay();
                            } else if ("3".equals(payType)) {
                                if ("1".equals(footMode)) {
                                    payInstallment(pickFootTips.get(Integer.parseInt(selectedIndex)).toString());//按期数的序列号获取字符串去换“期”
                                } else {
                                    payInstallment(logistyTips.get(Integer.parseInt(selectedIndex)).toString());//按期数的序列号获取字符串去换“期”
                                }
                            }else{
                                ToastUtil.showToast("请选择支付方式");
                            }
                        }
                    }
                }
            }
        });
        // Called last, after every listener is attached.
        loadCartDetail();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen; the event is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Picasso loads the image at url into the banner view asynchronously.
     */
    public void loadBanner(String url) {
        Picasso.with(getApplicationContext()).load(url)
                .into(ivBanner);
    }

    /**
     * Fetches the product detail and parses price, footPrice, zero_sku, the two installment arrays
     * and the image list on the callback thread, then applies them on the UI thread. A JSON error
     * stops parsing before the UI step, so adapter stays null and the delivery options stay inert.
     * On a network failure only the loading dialog is closed.
     */
    private void loadCartDetail() {
        showLoadingDialog("");
        ConcurrentSkipListMap<String, String> _requestParams = new ConcurrentSkipListMap<>();
        // The request carries no parameters.
        NetUtils.getInstance().postDataAsync("https://api.bikeshop.example/index.php/index2/buycar/car_detail", _requestParams, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                String dataStr = response.body().string();
                Log.i("code27", dataStr + "--------------------创建购车信息--------------------");
                try {
                    JSONObject jsonObject = new JSONObject(dataStr);
                    final String title = jsonObject.getString("title");
                    final String subtitle = jsonObject.getString("subtitle");
                    price = jsonObject.getString("price");
                    final String tips = jsonObject.getString("tips");
                    footPrice = jsonObject.getString("foot_price");
                    zeroSku = jsonObject.getString("zero_sku");
                    // Reading the field with getString and parsing the result accepts either a
                    // nested JSON array or a string holding array text.
                    final JSONArray logistyArray = new JSONArray(jsonObject.getString("logisty"));
                    final JSONArray pickFootArray = new JSONArray(jsonObject.getString("pick_foot"));
                    logistyTips = new ArrayList();
                    pickFootTips = new ArrayList();
                    logistyNums = new ArrayList();
                    pickFootNums = new ArrayList();
                    logistyRates = new ArrayList();
                    pickFootRates = new ArrayList();
                    // Each entry needs tips, num and rate; a missing key throws JSONException and
                    // aborts the whole load.
                    for (int i = 0; i < logistyArray.length(); i++) {
                        JSONObject temp = logistyArray.getJSONObject(i);
                        final String logistyTip = temp.getString("tips");
                        final String logistyNum = temp.getString("num");
                        final String logistyRate = temp.getString("rate");
                        logistyTips.add(logistyTip);
                        logistyNums.add(logistyNum);
                        logistyRates.add(logistyRate);
                    }
                    for (int i = 0; i < pickFootArray.length(); i++) {
                        JSONObject temp = pickFootArray.getJSONObject(i);
                        final String pickFootTip = temp.getString("tips");
                        final String pickFootNum = temp.getString("num");
                        final String pickFootRate = temp.getString("rate");
                        pickFootTips.add(pickFootTip);
                        pickFootNums.add(pickFootNum);
                        pickFootRates.add(pickFootRate);
                    }
                    final JSONArray classifyImgArray = new JSONArray(jsonObject.getString("classify_img"));

                    //处理图片
                    classifyImages = new ArrayList();
                    for (int i = 0; i < classifyImgArray.length(); i++) {
                        JSONObject temp = classifyImgArray.getJSONObject(i);
                        final String url = temp.getString("img");
                        classifyImages.add(url);
                    }
                    // View changes are posted to the UI thread because this callback may run on
                    // another thread. The fields parsed above are assigned before this runnable is
                    // queued.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Creating the adapter here is what turns on the delivery option
                            // listeners.
                            adapter = new MyAdapter();
                            listInstallment.setAdapter(adapter);
                            listInstallment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The position is stored as a string to match how getView
                                    // compares it and how the pay button parses it.
                                    selectedIndex = position + "";
                                    adapter.notifyDataSetChanged();
                                }
                            });

                            tvColorStock.setText(zeroSku);
                            // The zero_sku hint text is always set, but it is shown only when
                            // colorStock is 0 or less.
                            if (colorStock<=0){
                                tvColorStock.setVisibility(View.VISIBLE);//如果颜色库存为0，则显示提示语
                            }

                            // color_flag "1" takes image 0, "2" takes image 1, and any other
                            // value, including empty, takes image 2, so classify_img needs at
                            // least three entries for that last case.
                            if ("1".equals(colorFlag)) {
                                loadBanner(classifyImages.get(0).toString());
                            } else if ("2".equals(colorFlag)) {
                                loadBanner(classifyImages.get(1).toString());
                            } else {
                                loadBanner(classifyImages.get(2).toString());
                            }
                            // A saved address switches the mode to shipping before the total is
                            // computed, so the shown price is the full price.
                            if (!"".equals(addressText)) {
                                footMode = "2";//已填地址，按物流邮寄计价
                            }
                            Double result = 0.0;
                            DecimalFormat df = new DecimalFormat("###################.###########");
                            if ("1".equals(footMode)) {
                                ivOption1.setImageResource(R.mipmap.login_on);
                                ivOption2.setImageResource(R.mipmap.login_off);
                                tvMap.setVisibility(View.VISIBLE);
                                tvAddress.setVisibility(View.GONE);
                                ivAddressArrow.setVisibility(View.GONE);
                                adapter.notifyDataSetChanged();
                                // The pickup total is price minus footPrice; the pickup option
                                // listener works through the same calculation.
                                result = Double.parseDouble(price) - Double.parseDouble(footPrice);
                            } else {
                                ivOption2.setImageResource(R.mipmap.login_on);
                                ivOption1.setImageResource(R.mipmap.login_off);
                                tvMap.setVisibility(View.GONE);
                                tvAddress.setVisibility(View.VISIBLE);
                                ivAddressArrow.setVisibility(View.VISIBLE);
                                adapter.notifyDataSetChanged();
                                result = Double.parseDouble(price);
                            }
                            tvPrice.setText(Html.fromHtml("<font ><small><small>￥</small></small></font>" + "<font >" + df.format(result / 100) + "</font>"));
                            money = df.format(result);//金额赋值
                            // Title and a smaller subtitle share one TextView, separated by
                            // spaces.
                            tvTitle.setText(Html.fromHtml("<font >" + title + "        </font>" + "<font ><small>" + subtitle + "</small></font>"));
                            tvNum.setText("数量：X1");

                            // When an address exists, it is shown as HTML in the address row; the
                            // mode and icon changes repeat what the shipping branch above already
                            // set.
                            if (!"".equals(addressText)) {
                                tvAddress.setGravity(Gravity.CENTER_VERTICAL);
                                tvAddress.setText(Html.fromHtml(addressText));
                                footMode = "2";
                                ivOption2.setImageResource(R.mipmap.login_on);
                                ivOption1.setImageResource(R.mipmap.login_off);
                                tvMap.setVisibility(View.GONE);
                                tvAddress.setVisibility(View.VISIBLE);
                                ivAddressArrow.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch (JSONException e) {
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
     * Lists the installment options for the current footMode. Every lookup checks footMode, so a
     * mode change only needs notifyDataSetChanged. It reads the lists filled in loadCartDetail and
     * is created only there.
     */
    public class MyAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getItemList(position);
        }
        @Override
        public int getCount() {
            // The row count is the size of pickFootTips for pickup, otherwise the size of
            // logistyTips.
            return ("1".equals(footMode) ? pickFootTips : logistyTips).size();
        }
        public List getItemList(int position) {
            return (List) logistyTips.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        /**
         * Fills a row with the num and rate text of the option at position, from the lists for the
         * current mode, and marks it selected when position equals selectedIndex.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and then reused, and the ViewHolder in the tag saves repeated
            // findViewById calls.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.lv_fq_item, null);
                holder = new ViewHolder();
                holder.tvMoneys = (TextView) convertView.findViewById(R.id.tv_fq_moneys);
                holder.tvServiceFee = (TextView) convertView.findViewById(R.id.tv_sxf);
                holder.ivSelect = (ImageView) convertView.findViewById(R.id.iv_fq_select);
                holder.layout = (RelativeLayout) convertView.findViewById(R.id.rl);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if ("1".equals(footMode)){
                holder.tvMoneys.setText(pickFootNums.get(position).toString());
                holder.tvServiceFee.setText(pickFootRates.get(position).toString());
            }else{
                holder.tvMoneys.setText(logistyNums.get(position).toString());
                holder.tvServiceFee.setText(logistyRates.get(position).toString());
            }

            // Only the row whose position string equals selectedIndex gets the select icon. The
            // background is cleared in both cases, so only the image resource is drawn.
            if (selectedIndex.equals(position + "")) {
                holder.ivSelect.setBackground(null);
                holder.ivSelect.setImageResource(R.mipmap.iv_paymode_select);
            } else {
                holder.ivSelect.setBackground(null);
                holder.ivSelect.setImageResource(R.mipmap.iv_paymode_noselect);
            }
            return convertView;
        }
    }
    /**
     * Cache of a row's views, stored as the tag of each inflated row.
     */
    class ViewHolder {
        public RelativeLayout layout;
        public TextView tvMoneys;
        public TextView tvServiceFee;
        public ImageView ivSelect;
    }

    /**
     * Creates an order at the WeChat endpoint and sends the returned prepay parameters to WeChat.
     * Unlike the Alipay paths, nothing here posts to payHandler; the method sets orderNumber and
     * WXPayEntryActivity.payType to "5" before the request thread starts.
     */
    private void payWithWechat() {
        showLoadingDialog("");
        NetUtils netUtils = NetUtils.getInstance();
        ConcurrentSkipListMap<String, String> _requestParams = new ConcurrentSkipListMap<>();
        _requestParams.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        _requestParams.put("money", money + "");
        _requestParams.put("desc", "9@天天充电充值");
        // is_foots "1" marks pickup. Shipping ("2") also sends the consignee, mobile, address and
        // detailed fields, and the same rule holds in the other two payment methods.
        if ("1".equals(footMode)) {
            _requestParams.put("is_foots", "1");
        } else {
            _requestParams.put("is_foots", "2");
            _requestParams.put("consignee", consignee);
            _requestParams.put("mobile", mobile);
            _requestParams.put("address", address);
            _requestParams.put("detailed", detailedAddress);
        }
        _requestParams.put("color", colorId);
        String url = "https://api.bikeshop.example/WxpayAPI/getWXpaytwo.php";
        netUtils.postDataAsync(url, _requestParams, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                String dataStr = response.body().string();
                Log.i("code28", dataStr + "===============================");
                try {
                    JSONObject jsonObject = new JSONObject(dataStr);
                    // requeststr holds the fields of a WeChat PayReq. If one is missing,
                    // JSONException is thrown; no request is sent and orderNumber keeps its
                    // earlier value.
                    JSONObject payParams = jsonObject.getJSONObject("requeststr");
                    final String appId = payParams.getString("appid");
                    final String nonceStr = payParams.getString("noncestr");
                    final String outTradeNo = payParams.getString("out_trade_no");
                    final String packageValue = payParams.getString("package");
                    final String partnerId = payParams.getString("partnerid");
                    final String sign = payParams.getString("sign");
                    final String timeStamp = payParams.getString("timestamp");
                    final String prepayId = payParams.getString("prepayid");
                    // The API object is registered with the appid from the response before sendReq
                    // uses it.
                    wxApi = WXAPIFactory.createWXAPI(SCOrderActivity.this, null);
                    wxApi.registerApp(appId);
                    // 调起微信支付
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            //调取微信支付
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
                    // orderNumber and the payType flag are set before the thread starts, so both
                    // are in place when the payment request is sent.
                    orderNumber = jsonObject.getString("order_number");
                    WXPayEntryActivity.payType = "5";
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                } catch (JSONException e) {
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
     * Created as a field while the activity is constructed on the main thread, so handleMessage
     * runs on the main thread and can show a Toast. It receives the map produced by payV2 from
     * both Alipay paths.
     */
    Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PAY_RESULT_WHAT: {
                    // The Alipay thread places its result map in msg.obj.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // A 9000 status is not taken as final: checkPay asks the server to confirm
                        // before the screen closes.
                        checkPay(resultInfo);
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        cancelOrder();
                        Toast.makeText(SCOrderActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Creates an order at the Alipay endpoint with the same fields as payWithWechat, then passes
     * the returned order string to the Alipay SDK.
     */
    private void payWithAlipay() {
        showLoadingDialog("");
        NetUtils netUtils = NetUtils.getInstance();
        ConcurrentSkipListMap<String, String> _requestParams = new ConcurrentSkipListMap<>();
        _requestParams.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        _requestParams.put("money", money + "");
        _requestParams.put("desc", "9@天天充电充值");
        if ("1".equals(footMode)) {
            _requestParams.put("is_foots", "1");
        } else {
            _requestParams.put("is_foots", "2");
            _requestParams.put("consignee", consignee);
            _requestParams.put("mobile", mobile);
            _requestParams.put("address", address);
            _requestParams.put("detailed", detailedAddress);
        }
        _requestParams.put("color", colorId);
        String url = "https://api.bikeshop.example/AlipayAPI/indextwo.php";
        netUtils.postDataAsync(url, _requestParams, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                String dataStr = response.body().string();
                Log.i("code27", dataStr + "-----------------------------------------------");
                try {
                    JSONObject jsonObject = new JSONObject(dataStr);
                    // orderNumber is stored before the pay thread starts, so checkPay or
                    // cancelOrder in payHandler sends the right order.
                    orderNumber = jsonObject.getString("order_number");
                    final String requestStr = jsonObject.getString("requeststr");
                    Log.i("code27", requestStr + "-----------------------------------------------");
                    // 调起支付宝支付
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // payV2 blocks until the Alipay flow ends, so it runs on its own
                            // thread; the true argument asks the SDK to show its loading
                            // indicator.
                            PayTask alipay = new PayTask(SCOrderActivity.this);
                            Map<String, String> result = alipay.payV2(requestStr, true);
                            Log.i("msp", result.toString());
                            Message msg = new Message();
                            msg.what = PAY_RESULT_WHAT;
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
                dismissLoadingDialog();
            }
        });
    }

    /**
     * Installment version of payWithAlipay. It uses the same endpoint and fields plus hb, built
     * from the period, and a desc prefix of "8@" instead of "9@". Its result takes the same
     * payHandler path.
     */
    private void payInstallment(String period) {
        showLoadingDialog("");
        Log.i("code27", period + "-----------期数------------");
        NetUtils netUtils = NetUtils.getInstance();
        ConcurrentSkipListMap<String, String> _requestParams = new ConcurrentSkipListMap<>();
        _requestParams.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        // For a selected row whose tips text were "6", hb would be "1@6".
        _requestParams.put("hb", "1@" + period);//期数
        _requestParams.put("money", money);
        _requestParams.put("desc", "8@天天充电充值");
        if ("1".equals(footMode)) {
            _requestParams.put("is_foots", "1");
        } else {
            _requestParams.put("is_foots", "2");
            _requestParams.put("consignee", consignee);
            _requestParams.put("mobile", mobile);
            _requestParams.put("address", address);
            _requestParams.put("detailed", detailedAddress);
        }
        _requestParams.put("color", colorId);
        String url = "https://api.bikeshop.example/AlipayAPI/indextwo.php";
        netUtils.postDataAsync(url, _requestParams, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                String dataStr = response.body().string();
                Log.i("code27", dataStr + "-----------------------------------------------");
                try {
                    JSONObject jsonObject = new JSONObject(dataStr);
                    final String requestStr = jsonObject.getString("requeststr");
                    orderNumber = jsonObject.getString("order_number");
                    Log.i("code27", requestStr + "-----------------------------------------------");
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(SCOrderActivity.this);
                            Map<String, String> result = alipay.payV2(requestStr, true);
                            Log.i("msp", result.toString());
                            Message msg = new Message();
                            msg.what = PAY_RESULT_WHAT;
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
                dismissLoadingDialog();
            }
        });
    }
}
