/*
 * Shows the user's card and coupon counts on the discounts page and opens the matching list pages.
 * Both counts come from the same getusercard endpoint, posted with the stored userid_locked.
 * loadTicketCount counts the user_cards_q array; loadCardCount counts user_cards_k, plus one if
 * user_cards_v is not empty. Each network callback stores its count in a field and posts a MSG_
 * code, and messageHandler then writes the label on the Handler's thread. The counts load when the
 * view is created and again whenever the fragment becomes visible, and onClick reads the stored
 * counts to choose between a toast and opening a list.
 */
package com.elnenia.charge.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnenia.charge.R;
import com.elnenia.charge.activity.MineCardActivity;
import com.elnenia.charge.activity.MineTicketActivity;
import com.elnenia.charge.base.BaseFragment;
import com.elnenia.charge.config.HttpConstant;
import com.elnenia.charge.utils.NetUtils;
import com.elnenia.charge.utils.StringHelper;
import com.elnenia.charge.utils.ToastUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscountsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Codes posted to messageHandler: the _OK codes display the matching count field, and the
     * _EMPTY codes display (0) without changing that field.
     */
    public static final int MSG_TICKET_COUNT_OK = 100;
    public static final int MSG_TICKET_COUNT_EMPTY = 101;
    public static final int MSG_CARD_COUNT_OK = 102;
    public static final int MSG_CARD_COUNT_EMPTY = 103;
    private View rootView;
    private RelativeLayout mineCardLayout;
    private RelativeLayout mineTicketLayout;
    private RelativeLayout cardLayout;
    private RelativeLayout monthCardLayout;
    private TextView cardCountView;
    private TextView ticketCountView;
    private LinearLayout noCardLayout;
    private String unionId;
    private String username;
    /**
     * Both are zero until a reply arrives, so a tap before loading finishes shows the empty toast.
     */
    private int ticketCount;
    private int cardCount;


    /**
     * Formats each count in brackets; for example, a cardCount of 3 shows as "(3)".
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TICKET_COUNT_OK:
                    ticketCountView.setText("(" + ticketCount + ")");
                    break;
                case MSG_TICKET_COUNT_EMPTY:
                    ticketCountView.setText("(0)");
                    break;
                case MSG_CARD_COUNT_OK:
                    cardCountView.setText("(" + cardCount + ")");
                    break;
                case MSG_CARD_COUNT_EMPTY:
                    cardCountView.setText("(0)");
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_discount, null, false);
        unionId = getPreferenceString("settings", "unionid");
        username = getPreferenceString("settings", "username");

        initViews();
        // Both requests start without waiting, so either reply may update its label first.
        loadCardCount();
        loadTicketCount();
        return rootView;
    }

    private void loadTicketCount() {
        Map<String, String> params = new ConcurrentSkipListMap<>();
        if (StringHelper.isEmpty(unionId)) {
        }
        params.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        NetUtils.getInstance().postDataAsync(HttpConstant.API_URL + "/money/getusercard/", params, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request shows (0) but leaves ticketCount unchanged, so a later tap
                // still uses the old value.
                messageHandler.sendEmptyMessage(MSG_TICKET_COUNT_EMPTY);
            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String res = response.body().string();
                try {
                    JSONObject object = new JSONObject(res);
                    String result = object.getString("result");
                    if (result.equals("success")) {
                        JSONArray cards = new JSONArray(object.getString("user_cards_q"));
                        // The array length is the coupon count; for example, three entries show
                        // "(3)".
                        ticketCount = cards.length();
                        messageHandler.sendEmptyMessage(MSG_TICKET_COUNT_OK);
                    } else {
                        messageHandler.sendEmptyMessage(MSG_TICKET_COUNT_EMPTY);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void loadCardCount() {
        Map<String, String> params = new ConcurrentSkipListMap<>();
        if (StringHelper.isEmpty(unionId)) {
        }
        params.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        NetUtils.getInstance().postDataAsync(HttpConstant.API_URL + "/money/getusercard/", params, new NetUtils.MyNetCall() {
            // A failed request posts nothing here, so both the card label and cardCount keep their
            // previous values.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String res = response.body().string();
                try {
                    JSONObject object = new JSONObject(res);
                    String result = object.getString("result");
                    if (result.equals("success")) {
                        JSONArray cards = new JSONArray(object.getString("user_cards_k"));
                        JSONArray vip = new JSONArray(object.getString("user_cards_v"));
                        // Any non-empty user_cards_v adds exactly one, however many entries it
                        // holds; for example, 2 k-cards and 3 v-cards give a cardCount of 3.
                        if (0 < vip.length()) {
                            cardCount = 1 + cards.length();
                            messageHandler.sendEmptyMessage(MSG_CARD_COUNT_OK);
                        } else {
                            cardCount = cards.length();
                            messageHandler.sendEmptyMessage(MSG_CARD_COUNT_OK);
                        }
                    } else {
                        messageHandler.sendEmptyMessage(MSG_CARD_COUNT_EMPTY);
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged, so the card label and cardCount stay as
                    // they were.
                    e.printStackTrace();
                }
            }


        });
    }

    private void initViews() {
        noCardLayout = (LinearLayout) rootView.findViewById(R.id.ll_nohave_card);
        monthCardLayout = (RelativeLayout) rootView.findViewById(R.id.rl_month_card);
        mineCardLayout = (RelativeLayout) rootView.findViewById(R.id.rl_mine_card);
        mineTicketLayout = (RelativeLayout) rootView.findViewById(R.id.rl_mine_ticket);
        cardCountView = (TextView) rootView.findViewById(R.id.tv_card_nums);
        ticketCountView = (TextView) rootView.findViewById(R.id.tv_ticket_nums);


        mineCardLayout.setOnClickListener(this);
        mineTicketLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_mine_card:
                // Opens the card list only when the last reply counted at least one card.
                if (1 > cardCount) {
                    ToastUtil.showToast("您的卡包是空的！");
                } else {
                    openActivity(MineCardActivity.class);

                }
                break;
            case R.id.rl_mine_ticket:
                // Opens the coupon list only when the last reply counted at least one coupon.
                if (1 > ticketCount) {
                    ToastUtil.showToast("您还没有优惠券！");
                } else {
                    openActivity(MineTicketActivity.class);

                }

                break;

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads both counts each time the fragment becomes visible to the user, on top of the
        // load in onCreateView.
        if (isVisibleToUser) {
            loadCardCount();
            loadTicketCount();
        }
    }
}
