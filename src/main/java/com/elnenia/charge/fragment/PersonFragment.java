/*
 * Shows the user's wallet page. On creation and each time it becomes visible, it posts the stored
 * locked user id to a wallet endpoint and keeps the returned profile, balances and promotions in
 * fields. It then updates the UI through messageHandler and a UI-thread runnable. Promotion images
 * feed a Banner whose clicks open an activity chosen from the parallel uid list. A bottom popup
 * lets the user pick WeChat or Alipay; either way a server order is fetched and handed to that
 * payment SDK on a new thread, and the Alipay result returns through messageHandler for a
 * server-side check.
 */
package com.elnenia.charge.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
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
import com.bumptech.glide.Glide;
import com.lzy.okgo.utils.HttpUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;
import com.elnenia.charge.R;
import com.elnenia.charge.activity.BuyMainActivity;
import com.elnenia.charge.activity.ChargeRecordActivity;
import com.elnenia.charge.activity.GiveMoneyActivity;
import com.elnenia.charge.activity.RechargeActivity;
import com.elnenia.charge.activity.RechargeRecordActivity;
import com.elnenia.charge.activity.Repair2Activity;
import com.elnenia.charge.activity.UserDealActivity;
import com.elnenia.charge.alipay.PayResult;
import com.elnenia.charge.base.BaseFragment;
import com.elnenia.charge.ui.MyImageView;
import com.elnenia.charge.utils.NetUtils;
import com.elnenia.charge.utils.StringHelper;

import java.io.IOException;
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
 * Acts as its own click listener for the menu rows and as the banner's click listener, so onClick
 * and OnBannerClick below are the entry points the views call.
 */
public class PersonFragment extends BaseFragment implements View.OnClickListener,OnBannerListener {

    private View rootView;
    private MyImageView userIconView;
    private ImageView vipIconView;
    private TextView phoneText;
    private TextView priceText;
    private TextView balanceText;
    private TextView integrationText;
    private RelativeLayout rechargeLayout;
    private RelativeLayout rechargeRecordLayout,expenseRecordLayout;
    private RelativeLayout aboutMeLayout, chargeRecordLayout;
    private LinearLayout userDealLayout;
    private TextView line1Text;
    private TextView line2Text;
    private RelativeLayout cardOneLayout;
    private RelativeLayout cardTwoLayout;
    private TextView discountsFirstText;
    private TextView discountsSecondText,hotlineText,communityText;
    private Banner banner;
    private MyImageLoader imageLoader;
    private ImageView iconView;
    private ArrayList<Integer> bannerIds ;
    /**
     * Recreated empty in each startBanner call and handed to the banner, so the slides carry no
     * titles.
     */
    private ArrayList<String>  bannerTitles;
    /**
     * Image URLs from the wallet response, in the same order as activeUids; replaced only when a
     * load returns at least one promotion.
     */
    private List<String> bannerImages;
    private View payDialogView;
    private PopupWindow payPopupWindow;
    /**
     * Recreated for each WeChat order so that it is registered with the app id that order returns.
     */
    private IWXAPI wxApi;

    private String username;
    private String chargingMode;
    private String vipState;
    private String avatarUrl;
    private String nickName;
    /**
     * money, currency and integration hold the server's strings unchanged; money is also sent as
     * the amount in both order requests, while the handler divides money and currency by 100 only
     * for display.
     */
    private String money;
    private String currency;
    private String integration;
    private String unionId;
    /**
     * activeUids[i] belongs to bannerImages[i]; OnBannerClick indexes this list with the clicked
     * slide position.
     */
    private List<String> activeUids;

    /**
     * What code for the Alipay SDK result; the two public codes are 101 and 102 in decimal, and
     * the literal 1000 in the handler marks the wallet refresh.
     */
    private static final int PAY_RESULT_WHAT = 1;
    public static final int CHARGE_SUCCESS = 0x65;
    public static final int CHARGE_FAILED = 0x66;  //102

