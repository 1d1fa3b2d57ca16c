/*
 * Shows the user's card bag. onCreate binds the views, then posts the stored locked user id to the
 * card endpoint. On success the callback builds cardList from the "user_cards_k" array and has
 * mHandler fill the month-card panel. It also fills the VIP panel from the first "user_cards_v"
 * entry through runOnUiThread. Any result other than "success" switches to the no-card layout.
 * Tapping the buy panel opens ShowCardActivity.
 */
package com.elnenia.charge.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.bean.MineCardDetails;
import com.elnenia.charge.utils.NetUtils;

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
 * 我的卡包
 *
 */
public class MineCardActivity extends BaseActivity2 implements View.OnClickListener {
	private String unionId;
	List<MineCardDetails> unusedCardList1 = new ArrayList<MineCardDetails>();
	List<MineCardDetails> unusedCardList2 = new ArrayList<MineCardDetails>();
	/**
	 * Message codes that mHandler switches on; loadCards sends MSG_SHOW_CARDS and
	 * MSG_SHOW_NO_CARDS.
	 */
	public static final int MSG_SHOW_CARDS = 102;
	public static final int MSG_SHOW_NO_CARDS = 103;
    public static final int MSG_SHOW_BUY_CARD = 104;
    public static final int MSG_HIDE_BUY_CARD = 105;
    private RelativeLayout monthCardLayout;
    private LinearLayout noCardLayout;
    private RelativeLayout buyCardLayout;
    private RelativeLayout spareLayout1, spareLayout2;
    private ImageView monthTextImage;
    private TextView monthPriceText;
    private TextView monthDescText;
    private TextView monthDatesText;
    private RelativeLayout vipCardLayout;
    private TextView vipPriceText;
    private TextView vipDatesText;
    /**
     * Month cards from the latest successful response; a new list replaces it on each success, and
     * MSG_SHOW_CARDS reads it.
     */
    private List<MineCardDetails> cardList;
	/**
	 * Created with the no-argument constructor while the activity is being constructed, so it is
	 * bound to the main looper and handleMessage may change views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
            case MSG_SHOW_CARDS:
                monthCardLayout.setVisibility(View.VISIBLE);
                noCardLayout.setVisibility(View.GONE);

                // Every card writes into the same month-panel views, so when several cards arrive,
                // the last entry in cardList is the one left on screen.
                for (int i = 0; i < cardList.size(); i++) {
                    String cardType = cardList.get(i).getCard_type();
                    String startDate = cardList.get(i).getCreated_date();
                    String endDate = cardList.get(i).getEnd_date();
                    String description_c = cardList.get(i).getDescription_c();
                    String price = cardList.get(i).getPrice();

                    monthCardLayout.setBackground(getResources().getDrawable(
                            R.mipmap.month_buy));
                    // The price string is divided by 100 and shown in Double's string form, e.g.
                    // "1500" becomes 15.0 and "1550" becomes 15.5.
                    Double sale = Double.parseDouble(price);//卡的价值
                    monthPriceText.setText(sale/100  + "");
                    monthDescText.setText(description_c);
                    monthDatesText.setText(startDate + "-" + endDate);
                }
                break;
            case MSG_SHOW_NO_CARDS:
                monthCardLayout.setVisibility(View.GONE);
                noCardLayout.setVisibility(View.VISIBLE);
                // 设置没卡的view

                break;
            case MSG_SHOW_BUY_CARD:
                buyCardLayout.setVisibility(View.VISIBLE);
                break;
            case MSG_HIDE_BUY_CARD:
                buyCardLayout.setVisibility(View.GONE);
				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_card);

		// Both values come from the "settings" preferences; unionid is kept in a field, while the
		// request sends userid_locked.
		unionId = getPreferenceString("settings", "unionid");
		// initViews must run before loadCards so the view fields are set before any response can
		// reach mHandler or the VIP Runnable.
		initViews();
		loadCards();
	}

    private void loadCards(){
        showLoadingDialog("");
        // A ConcurrentSkipListMap keeps the request parameters ordered by key.
        Map<String, String> map = new ConcurrentSkipListMap<String, String>();
        map.put("userid_locked", getPreferenceString("settings", "userid_locked"));

        NetUtils.getInstance().postDataAsync("https://api.service.example/index.php/index2/money/getusercard/", map, new NetUtils.MyNetCall() {

            @Override
            public void onSuccess(Call call, Response response)
                    throws IOException {
                dismissLoadingDialog();
                // The body is read once into store, since an OkHttp response body can only be
                // consumed once.
                String store = response.body().string();
                Log.i("code27", store + "===================================");
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(store);
                    // A "success" result in which both arrays are empty sends no message, so both
                    // panels keep the visibility the layout file gives them.
                    if( jsonObject.getString("result").equals("success")){
                        //处理月卡数据
                        JSONArray monthCards = new JSONArray(jsonObject.getString("user_cards_k"));
                        cardList = new ArrayList<MineCardDetails>();
                        // getString returns the field's JSON text, which is parsed again. The
                        // panel is signalled only when at least one month card came back.
                        if (1 <= monthCards.length()) {
                            for (int i = 0; i < monthCards.length(); i++) {
                                JSONObject userCards = monthCards.getJSONObject(i);
                                MineCardDetails cards = new MineCardDetails();
                                cards.setCard_type(userCards
                                        .getString("card_type"));
                                cards.setUcid(userCards.getString("ucid"));
                                cards.setCreated_date(userCards
                                        .getString("start_date"));
                                cards.setEnd_date(userCards
                                        .getString("end_date"));
                                // The description shown on the card is taken from the applet_time
                                // field; uprice is set to an empty string.
                                cards.setDescription_c(userCards
                                        .getString("applet_time"));
                                cards.setPrice(userCards.getString("money"));
                                cards.setUprice("");
                                cardList.add(cards);
                            }
                            // Sent once after the loop, so handleMessage always reads a fully
                            // built cardList.
                            mHandler.sendEmptyMessage(MSG_SHOW_CARDS);
                        }

                        //处理VIP卡数据
                        JSONArray vipCards = new JSONArray(jsonObject.getString("user_cards_v"));
                        // Only the first VIP entry is used; its values are copied into final
                        // locals so the Runnable can read them when it runs on the UI thread.
                        if(1 <= vipCards.length()){
                            final String price = vipCards.getJSONObject(0).getString("money");
                            final String start_date = vipCards.getJSONObject(0).getString("start_date");
                            final String end_date = vipCards.getJSONObject(0).getString("end_date");

                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    vipCardLayout.setVisibility(View.VISIBLE);
                                    Double sale = Double.parseDouble(price);//卡的价值
                                    vipPriceText.setText(sale/100 + "");
                                    vipDatesText.setText(start_date + "-" + end_date);

                                }
                            });

                        }
                    }else{
                        mHandler.sendEmptyMessage(MSG_SHOW_NO_CARDS);
                    }

                } catch (JSONException e) {
                    // A malformed body or a missing key stops parsing here; the dialog is already
                    // dismissed, and the views keep whatever state they had.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure only the dialog is closed; neither the card panels nor the
                // no-card layout change.
                dismissLoadingDialog();
            }
        });
    }

	/**
	 * 初始化页面
	 */
	private void initViews() {
		setTitleText(R.string.text_title_cardbag);
		noCardLayout = (LinearLayout) findViewById(R.id.ll_nohave_card);
		buyCardLayout = (RelativeLayout) findViewById(R.id.rl_buy_card);
		monthCardLayout = (RelativeLayout) findViewById(R.id.rl_month_card);
		monthTextImage = (ImageView) findViewById(R.id.iv_month_text);
		monthPriceText = (TextView) findViewById(R.id.tv_card_price);
		monthDescText = (TextView) findViewById(R.id.tv_card_des);
		monthDatesText = (TextView) findViewById(R.id.tv_effective_dates);
        vipCardLayout = (RelativeLayout) findViewById(R.id.rl_vip_card);
        vipPriceText = (TextView) findViewById(R.id.tv_vip_price);
        vipDatesText = (TextView) findViewById(R.id.tv_vip_dates);
		// Only the buy panel is registered here; onClick picks the action by view id.
		buyCardLayout.setOnClickListener(this);
	}

	/**
	 * Closes the screen, then applies the left-slide exit animation, which must be set right after
	 * finish to take effect.
	 */
	public void finishAc(View v) {
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	@Override
	public void onClick(View v) {
		// The base class handles the click first; this switch then acts only on the buy panel id.
		super.onClick(v);
		int id = v.getId();
		switch (id) {
		case R.id.rl_buy_card:
			// 打开新的activity进行选择
			openActivity(ShowCardActivity.class);
			break;
		default:
			break;
		}
	}
}
