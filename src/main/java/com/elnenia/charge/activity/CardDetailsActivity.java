/*
 * Shows the details of a card being bought and takes payment for it through either WeChat Pay or
 * Alipay. Card data arrives as string extras on the launching intent and is kept in fields,
 * together with the user's stored unionid. bindViews turns those fields into backgrounds, prices
 * and dates, and both payment methods reuse them to build their requests. Confirming posts the
 * amount and card id to a payment server, then hands the returned order data to the chosen SDK on
 * a new thread. Alipay results come back through the handler, which asks the server to confirm
 * success before reporting it; WeChat requests are only sent from here.
 */
package com.elnenia.charge.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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
import com.elnenia.charge.wxapi.WXPayEntryActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CardDetailsActivity extends BaseActivity2 implements View.OnClickListener{

    /**
     * Message ids for handler: the first carries the Alipay SDK result map, and the other two
     * report the outcome of the server-side Alipay check.
     */
    private static final int MSG_ALI_PAY = 1;
    public static final int MSG_PAY_SUCCESS = 101;
    public static final int MSG_PAY_FAILED = 102;
    private RelativeLayout cardLayout;
    private ImageView cardTitleImage;
    private TextView originalPriceText;
private TextView cutLineText;
private TextView firstBuyText;
private TextView descText;
private TextView firstPriceText;
private TextView effectiveDateText;
private TextView cardDescText;
private RelativeLayout wechatPayLayout;
private RelativeLayout aliPayLayout;
private ImageView wechatCheck;
    private ImageView aliCheck;
    private RelativeLayout confirmPayLayout;
    private TextView totalPriceText;
    /**
     * Long card description from the intent, kept apart from desc, which fills the short
     * description line.
     */
    private String description;

    private String cardType;
    private String buyTime;
    private String desc;
    private String endTime;
    private String price;
    private String unitPrice;
    private String cardId;
    private String hadBought;
    /**
     * User id read from preferences and sent with every payment request and with the Alipay status
     * check.
     */
    private String unionId;
private IWXAPI wxApi;
 /**
  * The pattern "0" formats with no decimals, so an amount in hundredths is rounded to a whole
  * number.
  */
 private DecimalFormat decimalFormat;

    /**
     * Created on the main thread while the activity is constructed, so messages posted from the
     * payment threads are handled there, where toasts are allowed.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ALI_PAY:
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();

                    String resultStatus = payResult.getResultStatus();

                    // Only the status string "9000" goes on to ask the server whether the payment
                    // was recorded; every other status shows the failure toast at once.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        checkAlipayStatus();
                    } else {
                        Toast.makeText(getApplicationContext(), "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MSG_PAY_SUCCESS:
                    showShortToast("支付成功");
                    break;
                case MSG_PAY_FAILED:
                    showShortToast("支付失败");
                    break;
            }
        }
    };

    /**
     * Asks the payment server for this user's Alipay result. A result of "success" sends
     * MSG_PAY_SUCCESS and anything else sends MSG_PAY_FAILED. Network errors and unparsable
     * replies send nothing, so no toast appears.
     */
    private void checkAlipayStatus() {
        NetUtils netUtils=NetUtils.getInstance();
        Map<String, String> map = new ConcurrentSkipListMap<>();
        map.put("unionId", unionId);
        netUtils.postDataAsync("https://pay.charging.example/index.php/home/login/checkalipay", map, new NetUtils.MyNetCall() {

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String jsonData = response.body().string();
                Log.i("code27", jsonData + "----------------访问支付宝查询接口-----------------");
                JSONObject json =null;
                try {
                    json = new JSONObject(jsonData);
                    String result = json.getString("result");
                    if (result.equals("success")) {
                        handler.sendEmptyMessage(MSG_PAY_SUCCESS);
                    } else {
                        handler.sendEmptyMessage(MSG_PAY_FAILED);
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


    //购卡详情
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buycard_details);
        unionId = getPreferenceString("settings", "unionid");
         decimalFormat=new DecimalFormat("0");
        Intent intent = getIntent();
        cardType = intent.getStringExtra("cardtype");
        buyTime = intent.getStringExtra("buytime");
        desc = intent.getStringExtra("des");
        endTime = intent.getStringExtra("endtime");
        price = intent.getStringExtra("price");
        unitPrice = intent.getStringExtra("uprice");
        cardId = intent.getStringExtra("cid");
        hadBought = intent.getStringExtra("had");
        description = intent.getStringExtra("description");
        // bindViews reads the extras stored above, so it must run after them.
        bindViews();
    }

    private void bindViews() {
        setTitleText(R.string.text_title_purchase_details);
        cardLayout = (RelativeLayout) findViewById(R.id.rl_month_card9);
        cardTitleImage = (ImageView) findViewById(R.id.iv_month_text9);
        originalPriceText = (TextView) findViewById(R.id.tv_original_coast9);
        cutLineText = (TextView) findViewById(R.id.tv_cut_line);
        firstBuyText = (TextView) findViewById(R.id.tv_first_buy9);
        descText = (TextView) findViewById(R.id.tv_des9);
        firstPriceText = (TextView) findViewById(R.id.tv_first_coast9);
        effectiveDateText = (TextView) findViewById(R.id.tv_effective_date9);
        cardDescText = (TextView) findViewById(R.id.tv_card_description9);
        wechatPayLayout = (RelativeLayout) findViewById(R.id.rl_wechat_pay9);
        wechatCheck = (ImageView) findViewById(R.id.iv_wechat_pay9);
        aliPayLayout = (RelativeLayout) findViewById(R.id.rl_ali_pay9);
        aliCheck = (ImageView) findViewById(R.id.iv_ali_pay9);
        totalPriceText = (TextView) findViewById(R.id.tv_all_pay);
        // WeChat is preselected, so confirming without touching either row pays through WeChat.
        wechatCheck.setSelected(true);
        aliCheck.setSelected(false);
        confirmPayLayout = (RelativeLayout) findViewById(R.id.rl_confirm_pay9);
        // Types "1" to "3" pick matching card artwork; any other value keeps the layout's default
        // backgrounds.
        if (cardType.equals("1")) {
            cardLayout.setBackground(getResources().getDrawable(R.mipmap.month_card_buy));
            cardTitleImage.setBackground(getResources().getDrawable(R.mipmap.charge_month_card));
        } else if (cardType.equals("2")) {
            cardLayout.setBackground(getResources().getDrawable(R.mipmap.quarter_card_buy));
            cardTitleImage.setBackground(getResources().getDrawable(R.mipmap.charge_quarter_card));
        } else if (cardType.equals("3")) {
            cardLayout.setBackground(getResources().getDrawable(R.mipmap.year_card_buy));
            cardTitleImage.setBackground(getResources().getDrawable(R.mipmap.charge_year_card));
        }
        // A hadBought of "1" shows only the regular price. Any other value shows the
        // struck-through original price next to the first-purchase unitPrice.
        if (hadBought.equals("1")) {
            originalPriceText.setVisibility(View.GONE);
            cutLineText.setVisibility(View.GONE);
            firstBuyText.setText("¥");
            firstPriceText.setText(price);
        } else {
            originalPriceText.setVisibility(View.VISIBLE);
            originalPriceText.setText("¥" + price);
            cutLineText.setVisibility(View.VISIBLE);
            firstBuyText.setVisibility(View.VISIBLE);
            firstPriceText.setText(unitPrice);
        }
        descText.setText(desc);
        effectiveDateText.setText(buyTime + "-" + endTime);
        cardDescText.setText(description);
        // The total keys on "0" instead: only "0" shows unitPrice, and any other value, "1"
        // included, shows price. startAliPay and startWeChatPay charge by the same rule.
        if (hadBought.equals("0")) {
            totalPriceText.setText(unitPrice);
        } else {
            totalPriceText.setText(price);
        }

        wechatPayLayout.setOnClickListener(this);
        aliPayLayout.setOnClickListener(this);
        confirmPayLayout.setOnClickListener(this);
    }

    /**
     * It is public with a single View parameter, the form an android:onClick layout attribute
     * calls. The transition call follows finish so that it applies to this exit.
     */
    public void finishAc(View v) {
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    @Override
    public void onClick(View v) {
        // The two payment rows act as a radio pair, since selecting one clears the other. Confirm
        // reads only the WeChat mark to choose the method.
        switch (v.getId()) {
            case R.id.rl_wechat_pay9:
                wechatCheck.setSelected(true);
                 aliCheck.setSelected(false);
                break;
            case R.id.rl_ali_pay9:
                wechatCheck.setSelected(false);
                aliCheck.setSelected(true);
                break;
            case R.id.rl_confirm_pay9:
                if (wechatCheck.isSelected()) {
                    startWeChatPay();
                } else {
                    startAliPay();
                }
                break;
        }
    }

    private void startAliPay() {
        NetUtils netUtils=NetUtils.getInstance();
        Map<String, String> map = new ConcurrentSkipListMap<>();
        map.put("unionId", unionId);
        // The price string is parsed as a float, multiplied by 100 and formatted without decimals.
        // For example, "19.9" gives about 1989.9999 as a float, which rounds to "1990". A
        // non-numeric price throws NumberFormatException here.
        if (hadBought.equals("0")) {
            float amount = Float.parseFloat(unitPrice);
            map.put("money", String.valueOf(decimalFormat.format(amount * 100)));
        } else {
            float amount = Float.parseFloat(price);
            map.put("money", String.valueOf(decimalFormat.format(amount * 100)));

        }
        // The description joins a fixed prefix and the card id with @ separators.
        map.put("desc", "1@买卡@" + cardId);
        netUtils.postDataAsync("https://pay.charging.example/AlipayAPI/index.php", map, new NetUtils.MyNetCall() {

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String jsonData = response.body().string();
                Log.i("code27", jsonData + "-----------------------------------------------");
                JSONObject json = null;
                try {
                    json = new JSONObject(jsonData);
                    // The string under requeststr is passed unchanged to the Alipay SDK.
                    final String requestStr = json.getString("requeststr");
                    Log.i("code27", requestStr + "-----------------------------------------------");
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // payV2 blocks until the payment flow ends, so it runs on its own
                            // thread; the result map then goes to the handler as MSG_ALI_PAY.
                            PayTask alipay = new PayTask(CardDetailsActivity.this);
                            Map<String, String> result = alipay.payV2(requestStr, true);
                            Log.i("msp", result.toString());
                            Message msg = new Message();
                            msg.what = MSG_ALI_PAY;
                            msg.obj = result;
                            handler.sendMessage(msg);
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

    private void startWeChatPay() {
        NetUtils netUtils=NetUtils.getInstance();
        Map<String, String> map = new ConcurrentSkipListMap<>();
        map.put("unionId", unionId);
        if (hadBought.equals("0")) {
            float amount = Float.parseFloat(unitPrice);
            map.put("money", String.valueOf(decimalFormat.format(amount * 100)));
        } else {
            float amount = Float.parseFloat(price);
            map.put("money", String.valueOf(decimalFormat.format(amount * 100)));
        }
        map.put("desc", "1@买卡@" + cardId);
        netUtils.postDataAsync("https://pay.charging.example/WxpayAPI/getWXpay.php", map, new NetUtils.MyNetCall() {

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String jsonData = response.body().string();


                try {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    // The WeChat order fields arrive as a nested object under requeststr. Each
                    // getString throws JSONException when its key is absent, so a reply missing
                    // any of these fields, out_trade_no included, sends no request.
                    final JSONObject json =jsonObject.getJSONObject("requeststr");
                    final String appId=json.getString("appid");
                    final String nonceStr=json.getString("noncestr");
                    json.getString("out_trade_no");
                    final String packageValue=json.getString("package");
                    final String partnerId=json.getString("partnerid");
                    final String sign=json.getString("sign");
                    final String timestamp=json.getString("timestamp");
                    final String prepayId=json.getString("prepayid");
                    // The API object is created and registered with the appId from this reply
                    // before each payment, then kept in wxApi for the sending thread.
                    wxApi = WXAPIFactory.createWXAPI(CardDetailsActivity.this, null);
                    wxApi.registerApp(appId);
                    // Set on the shared static field before the request is sent.
                    WXPayEntryActivity.payType = "1";

                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Each value from the server's reply is copied into the request field
                            // by field.
                            PayReq request = new PayReq();
                            request.appId = appId;
                            request.partnerId = partnerId;
                            request.prepayId= prepayId;
                            request.packageValue = packageValue;
                            request.nonceStr= nonceStr;
                            request.timeStamp= timestamp;
                            request.sign= sign;
                            wxApi.sendReq(request);

                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failed order request shows nothing and changes no state.
            @Override
            public void onFailure(Call call, IOException e) {

            }
        });
    }
}
