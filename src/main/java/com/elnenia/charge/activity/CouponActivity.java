/*
 * Lets the user choose one of their coupons, loaded from the server, and returns its card type and
 * id to the calling activity. onCreate builds the list and starts loadCoupons; the network
 * callback parses the response into loadedCoupons and sends message 1000, and handler copies that
 * into couponList, which is the only list the adapter reads. A "fail" result sends message 1001
 * instead, which shows the empty-state layout. Tapping a row puts cardType and ucid on the intent,
 * sets RESULT_OK and finishes.
 */
package com.elnenia.charge.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.bean.UserCouponDetails;
import com.elnenia.charge.utils.NetUtils;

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

//卡券选择页面
public class CouponActivity extends BaseActivity2 {

    private LinearLayout noCouponLayout;
    private ListView couponListView;
    private MyAdapter adapter;
    private String unionId;
    /**
     * Backing list for MyAdapter; it is changed only inside handler, right before
     * notifyDataSetChanged.
     */
    List<UserCouponDetails> couponList = new ArrayList<UserCouponDetails>();
    /**
     * Filled by the network callback and copied into couponList by message 1000.
     */
    List<UserCouponDetails> loadedCoupons = new ArrayList<UserCouponDetails>();
    /**
     * Created on the main thread with the activity, so list and view changes happen there rather
     * than in the network callback.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // The adapter is notified right after couponList changes, so getCount and getView
                // see the new rows.
                case 1000:
                    noCouponLayout.setVisibility(View.GONE);
                    couponListView.setVisibility(View.VISIBLE);
                    couponList.clear();
                    couponList.addAll(loadedCoupons);
                    adapter.notifyDataSetChanged();
                    break;
                // Shows the empty-state layout; it is sent only when the result is "fail".
                case 1001:
                    noCouponLayout.setVisibility(View.VISIBLE);
                    couponListView.setVisibility(View.GONE);
                    break;

            }
        }
    };

    //页面初始化
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        unionId = getPreferenceString("settings", "unionid");
        initView();
        // initView runs first, so the adapter and views exist before any response can send a
        // message.
        loadCoupons();
    }

    /**
     * 可用卡券数据请求
     * */
    private void loadCoupons() {
        showLoadingDialog("");
        Map<String, String> params = new ConcurrentSkipListMap<>();
        params.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        NetUtils.getInstance().postDataAsync("https://api.chargeservice.example/index.php/index2/money/getusercard/", params, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                // The dialog closes before parsing, so it also closes when parsing fails.
                dismissLoadingDialog();
                String responseStr = response.body().string();
                Log.i("code27", responseStr + "-----------------------------------------");

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(responseStr);
                    String result = jsonObject.getString("result");
                    if(result.equals("fail")){
                        handler.sendEmptyMessage(1001);
                    }
                    // On success with an empty user_cards_q array, no message is sent and the
                    // views stay as they were set up.
                    if (result.equals("success")) {
                        // Coupons are collected in a local list and replace loadedCoupons only
                        // once all of them have parsed, so a JSONException partway through leaves
                        // loadedCoupons unchanged.
                        List<UserCouponDetails> coupons = new ArrayList<UserCouponDetails>();
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("user_cards_q"));
                        if (1 <= jsonArray.length()) {

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject couponJson = jsonArray.getJSONObject(i);
                                UserCouponDetails coupon = new UserCouponDetails();
                                coupon.setCard_type(couponJson.getString("card_type"));
                                coupon.setUcid(couponJson.getString("ucid"));
                                coupon.setdescription_c(couponJson.getString("description_c"));
                                coupon.setend_date(couponJson.getString("end_date"));
                                coupon.setmoney(couponJson.getString("money"));
                                coupon.setstatus(couponJson.getString("status"));
                                coupon.settime(couponJson.getString("time"));
                                coupons.add(coupon);
                            }
                            loadedCoupons.clear();
                            loadedCoupons = coupons;
                            handler.sendEmptyMessage(1000);
                        }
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

    private void initView() {
        setTitleText(R.string.text_title_select_discount);
        noCouponLayout = (LinearLayout) findViewById(R.id.ll_nohave_coupon);
        couponListView = (ListView) findViewById(R.id.lv_coupon_type);
        adapter = new MyAdapter();
        couponListView.setAdapter(adapter);
        couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions come from couponList, the same list the adapter shows.
                UserCouponDetails userCouponDetails = couponList.get(position);

                String cardType = userCouponDetails.getCard_type();
                String ucid = userCouponDetails.getUcid();

                // The intent that started this activity is reused as the result, with the selected
                // coupon's type and id added.
                Intent intent = getIntent();
                intent.putExtra("cardType", cardType);
                intent.putExtra("ucid", ucid);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Takes a View, the form a click handler needs, and closes the screen with the left-side exit
     * animations.
     */
    public void finishAc(View view) {
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    /**
     * Reads couponList directly, so it shows whatever the last message 1000 copied in.
     */
    public class MyAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getCouponAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            Log.i("code27", couponList.size() + "--------------*******-------------------");
            return couponList.size();
        }

        /**
         * Used by getItem and getView to read a row by its list position.
         */
        public UserCouponDetails getCouponAt(int position) {
            return couponList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder mHolder;
            // A row layout is inflated only when there is no recycled view; its child views are
            // kept in a ViewHolder set as the tag and reused through getTag.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.item_hour_voucher, null);
                mHolder = new ViewHolder();

                mHolder.background = (ImageView) convertView.findViewById(R.id.iv_voucher_bg);
                mHolder.title = (TextView) convertView.findViewById(R.id.top);
                mHolder.description = (TextView) convertView.findViewById(R.id.bottom);
                mHolder.amount = (TextView) convertView.findViewById(R.id.text);
                mHolder.useTag = (TextView) convertView.findViewById(R.id.use);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            String card_type = getCouponAt(position).getCard_type();
            // The background is set on every bind, because the row may be a recycled view.
            mHolder.background.setBackgroundDrawable(getResources().getDrawable(R.mipmap.k_bg));
            // Card type "6" is an hours coupon: both the description and the amount show its time
            // value, with the unit in smaller text.
            if (card_type.equals("6")) {
                mHolder.title.setText("充电时长券");
                mHolder.description.setText("使用可免费充电" + couponList.get(position).gettime() + "小时");
                mHolder.amount.setText(Html.fromHtml("<font >" + couponList.get(position).gettime() + "</font>" + "<font ><small><small>小时</small></small></font>"));
                // The "use" tag is shown only when status is "1"; the same rule is used for each
                // card type.
                if ("1".equals(couponList.get(position).getstatus())) {
                    mHolder.useTag.setVisibility(View.VISIBLE);
                } else {
                    mHolder.useTag.setVisibility(View.GONE);
                }
            }
            // Card type "1" shows money divided by 100; the pattern drops trailing zeros, so
            // "1250" becomes 12.5 and "1200" becomes 12.
            if (card_type.equals("1")) {
                Double apply_money = Double.parseDouble(couponList.get(position).getmoney());
                DecimalFormat moneyFormat = new DecimalFormat("###################.###########");
                mHolder.title.setText("167套餐");
                mHolder.description.setText("使用可抵扣天天币" + moneyFormat.format(apply_money / 100));
                mHolder.amount.setText(Html.fromHtml("<font ><small><small>￥</small></small></font>" + "<font >" + moneyFormat.format(apply_money / 100) + "</font>"));
                if ("1".equals(couponList.get(position).getstatus())) {
                    mHolder.useTag.setVisibility(View.VISIBLE);
                } else {
                    mHolder.useTag.setVisibility(View.GONE);
                }
            }
            // Card type "5" shows the end date as its description and money divided by 100 as its
            // amount, formatted the same way as type "1".
            if (card_type.equals("5")) {
                Double apply_money = Double.parseDouble(couponList.get(position).getmoney());
                DecimalFormat moneyFormat = new DecimalFormat("###################.###########");
                mHolder.title.setText("充电代金券");
                mHolder.description.setText("有效日期" + couponList.get(position).getend_date());
                mHolder.amount.setText(Html.fromHtml("<font ><small><small>￥</small></small></font>" + "<font >" + moneyFormat.format(apply_money / 100) + "</font>"));
                if ("1".equals(couponList.get(position).getstatus())) {
                    mHolder.useTag.setVisibility(View.VISIBLE);
                } else {
                    mHolder.useTag.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

    }

    /**
     * Holds the five child views of one row so getView can look them up once per inflated row.
     */
    class ViewHolder {
        public ImageView background;
        public TextView title;
        public TextView description;
        public TextView amount;
        public TextView useTag;
    }
}
