/*
 * Shows a live charging countdown for a scanned charger and lets the user buy a membership by
 * WeChat Pay or Alipay. onCreate reads the "scan" and "qrcode" extras and the saved unionid, then
 * loadUserStatus posts them to the server. Its callback fills vip, chargingMode and memberMoney,
 * sets the join-member row's visibility, and starts countdownTask, which reruns every second on
 * timerHandler until the time runs out. Tapping the join-member row builds and shows the pay
 * popup; the Alipay result comes back through payHandler, which asks the server to confirm it. The
 * repair row opens RepairActivity, and this screen closes when that screen returns result "7".
 */
package com.elnenia.charge.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.elnenia.charge.ui.InstrumentView;
import com.elnenia.charge.utils.NetUtils;
import com.elnenia.charge.utils.StringHelper;
import com.elnenia.charge.utils.ToastUtil;
import com.elnenia.charge.wxapi.WXPayEntryActivity;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开始充电界面
 */
public class StartChargeActivity extends BaseActivity2 implements View.OnClickListener {
    /**
     * Remaining charge time in seconds, taken from the server's "lefttime" and lowered by one on
     * each countdownTask run.
     */
    private int leftSeconds;
    /**
     * vip, memberMoney and chargeHours come from the status response; memberMoney is sent
     * unchanged as the payment amount and is shown divided by 100.
     */
    private String unionId, username, vip, memberMoney, chargeHours;
    private LinearLayout notMemberLayout;


    private TextView hourText, minuteText, secondText;
    private InstrumentView progressView;


    /**
     * scanCode is the "scan" extra; chargingMode comes from the status response, and when it is
     * "1" the join-member row stays hidden whatever vip says.
     */
    private String scanCode, chargingMode;
    private RelativeLayout joinMemberLayout;


    private IWXAPI wxApi;


    /**
     * payDialogView and payPopup are rebuilt on every tap of the join-member row, so each tap gets
     * a new popup with fresh listeners.
     */
    private View payDialogView;
    private PopupWindow payPopup;

    private static MediaPlayer mediaPlayer;
    private String qrCode;

