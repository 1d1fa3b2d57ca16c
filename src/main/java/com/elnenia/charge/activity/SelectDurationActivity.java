/*
 * Shows the charging durations for a scanned charging port, lets the user pick one and an optional
 * coupon, and then asks the server to start charging. onCreate reads the qrcode extra, initViews
 * wires the duration grid and the promotional dialogs, and loadScanInfo posts the code to the scan
 * endpoint. From the reply it fills the fields that every later step reads: mfType, mcType,
 * scanId, the card id and the reminder lines. The new duration list goes to the grid through
 * uiHandler, and dialog and label updates go through runOnUiThread. On confirm, startCharge builds
 * its parameters from mfType, the hours and couponId, then opens a recharge prompt, goes straight
 * to StartChargeActivity, or shows a popup whose countdown reports the flip choice before opening
 * StartChargeActivity.
 */
package com.elnenia.charge.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.bean.PopCardDetails;
import com.elnenia.charge.bean.TimeMoneyDatas;
import com.elnenia.charge.ui.CardShowDialog;
import com.elnenia.charge.ui.IntegralDialog;
import com.elnenia.charge.ui.InviteFriend;
import com.elnenia.charge.ui.MemberDialog;
import com.elnenia.charge.ui.MonthDialog;
import com.elnenia.charge.utils.NetUtils;
import com.elnenia.charge.utils.StringHelper;
import com.elnenia.charge.utils.ToastUtil;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择时间页面
 *
 */
public class SelectDurationActivity extends BaseActivity2 implements View.OnClickListener {
    private IWXAPI wxApi;
    private GridView timeGrid;
    private RelativeLayout cardLayout;
    private ImageView cardPicView;
    private RelativeLayout couponLayout;
    private TextView packageStatusView;
    /**
     * Free-charge mode from the scan reply, which picks every branch below. Per the code's own
     * notes, "0" is not free, "1" is free, "2" is a member's first free charge, "3" is a month
     * card and "4" is member day. It stays null until loadScanInfo succeeds.
     */
    private String mfType;
    private RelativeLayout confirmPayLayout;
    private TextView totalMoneyView;
    private TextView discountsView;
    private String avatarUrl;
    private String numId;
    private String price;
    private String vip;
    /**
     * Member price as returned by the server. It is divided by 100 before it is shown in the
     * member dialog.
     */
    private Double vipMoney = 0.00;
    private String vipDescribeDay;
    private String reserveText1;
    private String reserveText2;
    private String reserveText3;
    private String reserveText4;
    private TextView discountsView2;
    private TextView joinMemberView;
    private TextView reminderView1;
    private TextView reminderView2;
    private TextView reminderView3;
    private TextView reminderView4;

    private TextView delView;
    private DecimalFormat priceFormat;
    private ImageView cardIcon;
    private TextView cardInfoView;
    private String mfMonthCardId;
    private String ucid;
    private String unionId;

    /**
     * Reminder lines from the scan reply. They fill the four reminder views on this screen and,
     * later, the lines of the top popup.
     */
    private JSONArray reminderArray;

    private CardShowDialog cardShowDialog;
    private IntegralDialog integralDialog;
    private InviteFriend inviteFriendDialog;
    private MonthDialog monthDialog;
    private MemberDialog memberDialog;

    private TextView priceInfoView;
    private TextView freeView;
    private TextView limitView;
    private LinearLayout modelLayout;

    private String supportMonthCard;
    private String monthCardDescribe;
    private String referralBonuses;
    private String userGrade;
    private String mcType;
    private String scanId;
    private String chargingMode;
    private String operatorPhone;
    private String inviteFriends;
    private String operator;
    /**
     * Flip flag from the start reply. "2" shows the countdown popup; any other value goes straight
     * to StartChargeActivity.
     */
    private String flip;
    /**
     * Count from the start reply. At 10 or more the popup offers the flip checkbox and the
     * countdown uploads the user's choice; below 10 both are skipped.
     */
    private int count;
    /**
     * Toggled by the popup checkbox and sent as flip "1" when true, or "2" when false.
     */
    private Boolean flipSelected = false;

    //优惠卡
    private static final int REQUEST_COUPON = 1;
    public static final int REQUEST_CODE_FIRST = 101;
    public static final int REQUEST_CODE_SECOND = 102;
    /**
     * Time of the selected grid option, set when confirm is tapped. It is the hours value passed
     * to startCharge.
     */
    private String selectedTime;
    private View popupContentView;
    // 顶部弹出view
    private PopupWindow topPopup;
    private View bottomPopupView;
    // 底部弹出view
    private PopupWindow bottomPopup;
    /**
     * Countdown label in the top popup. It only exists once initTopPopupWindow has inflated the
     * popup.
     */
    private TextView countdownView;
    /**
     * A java.util.Timer runs only one schedule. The topPopup null check in the start callback
     * keeps countdownTask from being scheduled a second time.
     */
    private Timer countdownTimer = new Timer();
    /**
     * Starts at 5. Each timer tick lowers it by one, and the tick that finds it at 0 leaves for
     * StartChargeActivity.
     */
    private int countdownSeconds = 5;
    /**
     * Charging log id from a successful start. It is passed to StartChargeActivity under the
     * "qrcode" extra key.
     */
    private String userLogId;
    List<PopCardDetails> popCards = new ArrayList<PopCardDetails>();
    List<PopCardDetails> selectedPopCards = new ArrayList<PopCardDetails>();