    /**
     * Created without an explicit Looper, so it binds to the thread that constructs the fragment
     * and runs these cases there; network callbacks and the payment thread post here instead of
     * touching views directly.
     */
    Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case PAY_RESULT_WHAT:
                    //采用阿里支付
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    // The return value is discarded; only the status string read next decides the
                    // branch.
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断 resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        //查询充值结果
                        queryAlipayResult();
                    } else {
                        //判断支付失败
                        Toast.makeText(getActivity(),"支付失败",Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Both outcomes come from queryAlipayResult, so the dialog reflects the server's
                // own check rather than the SDK status.
                case CHARGE_SUCCESS:
                    showErrorDialog("充值成功");
                    break;
                case CHARGE_FAILED:
                    showErrorDialog("充值失败");
                    break;
                // Sent by loadWalletInfo only after every wallet field has been assigned; the
                // fields are read here without null checks, so this case depends on that order.
                case 1000:
                    // 钱包信息已加载，刷新界面
                    if(vipState.equals("1")){
                        // vip "1" hides the badge and "2" shows it; any other value leaves its
                        // visibility as it was.
                        vipIconView.setVisibility(View.INVISIBLE);
                    }
                    if(vipState.equals("2")){
                        vipIconView.setVisibility(View.VISIBLE);
                    }
                    // With no avatar URL the logo is set as the background; setImageURL is still
                    // called with the same value.
                    if(StringHelper.isEmpty(avatarUrl)) {
                        userIconView.setBackgroundResource(R.mipmap.logo);
                    }
                    userIconView.setImageURL(avatarUrl);
                    // A missing nickname can arrive as empty or as the literal text null, and
                    // either case falls back to the stored username.
                    if(nickName.equals("") || nickName.equals("null")) phoneText.setText(username);
                    else phoneText.setText(nickName);

                    // Example: money "1250" becomes 12.5 and is shown as "12.5"; a string that is
                    // not a number makes parseDouble throw NumberFormatException.
                    double moneyYuan = Double.parseDouble(money)/100;
                    double currencyYuan = Double.parseDouble(currency)/100;
                    priceText.setText(String.valueOf(moneyYuan));
                    balanceText.setText(String.valueOf(currencyYuan));
                    integrationText.setText(integration);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so the container's layout params are not applied to the root of
        // the XML layout.
        rootView = inflater.inflate(R.layout.fragment_person,null,false);

        // unionId is read only by the payment and result-check requests; username serves only as
        // the fallback display name.
        unionId = getPreferenceString("settings","unionid");
        username = getPreferenceString("settings","username");

        // The request only starts here; its results reach the views through callbacks, which read
        // the view fields that initViews assigns next.
        loadWalletInfo();
        initViews();


        return rootView;
    }

    /**
     * Runs on the UI thread, and only after bannerImages has been filled with at least one entry.
     */
    private void startBanner() {
        bannerIds = new ArrayList<>();
        bannerTitles = new ArrayList<>();
        banner.setVisibility(View.INVISIBLE);
        line1Text.setVisibility(View.GONE);
        line2Text.setVisibility(View.GONE);
        banner.setVisibility(View.INVISIBLE);
        line1Text.setVisibility(View.GONE);
        line2Text.setVisibility(View.GONE);

        if(vipState.equals("2")) {
            banner.setVisibility(View.INVISIBLE);
            line1Text.setVisibility(View.GONE);
            line2Text.setVisibility(View.GONE);
        }
        // Whatever the vip state, the banner ends up visible from here on, while line1Text and
        // line2Text stay gone.
        banner.setVisibility(View.VISIBLE);
        banner.setBannerStyle(0);
        banner.setImageLoader(imageLoader);
        banner.setBannerAnimation(Transformer.Default);

        banner.setBannerTitles(bannerTitles);
        // Slides advance every 3000 ms with autoplay on.
        banner.setDelayTime(3000);
        banner.isAutoPlay(true);
        banner.setIndicatorGravity(6);
        // start is called last, after the loader, images, titles and listener have been set.
        banner.setImages(bannerImages).setOnBannerListener(this).start();
    }

    private void loadWalletInfo(){
        NetUtils utils = NetUtils.getInstance();
        // ConcurrentSkipListMap keeps the form keys sorted; with a single key the order has no
        // effect here.
        Map<String,String> map = new ConcurrentSkipListMap<>();
        map.put("userid_locked",getPreferenceString("settings","userid_locked"));
        utils.postDataAsync("https://api.chargeapp.example/index.php/index2/money/wallet/", map, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {}

            @Override
            public void onSuccess(Call call, Response response) throws IOException {

                try {

                    // Any missing key makes getString throw JSONException, which skips both the
                    // banner update and the 1000 message.
                    String responseStr = response.body().string();
                    JSONObject mainJson = new JSONObject(responseStr);
                    nickName = mainJson.getString("nickName");
                    vipState = mainJson.getString("vip");
                    avatarUrl = mainJson.getString("avatarUrl");
                    chargingMode = mainJson.getString("charging_mode");
                    money = mainJson.getString("money");
                    currency = mainJson.getString("currency");
                    integration = mainJson.getString("integration");
                    final String vipDescribe = mainJson.getString("vip_describe");
                    final String satFree = mainJson.getString("sat_free");
                    // The active value arrives as a JSON string that itself holds an array, so it
                    // is parsed a second time.
                    String activityString = mainJson.getString("active");
                    JSONArray activeJarray = new JSONArray(activityString);

                    // With an empty list, the banner data, discount texts and card visibility all
                    // keep their previous state.
                    if (1<=activeJarray.length()){
                        bannerImages = new ArrayList<>();
                        activeUids = new ArrayList<>();
                        for (int i=0;i<activeJarray.length();i++){
                            JSONObject activeJobj = activeJarray.getJSONObject(i);
                            String imageUrl = activeJobj.getString("img");
                            activeUids.add(activeJobj.getString("uid"));
                            bannerImages.add(imageUrl);
                        }
                        // Posted to the UI thread so that startBanner and the discount texts
                        // change views where that is allowed.
                        HttpUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startBanner();

                                // An empty vip_describe hides both the first discount text and its
                                // card; a non-empty one fills the text and shows both.
                                if("".equals(vipDescribe)){
                                    discountsFirstText.setVisibility(View.GONE);
                                    cardOneLayout.setVisibility(View.GONE);
                                }else{
                                    discountsFirstText.setText(vipDescribe);
                                    cardOneLayout.setVisibility(View.VISIBLE);
                                    discountsFirstText.setVisibility(View.VISIBLE);
                                }
                                // sat_free controls only its own text; cardTwoLayout is not
                                // changed here.
                                if("".equals(satFree)){
                                    discountsSecondText.setVisibility(View.GONE);
                                }else{
                                    discountsSecondText.setText(satFree);
                                    discountsSecondText.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                    }

                    // Sent after every response that parses fully, whether or not it contained
                    // promotions.
                    messageHandler.sendEmptyMessage(1000);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initViews() {
        userIconView = (MyImageView) rootView.findViewById(R.id.iv_user_icon);
        vipIconView = (ImageView) rootView.findViewById(R.id.iv_vip_icon);
        phoneText = (TextView) rootView.findViewById(R.id.tv_me_phone);
        priceText = (TextView) rootView.findViewById(R.id.price);
        balanceText = (TextView) rootView.findViewById(R.id.tv_me_balance);
        integrationText = (TextView) rootView.findViewById(R.id.jf);
        rechargeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_me_recharge);
        rechargeRecordLayout = (RelativeLayout) rootView.findViewById(R.id.rl_recharge_record);
        expenseRecordLayout = (RelativeLayout) rootView.findViewById(R.id.rl_expense_record);
        chargeRecordLayout = (RelativeLayout) rootView.findViewById(R.id.rl_charge_record);
        aboutMeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_about_me);
        userDealLayout = (LinearLayout) rootView.findViewById(R.id.ll_user_deal);
        line1Text = (TextView) rootView.findViewById(R.id.tv_line1);
        line2Text = (TextView) rootView.findViewById(R.id.tv_line2);
        cardOneLayout = (RelativeLayout) rootView.findViewById(R.id.rl_card_one);
        cardTwoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_card_two);
        discountsFirstText = (TextView) rootView.findViewById(R.id.tv_discounts_first);
        discountsSecondText = (TextView) rootView.findViewById(R.id.tv_discounts_second);
        hotlineText = (TextView)rootView.findViewById(R.id.qg);
        // Colored label built from HTML font tags; the dial handler below uses the same number in
        // its tel URI.
        hotlineText.setText(Html.fromHtml("<font >全国客服</font><font color=\"#0da297\">400-123-4567</font>"));
        communityText = (TextView)rootView.findViewById(R.id.sq);
        // The community contact comes from the sq preference; when it is empty the line is hidden,
        // otherwise it is shown and also used as the number to dial.
        if("".equals(getPreferenceString("settings","sq"))){
            communityText.setVisibility(View.GONE);
        }else {
            communityText.setText(Html.fromHtml
                    ("<font >社区运维</font><font color=\"#0da297\">"
                            +getPreferenceString("settings","sq")+"</font>"));
            communityText.setVisibility(View.VISIBLE);
        }

        hotlineText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:400-123-4567");
                intent.setData(data);
                startActivity(intent);
            }
        });
        communityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // Reads the preference again at click time, so a value stored after the view was
                // built is the one dialed.
                Uri data = Uri.parse("tel:" + getPreferenceString("settings", "sq"));
                intent.setData(data);
                startActivity(intent);
            }
        });

        // The loader has to exist before startBanner runs, because startBanner hands it to the
        // banner.
        imageLoader=new MyImageLoader();
        banner = (Banner) rootView.findViewById(R.id.banner);

        rechargeLayout.setOnClickListener(this);
        rechargeRecordLayout.setOnClickListener(this);
        expenseRecordLayout.setOnClickListener(this);
        aboutMeLayout.setOnClickListener(this);
        userDealLayout.setOnClickListener(this);
        // The user icon has no case in onClick, so its clicks reach default and do nothing.
        userIconView.setOnClickListener(this);
        chargeRecordLayout.setOnClickListener(this);

    }

    @Override
    public void OnBannerClick(int position) {
        // position is the slide index, matching the order in which bannerImages and activeUids
        // were filled.
        String activeUid = activeUids.get(position);
        Log.i("code27",vipState+"---------是否是vip----------");
            // uid 1 opens GiveMoneyActivity and uid 2 opens BuyMainActivity; any other uid does
            // nothing.
            if("1".equals(activeUid)) {
                openActivity(GiveMoneyActivity.class);
            }else if("2".equals(activeUid)){
                openActivity(BuyMainActivity.class);
            }

    }

    @Override
    public void onClick(View v) {
        // Each row maps to one activity, except the expense record row, which only shows a
        // not-yet-available toast.
        switch (v.getId()){
            case R.id.rl_me_recharge:
                openActivity(RechargeActivity.class);
                break;
            case R.id.rl_recharge_record:
                openActivity(RechargeRecordActivity.class);
                break;
            case R.id.rl_expense_record:
                Toast.makeText(getActivity(),"该功能暂未上线！",Toast.LENGTH_SHORT).show();
                break;
            case R.id.rl_charge_record:
                openActivity(ChargeRecordActivity.class);
                break;
            case R.id.rl_about_me:
                openActivity(Repair2Activity.class);
                break;
            case R.id.ll_user_deal:
                openActivity(UserDealActivity.class);
                break;

            default:
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads the wallet whenever the page becomes visible, so each return to the page fetches
        // fresh balances.
        if(isVisibleToUser){
            loadWalletInfo();

        }
    }

    /**
     * Glide is given the application context, so its loads follow the application's lifecycle
     * rather than the fragment's; path is passed through as whatever object the banner holds, here
     * URL strings.
     */
    private class MyImageLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            loadImage(context, path, imageView);
        }

        public void loadImage(Context context, Object object,ImageView imageView) {
           Glide.with(context.getApplicationContext()).load(object).into(imageView);
        }
    }

    /**
     * Builds the popup and its listeners but does not show it; showPayPopup displays it and needs
     * this method to have run first, since it uses payPopupWindow.
     */
    private void showPayDialog(){
        //加载支付方式布局
        payDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.bottom_payway_dialog,null,false);
        payPopupWindow = new PopupWindow(payDialogView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // PopupWindow needs a background drawable on older Android versions for touches outside it
        // to dismiss it.
        payPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        payPopupWindow.setOutsideTouchable(true);
        payPopupWindow.setTouchable(true);
        payPopupWindow.setAnimationStyle(R.style.MyPopWindowAnim);

        //初始化
        RelativeLayout wechatPayLayout = (RelativeLayout) payDialogView.findViewById(R.id.rl_wechat_pay);
        RelativeLayout aliPayLayout = (RelativeLayout) payDialogView.findViewById(R.id.rl_ali_pay);
        final ImageView closeDialogView = (ImageView) payDialogView.findViewById(R.id.iv_close_pay);
        final ImageView wechatIcon = (ImageView) payDialogView.findViewById(R.id.iv_pop_wechat);
        final ImageView aliIcon = (ImageView) payDialogView.findViewById(R.id.iv_pop_ali);
        final TextView confirmPayView = (TextView) payDialogView.findViewById(R.id.tv_confirme_pay);
        final TextView memberMoneyView = (TextView) payDialogView.findViewById(R.id.tv_member_money);

        //点击关闭pop
        closeDialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payPopupWindow.dismiss();
            }
        });

        //点击微信选项
        wechatPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is kept on the icon views themselves, and the confirm button reads
                // it back.
                wechatIcon.setSelected(true);
                aliIcon.setSelected(false);
            }
        });

        //点击支付宝选项
        aliPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wechatIcon.setSelected(false);
                aliIcon.setSelected(true);
            }
        });

        //确定充值
        confirmPayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only a selected WeChat icon picks WeChat; if neither option was tapped, the
                // Alipay path runs.
                if (wechatIcon.isSelected()){
                    //微信支付
                    requestWechatOrder();
                }else {
                    //支付宝支付
                    requestAlipayOrder();
                }
            }
        });
    }

    /**
     * 查询充值结果接口
     */
    private void queryAlipayResult(){
        // Asks the server whether the last Alipay payment for this unionId succeeded: "success"
        // sends CHARGE_SUCCESS, any other value sends CHARGE_FAILED, and a network or parse
        // failure sends nothing.
        NetUtils utils = NetUtils.getInstance();
        Map<String,String>map=new ConcurrentSkipListMap<>();
        map.put("unionId", unionId);
        utils.postDataAsync("https://t.chargeapp.example/index.php/home/login/checkalipay", map, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String responseStr = response.body().string();
                Log.i("code27",responseStr+"----------------访问支付宝查询接口-----------------");
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    String result = jsonObject.getString("result");
                    if (result.equals("success")){
                        messageHandler.sendEmptyMessage(CHARGE_SUCCESS);
                    }else {
                        messageHandler.sendEmptyMessage(CHARGE_FAILED);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 发起请求订单
     * 得到字符串的订单信息字符串
     * 等待发起支付orderstr
     */
    private void requestAlipayOrder(){
        NetUtils utils = NetUtils.getInstance();
        Map<String,String>map=new ConcurrentSkipListMap<>();
        // The order carries the union id, the amount from the money field and a fixed description;
        // requeststr in the response is the order string passed to the SDK.
        map.put("unionId", unionId);
        map.put("money", money);
        map.put("desc","2@会员充值");
        utils.postDataAsync("https://t.chargeapp.example/AlipayAPI/index.php", map, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {

            }
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String responseStr = response.body().string();
                Log.i("code27",responseStr+"-----------------------------------------------");
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    final String requestString = jsonObject.getString("requeststr");
                    Log.i("code27",requestString+"-----------------------------------------------");
                    // payV2 blocks until the user leaves the payment UI, so it runs on its own
                    // thread and reports back only through messageHandler with PAY_RESULT_WHAT.
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {

                            PayTask alipay = new PayTask(getActivity());
                            Map<String, String> result = alipay.payV2(requestString, true);
                            Log.i("msp", result.toString());

                            Message msg = new Message();
                            msg.what = PAY_RESULT_WHAT;
                            msg.obj = result;
                            messageHandler.sendMessage(msg);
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
     * 获取微信支付订单字符串
     */
    private void requestWechatOrder(){
        NetUtils utils = NetUtils.getInstance();
        Map<String,String>map = new ConcurrentSkipListMap<>();
        map.put("unionId",unionId);
        map.put("money",money);
        map.put("desc","2@会员充值");
        utils.postDataAsync("https://t.chargeapp.example/WxpayAPI/getWXpay.php", map, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String responseStr = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    // Unlike the Alipay response, requeststr here is a nested object whose fields
                    // are copied one to one into PayReq.
                    final JSONObject requestJson = jsonObject.getJSONObject("requeststr");
                    final String appId = requestJson.getString("appid");
                    final String nonceStr = requestJson.getString("noncestr");
                    final String out_trade_no = requestJson.getString("out_trade_no");
                    final String packageValue = requestJson.getString("package");
                    final String partnerId = requestJson.getString("partnerid");
                    final String sign = requestJson.getString("sign");
                    final String timeStamp = requestJson.getString("timestamp");
                    final String prepayId = requestJson.getString("prepayid");

                    // The API object is created without an app id and then registered with the one
                    // from this order before any request is sent.
                    wxApi = WXAPIFactory.createWXAPI(getActivity(), null);
                    wxApi.registerApp(appId);

                    // sendReq only hands the request to the WeChat app; this method neither waits
                    // for nor reads the payment outcome.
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

                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void showPayPopup(){
        // Anchored at the bottom of the activity's decor view with no offset; payPopupWindow must
        // already have been created by showPayDialog.
        payPopupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

    }
}