    /**
     * Request code for RepairActivity, checked in onActivityResult.
     */
    private static final int REQUEST_REPAIR = 1;
    private LinearLayout repairLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_charge);
        Intent intent = getIntent();
        if (intent != null) {
            scanCode = intent.getStringExtra("scan");
            qrCode = intent.getStringExtra("qrcode");
        }
        // scanCode and qrCode are null here when the activity was started without an intent.
        Log.i("code27", scanCode + "------------扫描的二维码编号-----------------" + qrCode);
        username = getPreferenceString("settings", "username");
        unionId = getPreferenceString("settings", "unionid");
        loadUserStatus();
        initViews();
    }

    /**
     * Creates a player for R.raw.car and starts it; the listener set after the try block replaces
     * the one set inside it, so when playback ends the player is stopped rather than restarted.
     */
    private void playBackgroundMusic() {
        //建立player
        try {
            mediaPlayer = MediaPlayer.create(this, R.raw.car);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaPlayer.stop();
            }
        });
    }

    /**
     * Posts unionId, plus the scan code when there is one, and sets up the countdown from the
     * reply; ConcurrentSkipListMap rejects null values, so unionId must be non-null before this
     * call.
     */
    private void loadUserStatus() {
        NetUtils netUtils = NetUtils.getInstance();
        Map<String, String> dataMap = new ConcurrentSkipListMap<>();
        dataMap.put("unionId", unionId);
        if (scanCode != null) {
            dataMap.put("scan", scanCode);
        }
        netUtils.postDataAsync("https://server.example/index.php/home/login/user_status_info/", dataMap, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                // The reply must hold "vip", "charging_mode" and "member_money"; if any is
                // missing, the outer catch skips every later step, including the countdown.
                final String instrumentInfo = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(instrumentInfo);
                    vip = jsonObject.getString("vip");
                    chargingMode = jsonObject.getString("charging_mode");
                    memberMoney = jsonObject.getString("member_money");
                    if (chargingMode.equals("1")) {
                        //隐藏加入会员信息
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                joinMemberLayout.setVisibility(View.INVISIBLE);
                            }
                        });
                    } else {
                        // Visibility changes are posted through runOnUiThread because views may
                        // only be touched on the UI thread; a vip of "1" shows the join-member
                        // row.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (vip.equals("1")) {
                                    //如果不是会员
                                    joinMemberLayout.setVisibility(View.VISIBLE);
                                } else {
                                    //会员
                                    joinMemberLayout.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }

                    // If "lefttime" or "time" is missing, the method returns and the countdown
                    // never starts, so the time fields keep their layout text.
                    String lefttime = null;
                    try {
                        lefttime = jsonObject.getString("lefttime");
                        chargeHours = jsonObject.getString("time");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    // Both values must be integer strings; for example, lefttime "5400" and time
                    // "2" give leftSeconds 5400 and totalSeconds 7200, with the first tick one
                    // second later.
                    leftSeconds = Integer.parseInt(lefttime);
                    timerHandler.postDelayed(countdownTask, 1000);
                    int hours = Integer.parseInt(chargeHours);
                    totalSeconds = hours * 60 * 60;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initViews() {
        setTitleText(R.string.text_title_count);
        notMemberLayout = (LinearLayout) findViewById(R.id.ll_not_memeber);
        hourText = (TextView) findViewById(R.id.tv_novip_hour);
        minuteText = (TextView) findViewById(R.id.tv_novip_minutes);
        secondText = (TextView) findViewById(R.id.tv_novip_seconds);
        //加入会员信息
        joinMemberLayout = (RelativeLayout) findViewById(R.id.rl_join_member1);
        //进度
        progressView = (InstrumentView) findViewById(R.id.pb_not_vip);
        repairLayout = (LinearLayout) findViewById(R.id.ll_equipment_repair);
        repairLayout.setOnClickListener(this);
        joinMemberLayout.setOnClickListener(this);
    }

    /**
     * 格式化时间
     */
    public String formatDuration(int dura) {
        // Splits seconds into hours, minutes and seconds without zero padding, joined by a
        // full-width colon; for example, 3725 gives 62 minutes and 5 seconds, then 1 hour and 2
        // minutes, so the result is "1：2：5". A negative input stays in the seconds part, so -1
        // gives "0：0：-1".
        int min = 0;
        int hour = 0;
        int sec = dura;
        if (sec >= 60) {
            min = sec / 60;
            sec = sec % 60;
        }
        if (min >= 60) {
            hour = min / 60;
            min = min % 60;
        }
        return hour + "：" + min + "：" + sec;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ll_equipment_repair:
                Intent repairIntent = new Intent(getApplicationContext(), RepairActivity.class);
                repairIntent.putExtra("qrcode", qrCode);
                startActivityForResult(repairIntent, REQUEST_REPAIR);
                break;
            case R.id.rl_join_member1:
                // The order matters: showPayDialog creates payPopup, and showPayPopup then shows
                // it.
                showPayDialog();
                showPayPopup();
                break;
        }
    }

    private void showPayDialog() {
        payDialogView = LayoutInflater.from(this).inflate(R.layout.bottom_payway_dialog, null, false);
        payPopup = new PopupWindow(payDialogView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Setting a background drawable together with setOutsideTouchable lets taps outside the
        // popup dismiss it.
        payPopup.setBackgroundDrawable(new BitmapDrawable());
        payPopup.setOutsideTouchable(true);
        payPopup.setTouchable(true);
        payPopup.setAnimationStyle(R.style.MyPopWindowAnim);
        RelativeLayout wechatPayLayout, aliPayLayout;
        ImageView closeDialog, wechatPayIcon, aliPayIcon;
        TextView confirmPay, memberMoneyText;

        wechatPayLayout = (RelativeLayout) payDialogView.findViewById(R.id.rl_wechat_pay);
        aliPayLayout = (RelativeLayout) payDialogView.findViewById(R.id.rl_ali_pay);
        closeDialog = (ImageView) payDialogView.findViewById(R.id.iv_close_pay);
        wechatPayIcon = (ImageView) payDialogView.findViewById(R.id.iv_pop_wechat);
        aliPayIcon = (ImageView) payDialogView.findViewById(R.id.iv_pop_ali);
        confirmPay = (TextView) payDialogView.findViewById(R.id.tv_confirme_pay);
        memberMoneyText = (TextView) payDialogView.findViewById(R.id.tv_member_money);

        // The price is shown divided by 100 as a float; for example, memberMoney "3000" displays
        // "(¥30.0)". When memberMoney is empty, the text keeps its layout default.
        if (!StringHelper.isEmpty(memberMoney)) {
            float money = Float.parseFloat(memberMoney);
            //金额转化完成
            memberMoneyText.setText("(¥" + money / 100 + ")");
        }

        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payPopup.dismiss();
            }
        });
        // The two icons' selected states act as a single choice between the two payment ways.
        // Neither is selected when the popup opens, so confirming without a choice goes down the
        // Alipay branch.
        wechatPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wechatPayIcon.setSelected(true);
                aliPayIcon.setSelected(false);
            }
        });
        aliPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wechatPayIcon.setSelected(false);
                aliPayIcon.setSelected(true);
            }
        });
        confirmPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //判断是哪个图标被选中
                if (wechatPayIcon.isSelected()) {
                    //微信
                    payByWechat();
                } else {
                    //支付宝
                    payByAlipay();
                }
            }
        });
    }

    /**
     * Closes the screen with the left-slide exit animation.
     */
    public void finishAc(View view) {
        finish();
        overridePendingTransition(R.anim.finish_left_in,
                R.anim.finish_left_out);
    }

    private void showPayPopup() {
        View parent = getWindow().getDecorView();
        payPopup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Asks the server for a WeChat order for memberMoney, then copies the fields of the reply's
     * "requeststr" object into a PayReq and sends it through the WeChat SDK.
     */
    private void payByWechat() {
        NetUtils netUtils = NetUtils.getInstance();
        Map<String, String> dataMap = new ConcurrentSkipListMap<>();
        dataMap.put("unionId", unionId);
        dataMap.put("money", memberMoney);
        dataMap.put("desc", "2@会员充值");
        netUtils.postDataAsync("https://server.example/WxpayAPI/getWXpay.php", dataMap, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                //开启微信支付
                String payInfo = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(payInfo);
                    JSONObject requeststr = jsonObject.getJSONObject("requeststr");
                    final String appId = requeststr.getString("appid");
                    final String nonceStr = requeststr.getString("noncestr");
                    final String outTradeNo = requeststr.getString("out_trade_no");
                    final String packageValue = requeststr.getString("package");
                    final String partnerId = requeststr.getString("partnerid");
                    final String sign = requeststr.getString("sign");
                    final String timestamp = requeststr.getString("timestamp");
                    final String prepayId = requeststr.getString("prepayid");

                    //开启微信支付
                    wxApi = WXAPIFactory.createWXAPI(StartChargeActivity.this, null);
                    //注册APP
                    wxApi.registerApp(appId);
                    // Set to "1" in the static field before the request is sent;
                    // WXPayEntryActivity is the class that holds this value.
                    WXPayEntryActivity.payType = "1";

                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            //发发请求至微信
                            PayReq request = new PayReq();
                            request.appId = appId;
                            request.partnerId = partnerId;
                            request.prepayId = prepayId;
                            request.packageValue = packageValue;
                            request.nonceStr = nonceStr;
                            request.timeStamp = timestamp;
                            request.sign = sign;
                            wxApi.sendReq(request);
                        }
                    };
                    //开启支付线程
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //请求支付宝
    private void payByAlipay() {
        // Gets a signed order string from the server and hands it to the Alipay SDK; the SDK's
        // result is passed back to payHandler as message 1.
        NetUtils netUtils = NetUtils.getInstance();
        Map<String, String> dataMap = new ConcurrentSkipListMap<>();
        dataMap.put("unionId", unionId);
        dataMap.put("money", memberMoney);
        dataMap.put("desc", "2@会员充值");
        netUtils.postDataAsync("https://server.example/AlipayAPI/index.php", dataMap, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                final String payInfo = response.body().string();
                Log.i("code27", payInfo + "-----------------------------------------------");
                try {
                    JSONObject jsonObject = new JSONObject(payInfo);
                    final String requestStr = jsonObject.getString("requeststr");
                    Log.i("code27", requestStr + "-----------------------------------------------");

                    final Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(StartChargeActivity.this);
                            // payV2 returns only after the user finishes or leaves the payment,
                            // which is why it runs on its own thread; the returned map goes to the
                            // UI-thread handler.
                            Map<String, String> result = alipay.payV2(requestStr, true);
                            Log.i("msp", result.toString());

                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = result;
                            StartChargeActivity.this.payHandler.sendMessage(msg);
                        }
                    };

                    // 必须异步调用
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Message codes that checkAlipayResult sends to payHandler after the server check.
     */
    public static final int PAY_SUCCESS = 101;
    public static final int PAY_FAILURE = 102;

    /**
     * Created during field setup on the UI thread, so every message is handled there. Message 1
     * carries the raw Alipay result map, and 101/102 carry the server's verdict.
     */
    Handler payHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // A client status of "9000" does not by itself show success; it only starts
                    // the server check, which then sends PAY_SUCCESS or PAY_FAILURE. Any other
                    // status shows the failure toast right away.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        checkAlipayResult();
                    } else {
                        Toast.makeText(getApplicationContext(), "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case PAY_SUCCESS:
                    showShortToast("充值成功");
                    break;
                case PAY_FAILURE:
                    showShortToast("充值失败");
                    break;
            }
        }
    };

    //支付宝支付状态查询接口
    private void checkAlipayResult() {
        // Sends only unionId and lets the server report the latest Alipay order state. A "result"
        // of "success" shows the success toast; any other value shows the failure toast;
        // unreadable JSON or a network failure shows nothing.
        NetUtils netUtils = NetUtils.getInstance();
        Map<String, String> dataMap = new ConcurrentSkipListMap<>();
        dataMap.put("unionId", unionId);
        netUtils.postDataAsync("https://server.example/index.php/home/login/checkalipay", dataMap, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.i("code27", result + "----------------访问支付宝查询接口-----------------");
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String out_trade_status = jsonObject.getString("result");

                    if (out_trade_status.equals("success")) {
                        payHandler.sendEmptyMessage(PAY_SUCCESS);
                    } else {
                        payHandler.sendEmptyMessage(PAY_FAILURE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //倒计时


    Handler timerHandler = new Handler();
    /**
     * Each run lowers leftSeconds by one and sets progress to the elapsed percentage; for example,
     * 5400 left of 7200 becomes 5399, and 539900 / 7200 gives 74, so progress is 26. totalSeconds
     * must be non-zero before the first run.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            leftSeconds--;
            //剩余秒数占总秒数的百分比
            int leftPercent = leftSeconds * 100 / totalSeconds;

            // finish() only schedules closing, so after these branches the rest of run() still
            // executes and updates the views once more.
            if (leftSeconds == 0) { //充电完成
                progressView.setProgress(100);
                hourText.setText("00");
                minuteText.setText("00");
                secondText.setText("00");
                ToastUtil.showToast("充电完成");
                finish();
            }

            if (leftSeconds < 0) {//充电完成
                progressView.setProgress(100);
                ToastUtil.showToast("充电完成");
                finish();
            }
            progressView.setProgress(100 - leftPercent);
            // formatDuration returns exactly three parts, and each is padded to two digits; for
            // example, "1：2：5" becomes 01, 02 and 05.
            String[] split = formatDuration(leftSeconds).split("：");
            for (int i = 0; i < split.length; i++) {
                if (i == 0) {
                    int hour = Integer.parseInt(split[0]);
                    hourText.setText(String.format("%02d", hour));
                }
                if (i == 1) {
                    int minute = Integer.parseInt(split[1]);
                    minuteText.setText(String.format("%02d", minute));
                }
                if (i == 2) {
                    int second = Integer.parseInt(split[2]);
                    secondText.setText(String.format("%02d", second));
                }
            }
            // The task posts itself again only while time remains; at zero or below it stops
            // rescheduling and the screen closes.
            if (leftSeconds > 0) {
                timerHandler.postDelayed(this, 1000);
            }
            if (leftSeconds <= 0) {
                finish();
            }
        }
    };

    /**
     * Charge length in seconds (server hours times 3600), used as the divisor for the progress
     * percentage.
     */
    private int totalSeconds;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REPAIR) {
            if (requestCode == REQUEST_REPAIR) {
                // When RepairActivity returns no data, the screen stays open; an extra "result" of
                // "7" closes it.
                if (data != null) {
                    String result = data.getStringExtra("result");
                    if (result.equals("7")) {
                        finish();
                    }
                }
            }
        }
    }
}