    /**
     * Backing list of the grid adapter. It is only replaced inside uiHandler, so the adapter sees
     * changes on the thread that owns the views.
     */
    List<TimeMoneyDatas> timeMoneyList = new ArrayList<TimeMoneyDatas>();
    /**
     * Staging list that loadScanInfo fills. uiHandler then copies it into timeMoneyList.
     */
    List<TimeMoneyDatas> newTimeMoneyList = new ArrayList<TimeMoneyDatas>();
    private MyAdapter timeAdapter;
    private String cardType;

    // 优惠券ID
    private String couponId = "";
    /**
     * One "true" or "false" string per grid option, rebuilt on every coupon tap to check that some
     * duration is chosen.
     */
    List<String> couponSelectStates = new ArrayList<String>();
    private String qrcode;
    private String scanTitle;


    /**
     * Created during construction of the activity, so it is bound to the main thread's looper. Its
     * messages run where the views may be touched.
     */
    Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Message 1000 is sent by loadScanInfo after newTimeMoneyList is replaced. The
            // contents are copied rather than aliased, so the adapter keeps one list object for
            // its whole life.
            if (msg.what == 1000) {
                timeMoneyList.clear();
                timeMoneyList.addAll(newTimeMoneyList);
                Log.i("code27", timeMoneyList.size() + "---");
                timeAdapter.notifyDataSetChanged();
            }
        }
    };
    private String username;

    /**
     * Views and dialogs must exist before loadScanInfo, because its reply writes into them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_duration);
        username = getPreferenceString("settings", "username");
        unionId = getPreferenceString("settings", "unionid");
        // The launching intent must carry extras holding the qrcode string that loadScanInfo sends
        // to the scan endpoint.
        Bundle extras = new Bundle();
        extras = getIntent().getExtras();
        qrcode = extras.getString("qrcode");
        initViews();
        loadScanInfo();
    }

    /**
     * Posts the scanned code with the stored locked user id, shows a loading dialog until a reply
     * or failure arrives, and fills the screen state from the reply. If any expected key is
     * missing, the JSONException abandons the rest of the parsing, and neither the UI update nor
     * the grid refresh is posted.
     */
    private void loadScanInfo() {
        showLoadingDialog("");
        // A ConcurrentSkipListMap keeps the parameters sorted by key, so they are sent in a fixed
        // order.
        Map<String, String> params = new ConcurrentSkipListMap<String, String>();
        params.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        params.put("str", qrcode);
        NetUtils.getInstance().postDataAsync("https://api.service.example/index.php/index2/scan/scan", params, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                final String json = response.body().string();
                Log.i("code27", json + "------------用户信息-----------------");
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    final String scan_status = jsonObject.getString("scan_status");
                    // Only status "1" carries port data. Statuses "2" to "5" each show a port or
                    // device problem toast, and any other status does nothing.
                    if (scan_status.equals("1")) {
                        mfType = jsonObject.getString("mf");
                        // The vip and charging_mode keys are read only when the charge is not
                        // free, so a free reply need not carry them.
                        if (!"1".equals(mfType)) {
                            vip = jsonObject.getString("vip");
                            chargingMode = jsonObject.getString("charging_mode");
                        }
                        // mc is kept only on member day. It later decides whether a stay of more
                        // than three hours uses the month card.
                        if ("4".equals(mfType)) {
                            if (!jsonObject.getString("mc").isEmpty()) {
                                mcType = jsonObject.getString("mc");
                            }
                        }
                        vipMoney = jsonObject.getDouble("vip_money");
                        vipDescribeDay = jsonObject.getString("vip_describe_day");
                        numId = jsonObject.getString("num_id");
                        operator = jsonObject.getString("operator");
                        if ("1".equals(operator)) {
                            operatorPhone = jsonObject.getString("operator_phone");
                        }
                        avatarUrl = jsonObject.getString("avatar_url");
                        // A month card id is needed when the mode itself is month card, or when
                        // member day falls back to a month card ("mc" equal to "3").
                        if ("3".equals(mfType) || "3".equals(mcType)) {
                            mfMonthCardId = jsonObject.getString("mf_month_card_id");
                        }
                        mfDescribe = jsonObject.getString("mf_describe");
                        reminderArray = jsonObject.getJSONArray("reminder");
                        userGrade = jsonObject.getString("user_grade");
                        scanId = jsonObject.getString("scan");
                        supportMonthCard = jsonObject.getString("support_month_card");
                        monthCardDescribe = jsonObject.getString("month_card_describe");
                        JSONArray timeArray = jsonObject.getJSONArray("time_list");
                        JSONObject referralObject = jsonObject.getJSONObject("referral");//返回邀请码对象

                        referralBonuses = referralObject.getString("referral_bonuses");
                        final String membersLimit = jsonObject.getString("members_limit");
                        inviteFriends = jsonObject.getString("invite_friends");
                        savePreferenceString("settings", "sq", operatorPhone);

                        List<TimeMoneyDatas> newList = new ArrayList<TimeMoneyDatas>();
                        // time_price_arr arrives as a string holding JSON, so it is parsed a
                        // second time here.
                        JSONArray timePriceArray = new JSONArray(jsonObject.getString("time_price_arr"));

                        for (int i = 0; i < timePriceArray.length(); i++) {
                            JSONObject timeObject = timePriceArray.getJSONObject(i);
                            TimeMoneyDatas timeMoneyDatas = new TimeMoneyDatas();
                            // Each option's price is filled from the first reminder entry and its
                            // time from the item's "time" value. Every option starts unselected,
                            // so the user must tap one.
                            timeMoneyDatas.setPrice(reminderArray.getString(0));
                            timeMoneyDatas.setSelect(false);
                            timeMoneyDatas.setTime(timeObject.getString("time"));
                            newList.add(timeMoneyDatas);
                        }
                        // All dialog and label changes are posted to the UI thread, because the
                        // views may only be changed there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if ("1".equals(inviteFriends)) {
                                        if (inviteFriendDialog != null) {
                                            inviteFriendDialog.showDialog();
                                        }
                                    }
                                    // vipMoney is a Double, so the division keeps the fraction: a
                                    // vip_money of 990 shows as 9.9.
                                    priceInfoView.setText(Html.fromHtml("<font >" + vipMoney / 100 + "</font><font ><small><small>加入会员</small></small></font>"));
                                    limitView.setText(Html.fromHtml(
                                            "<font color=\"#714931\">名额仅剩</font><font color=\"#fd4e57\">" + membersLimit + "</font><font color=\"#714931\">名</font>"));
                                    freeView.setText(vipDescribeDay.toString());
                                    // Branches on the reminder count. The last branch covers four
                                    // or more, and entries past the fourth are not shown. An empty
                                    // array makes get(0) throw, and the catch below then skips
                                    // every later update in this runnable.
                                    if (reminderArray.length() == 1) {
                                        reminderView1.setText(reminderArray.get(0).toString());
                                    } else if (reminderArray.length() == 2) {
                                        reminderView1.setText(reminderArray.get(0).toString());
                                        reminderView2.setText(reminderArray.get(1).toString());
                                    } else if (reminderArray.length() == 3) {
                                        reminderView1.setText(reminderArray.get(0).toString());
                                        reminderView2.setText(reminderArray.get(1).toString());
                                        reminderView3.setText(reminderArray.get(2).toString());
                                    } else {
                                        reminderView1.setText(reminderArray.get(0).toString());
                                        reminderView2.setText(reminderArray.get(1).toString());
                                        reminderView3.setText(reminderArray.get(2).toString());
                                        reminderView4.setText(reminderArray.get(3).toString());
                                    }
                                    // The model row in the member dialog is shown only for paid
                                    // modes with charging_mode "2".
                                    if (!"1".equals(mfType)) {
                                        if ("2".equals(chargingMode)) {
                                            modelLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            modelLayout.setVisibility(View.GONE);
                                        }
                                    }
                                    if ("1".equals(supportMonthCard)) {
                                        if (monthDialog != null) {
                                            monthDialog.showDialog();
                                        }
                                    }
                                    // Sets the member line and the coupon row for each mode. Only
                                    // mode "0" leaves the coupon row usable, and "2" and "4"
                                    // ignore the user grade. On member day the grid click may show
                                    // the coupon row again for options over three hours.
                                    if ("0".equals(mfType)) {//不免费
                                        if ("2".equals(userGrade)) {
                                            joinMemberView.setText("非会员用户，点击加入");
                                            joinMemberView.setEnabled(true);
                                        } else {
                                            joinMemberView.setText("");
                                            joinMemberView.setEnabled(false);
                                        }
                                        cardIcon.setVisibility(View.VISIBLE);
                                        couponLayout.setEnabled(true);
                                        cardInfoView.setText("点击使用优惠券");
                                        delView.setVisibility(View.GONE);
                                    } else if ("1".equals(mfType)) {//免费
                                        if ("2".equals(userGrade)) {
                                            joinMemberView.setText("非会员用户，点击加入");
                                            joinMemberView.setEnabled(true);
                                        } else {
                                            joinMemberView.setTextColor(Color.BLACK);
                                            joinMemberView.setText("新用户首次充电免费");
                                            joinMemberView.setEnabled(false);
                                        }
                                        cardIcon.setVisibility(View.GONE);
                                        couponLayout.setEnabled(false);
                                        couponLayout.setVisibility(View.GONE);
                                    } else if ("2".equals(mfType)) {
                                        joinMemberView.setTextColor(Color.BLACK);
                                        joinMemberView.setText("会员首次充电免费");
                                        joinMemberView.setEnabled(false);
                                        cardIcon.setVisibility(View.GONE);
                                        couponLayout.setEnabled(false);
                                        couponLayout.setVisibility(View.GONE);
                                    } else if ("3".equals(mfType)) {//月卡
                                        if ("2".equals(userGrade)) {
                                            joinMemberView.setText("非会员用户，点击加入");
                                            joinMemberView.setEnabled(true);
                                        } else {
                                            joinMemberView.setTextColor(Color.BLACK);
                                            joinMemberView.setText("月卡");
                                            joinMemberView.setEnabled(false);
                                        }
                                        cardIcon.setVisibility(View.GONE);
                                        couponLayout.setEnabled(false);
                                        couponLayout.setVisibility(View.GONE);
                                    } else if ("4".equals(mfType)) {//会员日
                                        joinMemberView.setTextColor(Color.BLACK);
                                        joinMemberView.setText("会员日首充3小时内免费");
                                        joinMemberView.setEnabled(false);
                                        cardIcon.setVisibility(View.GONE);
                                        couponLayout.setEnabled(false);
                                        couponLayout.setVisibility(View.GONE);
                                    }

                                    // Grade "2" is treated as a non-member: besides the join text
                                    // above, it also pops the member dialog.
                                    if ("2".equals(userGrade)) {
                                        if (memberDialog != null) {
                                            memberDialog.showDialog();
                                        }
                                    }

                                    if ("1".equals(referralBonuses)) {
                                        if (integralDialog != null) {
                                            integralDialog.showDialog();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // The swap to newList happens here, off the UI thread. uiHandler then
                        // copies the list into the adapter's list on the main thread.
                        newTimeMoneyList.clear();
                        newTimeMoneyList = newList;
                        uiHandler.sendEmptyMessage(1000);

                    } else if (scan_status.equals("2")) {
                        ToastUtil.showToast("端口被占用！");
                    } else if (scan_status.equals("3")) {
                        ToastUtil.showToast("设备维护中！");
                    } else if (scan_status.equals("4")) {
                        ToastUtil.showToast("端口故障！");
                    } else if (scan_status.equals("5")) {
                        ToastUtil.showToast("端口不存在或端口不合法！");
                    }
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
     * 页面初始化
     */
    private void initViews() {
        // Finds the screen views, sets the single-selection grid listener and builds the four
        // promotional dialogs. The text views inside the member dialog are kept so that
        // loadScanInfo can fill them.
        setTitleText(R.string.text_title_select_duration);
        delView = (TextView) findViewById(R.id.del);
        delView.setOnClickListener(this);
        cardIcon = (ImageView) findViewById(R.id.iv_card);
        cardInfoView = (TextView) findViewById(R.id.card_info);
        timeGrid = (GridView) findViewById(R.id.gv_select_times);
        timeAdapter = new MyAdapter();
        timeGrid.setAdapter(timeAdapter);
        // Keeps exactly one option selected: the tapped one is marked, all the others are cleared,
        // and price takes the tapped option's value.
        timeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Double hours;
                for (int i = 0; i < timeMoneyList.size(); i++) {
                    if (i == position) {
                        timeMoneyList.get(i).setSelect(true);
                        price = timeMoneyList.get(i).getPrice();
                        priceFormat = new DecimalFormat("0.00");

                        // On member day, options of up to three hours are free. Choosing one hides
                        // the coupon row and clears couponId, so no coupon from an earlier choice
                        // is sent with a free charge.
                        if ("4".equals(mfType)) {
                            hours = Double.parseDouble(timeMoneyList.get(i).getTime());
                            // Example: time "5" parses to 5.0 and is over 3, so the coupon row
                            // returns unless mcType is "3", where the month card applies instead.
                            // Time "2" takes the else branch and hides the row.
                            if (hours > 3) {
                                if (!"3".equals(mcType)) {
                                    cardIcon.setVisibility(View.VISIBLE);
                                    couponLayout.setEnabled(true);
                                    couponLayout.setVisibility(View.VISIBLE);
                                    cardInfoView.setText("点击使用优惠券");
                                } else {
                                    cardIcon.setVisibility(View.GONE);
                                    couponLayout.setEnabled(false);
                                    couponLayout.setVisibility(View.GONE);
                                    cardInfoView.setText("");
                                    delView.setVisibility(View.GONE);
                                    couponId = "";
                                }
                            } else {
                                cardIcon.setVisibility(View.GONE);
                                couponLayout.setEnabled(false);
                                couponLayout.setVisibility(View.GONE);
                                cardInfoView.setText("");
                                delView.setVisibility(View.GONE);
                                couponId = "";
                            }
                        }
                    } else {
                        timeMoneyList.get(i).setSelect(false);
                    }
                }
                timeAdapter.notifyDataSetChanged();
            }
        });
        // couponLayout is assigned after the grid listener is set. This works because the listener
        // only reads it on a later tap.
        couponLayout = (RelativeLayout) findViewById(R.id.rl_use_coupon);
        packageStatusView = (TextView) findViewById(R.id.tv_package_status);
        totalMoneyView = (TextView) findViewById(R.id.tv_all_money);
        discountsView = (TextView) findViewById(R.id.tv_discounts_item);
        confirmPayLayout = (RelativeLayout) findViewById(R.id.rl_confirm_pay1);
        discountsView2 = (TextView) findViewById(R.id.tv_discounts_item2);
        couponLayout.setOnClickListener(this);
        confirmPayLayout.setOnClickListener(this);
        joinMemberView = (TextView) findViewById(R.id.tv_join_member);
        joinMemberView.setOnClickListener(this);
        reminderView1 = (TextView) findViewById(R.id.textView20);
        reminderView2 = (TextView) findViewById(R.id.textView21);
        reminderView3 = (TextView) findViewById(R.id.textView22);
        reminderView4 = (TextView) findViewById(R.id.textView23);
//        积分
        integralDialog = new IntegralDialog(this);
        // Each dialog's buttons route to this activity's onClick, which matches them by view id.
        TextView integralRead = (TextView) integralDialog.findViewById(R.id.tv_integral_read);
        integralRead.setOnClickListener(this);
//        邀请好友
        inviteFriendDialog = new InviteFriend(this);
        ImageView inviteIv = (ImageView) inviteFriendDialog.findViewById(R.id.invite_iv);
        ImageView inviteivOff = (ImageView) inviteFriendDialog.findViewById(R.id.invite_iv_off);
        inviteIv.setOnClickListener(this);
        inviteivOff.setOnClickListener(this);
        //        月卡图形
        monthDialog = new MonthDialog(this);
        ImageView monthIv = (ImageView) monthDialog.findViewById(R.id.month_iv);
        ImageView monthIvOff = (ImageView) monthDialog.findViewById(R.id.month_iv_off);
        monthIv.setOnClickListener(this);
        monthIvOff.setOnClickListener(this);
        //        会员卡图形
        memberDialog = new MemberDialog(this);
        ImageView memberiv = (ImageView) memberDialog.findViewById(R.id.member_iv);
        ImageView memberivOff = (ImageView) memberDialog.findViewById(R.id.member_iv_off);

        // These views belong to the member dialog, not the activity layout, and loadScanInfo fills
        // them with the price, free days and remaining places.
        priceInfoView = (TextView) memberDialog.findViewById(R.id.info4);
        freeView = (TextView) memberDialog.findViewById(R.id.free);
        limitView = (TextView) memberDialog.findViewById(R.id.limit);
        modelLayout = (LinearLayout) memberDialog.findViewById(R.id.model);

        memberiv.setOnClickListener(this);
        memberivOff.setOnClickListener(this);
    }

    /**
     * 点击 返回
     *
     * @param view
     */
    public void finishAc(View view) {
        // Closes the screen with the left-slide exit animation.
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    @Override
    public void onClick(View v) {
        // The base class handles its shared clicks first, and the switch then handles this
        // screen's own view ids.
        super.onClick(v);
        switch (v.getId()) {
            // Member and month card pages receive the port's num_id from the scan reply.
            case R.id.tv_join_member:
                Bundle bundle = new Bundle();
                bundle.putString("num_id", numId);
                openActivity(MemberCardActivity.class, bundle);
                break;
            case R.id.rl_use_coupon:
                // A coupon can only be chosen after a duration. The selection flags are gathered
                // as strings, and the toast stops the flow when none is "true".
                couponSelectStates.clear();
                for (int i = 0; i < timeMoneyList.size(); i++) {
                    couponSelectStates.add(String.valueOf(timeMoneyList.get(i).isSelect()));
                }
                if (!couponSelectStates.contains("true")) {
                    ToastUtil.showToast("请选择充电时长");
                    return;
                }
                // Only modes "0" and "4" open the coupon picker. The result comes back in
                // onActivityResult under REQUEST_COUPON.
                if ("0".equals(mfType) || "4".equals(mfType)) {
                    Intent intent = new Intent(this, CouponActivity.class);
                    startActivityForResult(intent, REQUEST_COUPON);
                } else {
                    ToastUtil.showToast("暂无卡券可以使用");
                }
                break;
            case R.id.rl_confirm_pay1:

                // Takes the time of the selected option. The grid keeps one selection, so at most
                // one match is found.
                for (int i = 0; i < timeMoneyList.size(); i++) {
                    if (timeMoneyList.get(i).isSelect()) {
                        selectedTime = timeMoneyList.get(i).getTime();

                    }
                }
                // Nothing is sent until a duration has been chosen.
                if (!StringHelper.isEmpty(selectedTime)) {
                    startCharge(selectedTime);
                } else {
                    ToastUtil.showToast("请选择充电时长");
                }
                break;

            case R.id.del:
                // Removes the chosen coupon. With couponId empty, startCharge sends no coupon card
                // id.
                cardInfoView.setText("点击使用优惠券");
                delView.setVisibility(View.GONE);
                couponId = "";
                break;

            case R.id.iv_close_cardsaile:
                cardShowDialog.dismiss();
                break;
            // When the server answers success, showUserCard opens the card page.
            case R.id.rl_pop:
                showUserCard();
                break;

            case R.id.invite_iv:
                // The invite page opens first, and then the dialog that launched it closes.
                openActivity(InviteFriendActivity.class);
                inviteFriendDialog.dismiss();
                break;
            case R.id.invite_iv_off:
                if (inviteFriendDialog != null) {
                    inviteFriendDialog.dismiss();
                }
                break;

            case R.id.month_iv:
                Bundle bundle2 = new Bundle();
                bundle2.putString("num_id", numId);
                openActivity(MonthCardActivity.class, bundle2);
                monthDialog.dismiss();
                break;
            case R.id.month_iv_off:
                if (monthDialog != null) {
                    monthDialog.dismiss();
                }
                break;

            case R.id.member_iv:
                Bundle bundle3 = new Bundle();
                bundle3.putString("num_id", numId);
                openActivity(MemberCardActivity.class, bundle3);
                memberDialog.dismiss();
                break;
            case R.id.member_iv_off:
                if (memberDialog != null) {
                    memberDialog.dismiss();
                }
                break;

            case R.id.tv_integral_read:
                if (integralDialog != null) {
                    integralDialog.dismiss();
                }
                break;
        }
    }

    /**
     * Asks the server for the user's cards. On a "success" result it closes the card dialog and
     * opens ShowCardActivity; a failure is silent.
     */
    private void showUserCard() {
        NetUtils netUtils = NetUtils.getInstance();
        Map<String, String> params = new ConcurrentSkipListMap<String, String>();
        params.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        netUtils.postDataAsync("https://api.service.example/index.php/index2/money/getusercard/", params, new NetUtils.MyNetCall() {

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                final String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getString("result").equals("success")) {
                        cardShowDialog.dismiss();
                        openActivity(ShowCardActivity.class);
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

    private String mfDescribe;


    /**
     * Starts charging for the given hours. card_id, free and coupon depend on mfType: month card
     * mode sends the month card, member day picks by hours and mcType, mode "0" sends couponId
     * when one is set, and every other mode sends mfType as free. The reply decides the next
     * screen.
     */
    private void startCharge(String hours) {
        showLoadingDialog("");
        NetUtils netUtils = NetUtils.getInstance();
        Map<String, String> params = new ConcurrentSkipListMap<String, String>();
        params.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        params.put("time", hours);
        params.put("scan", scanId);
        // Month card mode always charges against mfMonthCardId, with free "0", whatever the
        // duration.
        if ("3".equals(mfType)) {
            params.put("card_id", mfMonthCardId);
            params.put("free", "0");
            params.put("coupon", "月卡");
        } else if ("4".equals(mfType)) {
            // hours is parsed as a double here, as the grid and click handler do, since an option
            // may be part of an hour.
            if (Double.parseDouble(hours) <= 3) {
                // Member day, up to three hours: for example hours "2" sends free "4", an empty
                // card_id and the mode description as coupon, which is the free member-day charge.
                params.put("card_id", "");
                params.put("free", mfType);
                params.put("coupon", mfDescribe);
            } else {
                if ("3".equals(mcType)) {
                    params.put("card_id", mfMonthCardId);
                    params.put("free", "0");
                    params.put("coupon", "月卡");
                } else {
                    // Over three hours without a month card, couponId decides: when set it goes as
                    // card_id with the coupon label, otherwise the charge is paid with no card.
                    if (!"".equals(couponId)) {
                        params.put("card_id", couponId);
                        params.put("free", "0");
                        params.put("coupon", "优惠券");
                    } else {
                        params.put("card_id", "");
                        params.put("free", "0");
                        params.put("coupon", "");
                    }
                }
            }
        } else if ("0".equals(mfType)) {
            // Paid mode: free is "0" either way, and a chosen coupon replaces the mode
            // description.
            if (!"".equals(couponId)) {
                params.put("free", mfType);
                params.put("card_id", couponId);
                params.put("coupon", "优惠券");
            } else {
                params.put("free", mfType);
                params.put("card_id", "");
                params.put("coupon", mfDescribe);
            }
        } else {
            // Modes "1" and "2", or any other value, send mfType as free with no card.
            params.put("free", mfType);
            params.put("card_id", "");
            params.put("coupon", mfDescribe);
        }
        // The loading dialog is closed on both success and failure. A failure also shows a retry
        // toast.
        netUtils.postDataAsync("https://api.service.example/index.php/index2/scan/start/", params, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                final String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Only a "success" result is acted on. flip and count are read before the pay
                    // check, so a reply missing either key is dropped in the catch.
                    if ("success".equals(jsonObject.getString("result"))) {
                        final String pay = jsonObject.getString("pay");
                        final String code = jsonObject.getString("code");
                        flip = jsonObject.getString("flip");
                        count = jsonObject.getInt("count");
                        // pay "1" means the balance is short. It is checked before code, so such a
                        // reply never starts charging.
                        if ("1".equals(pay)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(SelectDurationActivity.this);
                                    builder.setIcon(R.mipmap.logo8);
                                    builder.setTitle("余额不足");
                                    builder.setMessage("前去充值！");
                                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            openActivity(RechargeActivity.class);
                                        }
                                    });
                                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    builder.show();
                                }
                            });

                        } else if ("200".equals(code)) {
                            // user_log_id is read only on code 200. The popup countdown and the
                            // direct launch both pass it on.
                            userLogId = jsonObject.getString("user_log_id");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if ("2".equals(flip)) {
                                        // showTopPopup must run first because it creates topPopup,
                                        // which showBottomPopup then displays. A second answer
                                        // (confirm tapped twice) finds the countdown running.
                                        if (topPopup == null) {
                                            showTopPopup();
                                            showBottomPopup();
                                        }
                                    } else {
                                        // Without the flip popup, the charge screen opens at once
                                        // and this screen finishes, so going back does not return
                                        // here.
                                        Intent intent = new Intent(SelectDurationActivity.this, StartChargeActivity.class);
                                        intent.putExtra("scan", scanId);
                                        intent.putExtra("qrcode", userLogId);
                                        startActivity(intent);
                                        finish();
                                    }

                                }
                            });
                        } else if ("404".equals(code)) {
                            // Code 404 covers a busy port, a low balance or a command timeout in
                            // one toast.
                            ToastUtil.showToast("端口被占用/余额不足/命令等待超时");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
                ToastUtil.showToast("网络请求失败,请重试");
            }
        });
    }

    /**
     * Displays topPopup anchored to the bottom of the window's decor view. It needs
     * initTopPopupWindow to have run first.
     */
    private void showBottomPopup() {
        View rootView = getWindow().getDecorView();
        topPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Builds the popup and starts its countdown.
     */
    private void showTopPopup() {
        initTopPopupWindow();
    }

    /**
     * Inflates the full-screen popup, copies the reminder lines into it, starts the countdown and
     * wires the flip checkbox.
     */
    private void initTopPopupWindow() {// 初始化弹窗
        popupContentView = LayoutInflater
                .from(this).inflate(R.layout.top_show_dialog, null, false);
        // MATCH_PARENT for both sizes makes the popup cover the whole window.
        topPopup = new PopupWindow(popupContentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        topPopup.setBackgroundDrawable(new BitmapDrawable());
        topPopup.setOutsideTouchable(true);
        topPopup.setTouchable(true);
        topPopup.setAnimationStyle(R.style.MyPopWindowAnim);

        TextView info1 = (TextView) popupContentView.findViewById(R.id.send);
        TextView info2 = (TextView) popupContentView.findViewById(R.id.info2);
        TextView info3 = (TextView) popupContentView.findViewById(R.id.info3);
        TextView info4 = (TextView) popupContentView.findViewById(R.id.info4);
        // This looks up the same R.id.info3 view as info3, so hiding the flip text below also
        // hides the third reminder line.
        TextView flipInfoView = (TextView) popupContentView.findViewById(R.id.info3);
        countdownView = (TextView) popupContentView.findViewById(R.id.time);
        ImageView flipCheckView = (ImageView) popupContentView.findViewById(R.id.click);
        // The first run comes after countdownSeconds milliseconds and then repeats every 1000 ms.
        // Each run posts its work to the UI thread.
        countdownTimer.schedule(countdownTask, countdownSeconds, 1000);

        try {
            // Same branching as in loadScanInfo: an empty array throws on get(0), and the catch
            // leaves the lines unset.
            if (reminderArray.length() == 1) {
                info1.setText(reminderArray.get(0).toString());
            } else if (reminderArray.length() == 2) {
                info1.setText(reminderArray.get(0).toString());
                info2.setText(reminderArray.get(1).toString());
            } else if (reminderArray.length() == 3) {
                info1.setText(reminderArray.get(0).toString());
                info2.setText(reminderArray.get(1).toString());
                info3.setText(reminderArray.get(2).toString());
            } else {
                info1.setText(reminderArray.get(0).toString());
                info2.setText(reminderArray.get(1).toString());
                info3.setText(reminderArray.get(2).toString());
                info4.setText(reminderArray.get(3).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The flip option is offered only when count is 10 or more, the same threshold the
        // countdown uses before uploading.
        if (count < 10) {
            flipInfoView.setVisibility(View.GONE);
            flipCheckView.setVisibility(View.GONE);
        } else {
            flipInfoView.setVisibility(View.VISIBLE);
            flipCheckView.setVisibility(View.VISIBLE);
        }
        // Each tap flips flipSelected and swaps the check image. The countdown reads the final
        // value when it ends.
        flipCheckView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (flipSelected) {
                    flipSelected = false;
                    flipCheckView.setBackgroundResource(R.mipmap.iv_paymode_noselect);
                } else {
                    flipSelected = true;
                    flipCheckView.setBackgroundResource(R.mipmap.iv_paymode_select);
                }
            }
        });
    }

    /**
     * Sends the user's flip choice as "1" for checked or "2" for unchecked. It is called just
     * before the screen finishes, so nothing on screen waits for the reply, and failures are
     * silent.
     */
    private void uploadChargeStandard(Boolean flipSelected) {
        NetUtils netUtils = NetUtils.getInstance();
        Map<String, String> params = new ConcurrentSkipListMap<String, String>();
        params.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        if (flipSelected) {
            params.put("flip", "1");
        } else {
            params.put("flip", "2");
        }
        netUtils.postDataAsync("https://api.service.example/index.php/index2/scan/charge_standard/", params, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                final String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);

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
     * Runs on the Timer thread and forwards each tick to the UI thread. From 5 the label shows (4)
     * down to (0), and the next tick launches charging, about five seconds after the first tick.
     */
    TimerTask countdownTask = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() { //更改UI操作需放在这块
                @Override
                public void run() {
                    // At 0 the countdown hides the label, uploads the flip choice when count is 10
                    // or more, and opens StartChargeActivity.
                    if (countdownSeconds == 0) {
                        countdownView.setVisibility(View.GONE);
                        if (count >= 10) {
                            uploadChargeStandard(flipSelected);
                        }
                        Intent intent = new Intent(SelectDurationActivity.this, StartChargeActivity.class);
                        intent.putExtra("scan", scanId);
                        intent.putExtra("qrcode", userLogId);
                        startActivity(intent);
                        finish();
                        // Cancelling stops further ticks once the screen has been handed off.
                        countdownTimer.cancel();
                    } else {
                        // The value is lowered before it is shown, so the first label read is (4).
                        countdownSeconds--;
                        countdownView.setText("(" + String.valueOf(countdownSeconds) + ")");
                    }
                }
            });
        }
    };

    public boolean isReady() {
        return ready;
    }

    private boolean ready = false;
    private String extraValue1;
    private String extraValue2;

    /**
     * Handles the coupon picker's answer and shows which kind of card was chosen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // cardType and couponId change only on a confirmed coupon result. Other results leave the
        // earlier choice in place.
        if (requestCode == REQUEST_COUPON && resultCode == Activity.RESULT_OK) {
            cardType = data.getStringExtra("cardType");
            couponId = data.getStringExtra("ucid");
        }
        // Runs for any result once a card type has been stored. For example, type "5" shows the
        // cash voucher label and the delete button. Types other than "1", "5" and "6" keep the old
        // label but still show the delete button.
        if (!StringHelper.isEmpty(cardType)) {
            if (cardType.equals("6")) {
                cardInfoView.setText("充电时长券");
            }
            if (cardType.equals("1")) {
                cardInfoView.setText("167套餐");
            }
            if (cardType.equals("5")) {
                cardInfoView.setText("充电代金券");
            }
            delView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * gv数据缓存器
     */
    class ViewHolder {
        public TextView titleView;
        public TextView timeView;
        public RelativeLayout itemLayout;
    }

    /**
     * gv数据适配器
     */
    public class MyAdapter extends BaseAdapter {

        /**
         * Reads timeMoneyList directly, so every change to it must be followed by
         * notifyDataSetChanged.
         */
        @Override
        public int getCount() {
            return timeMoneyList.size();
        }

        @Override
        public Object getItem(int position) {
            return timeMoneyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, since the options carry no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse their holder from the tag, and only new rows are inflated and
            // looked up.
            if (null == convertView) {
                convertView = View.inflate(SelectDurationActivity.this.getApplicationContext(), R.layout.itemgv_charge_time, null);
                holder = new ViewHolder();
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_charge_time);
                holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rl_gv_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            TimeMoneyDatas timeMoneyDatas = (TimeMoneyDatas) getItem(position);
            // On member day, options up to three hours get a small "free" suffix. For example "3"
            // gets it, while "3.5" and "4" show only the hours.
            if ("4".equals(mfType)) {//会员日，3小时以内的选项显示免费

                if (Double.parseDouble(timeMoneyDatas.getTime()) <= 3) {
                    holder.timeView.setText(Html.fromHtml("<font >" + timeMoneyDatas.getTime() + "小时</font><font><small><small>免费</small></ssmall></font>"));
                } else {
                    holder.timeView.setText(timeMoneyDatas.getTime() + "小时");
                }
            } else {
                holder.timeView.setText(timeMoneyDatas.getTime() + "小时");
            }

            // Selected state is set on both the row and its text every time, because recycled rows
            // may still hold the state of another option.
            if (timeMoneyDatas.isSelect()) {
                holder.itemLayout.setSelected(true);
                holder.timeView.setSelected(true);
            } else {
                holder.itemLayout.setSelected(false);
                holder.timeView.setSelected(false);
            }

            return convertView;
        }

    }
}
