/*
 * Shows the signed-in user's charge cards in a list and opens a detail screen for a tapped card.
 * onCreate builds the list and its adapter, then loadCards posts the stored userid_locked to the
 * card endpoint. The response callback parses each card into a BuyCardDetails, keeps them in
 * loadedCards and sends MSG_CARDS_LOADED. The handler then copies loadedCards into cards, the list
 * the adapter reads, and refreshes the view. The had flag from the same response, kept in hasCard,
 * picks which price layout each row uses and is passed on to the detail screen.
 */
package com.elnenia.charge.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.bean.BuyCardDetails;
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

/**
 * 用户卡片列表
 *
 */
public class ShowCardActivity extends BaseActivity2 implements View.OnClickListener {
    private Intent intent;    //意图对象
    private MyAdapter adapter;   //自定义适配器
    /**
     * Value of the response's had field: "1" makes rows show only the card price, and any other
     * value shows both prices. It stays null until a non-fail response arrives.
     */
    private String hasCard;
    /**
     * Backing list for the adapter and the item click listener; it is changed only inside the
     * handler.
     */
    List<BuyCardDetails> cards = new ArrayList<>();
    /**
     * Latest result from the network callback, replaced by a new list on each load that has cards,
     * then copied into cards by the handler.
     */
    List<BuyCardDetails> loadedCards = new ArrayList<>();  //网络加载的卡片
    private ListView cardList;
    private String unionId;

    public static final int MSG_CARDS_LOADED = 102;
    public static final int MSG_REFRESH_CARDS = 103;

    /**
     * Bound to the thread that constructs the activity, so list updates run there. Clearing and
     * refilling cards in place, instead of assigning loadedCards to it, keeps the adapter and
     * click listener on one list object that the network callback never touches.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_CARDS_LOADED) {
                cards.clear();
                cards.addAll(loadedCards);
                adapter.notifyDataSetChanged();
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cards_show);
        unionId = getPreferenceString("settings", "unionid");
        initViews();
        loadCards();
    }

    private void loadCards() {
        // The loading dialog shown here is dismissed first thing in both onSuccess and onFailure,
        // so it closes whatever the request's outcome.
        showLoadingDialog("");
        NetUtils.getInstance().postDataAsync("https://api.service.example/index.php/index2/money/getusercard/",
                new ConcurrentSkipListMap<String, String>() {
                    {
                        // The request body is a single userid_locked entry from the settings
                        // preferences, added by an instance initializer of an anonymous map
                        // subclass.
                        put("userid_locked", getPreferenceString("settings", "userid_locked"));
                    }
                }, new NetUtils.MyNetCall() {
                    @Override
                    public void onSuccess(Call call, Response response) throws IOException {
                        dismissLoadingDialog();
                        String json = response.body().string();
                        Log.i("code27", json + "---------------------------------");
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // A result of fail ends here with no message sent, so the list keeps
                            // what it showed before; a JSONException from a missing key or
                            // malformed JSON is only printed.
                            if (!jsonObject.getString("result").equals("fail")) {
                                List<BuyCardDetails> parsedCards = new ArrayList<>();
                                hasCard = jsonObject.getString("had");
                                // user_cards_k is read as a string and then parsed into an array.
                                JSONArray jsonArray = new JSONArray(jsonObject.getString("user_cards_k"));
                                // Cards are parsed when there is at least one; with none,
                                // loadedCards is left as it was but MSG_CARDS_LOADED is still sent.
                                if (1 <= jsonArray.length()) {
                                    DecimalFormat yuanFormat = new DecimalFormat("0.00");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject cardObject = jsonArray.getJSONObject(i);
                                        BuyCardDetails card = new BuyCardDetails();
                                        card.setCard_type(cardObject.getString("card_type"));
                                        card.setCid(cardObject.getString("ucid"));
                                        card.setBuytime(cardObject.getString("start_date"));
                                        card.setEndtime(cardObject.getString("end_date"));
                                        card.setDescription_c(cardObject.getString("description_c"));
                                        // Amounts arrive in hundredths and are shown with two
                                        // decimals, e.g. money 1990 gives 1990 / 100 = 19.9,
                                        // formatted as "19.90"; uprice is handled the same way.
                                        card.setPrice(yuanFormat.format(cardObject.getDouble("money") / 100));
                                        card.setUprice(yuanFormat.format(cardObject.getDouble("uprice") / 100));
                                        parsedCards.add(card);
                                        // On each pass loadedCards is pointed at parsedCards, so
                                        // after the loop it is the same object as parsedCards and
                                        // holds every parsed card.
                                        loadedCards = parsedCards;
                                    }
                                }
                                handler.sendEmptyMessage(MSG_CARDS_LOADED);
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

    private void initViews() {
        setTitleText(R.string.text_title_buy);

        cardList = (ListView) findViewById(R.id.lv_card_list);
        adapter = new MyAdapter();
        cardList.setAdapter(adapter);

        cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The size check makes taps do nothing while cards is empty; otherwise the tapped
                // card's fields and hasCard go into a Bundle under fixed keys for
                // CardDetailsActivity.
                if (cards.size() > 0) {
                    String cardType = cards.get(position).getCard_type();
                    String cardDes = cards.get(position).getDescription_c();
                    String buyTime = cards.get(position).getBuytime();
                    String endTime = cards.get(position).getEndtime();
                    String cardPrice = cards.get(position).getPrice();
                    String uPrice = cards.get(position).getUprice();
                    String cid = cards.get(position).getCid();
                    String description = cards.get(position).getDescription();
                    Intent intent = new Intent(ShowCardActivity.this, CardDetailsActivity.class);
                    Bundle bd = new Bundle();
                    bd.putString("cardtype", cardType);
                    bd.putString("buytime", buyTime);
                    bd.putString("des", cardDes);
                    bd.putString("endtime", endTime);
                    bd.putString("price", cardPrice);
                    bd.putString("uprice", uPrice);
                    bd.putString("cid", cid);
                    bd.putString("had", hasCard);
                    bd.putString("description", description);
                    intent.putExtras(bd);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Holds one row's child views and is stored as that row's tag, so a recycled row reuses these
     * lookups instead of searching its layout again.
     */
    class ViewHolder {
        public RelativeLayout cardLayout;
        public TextView originalPrice, firstPrice, descriptionText, effectiveDate, cutoffLine, firstBuyLabel;
        public ImageView icon;
    }

    /**
     * Reads cards through getCount and getCard, so the rows follow whatever the handler last
     * copied into that list.
     */
    public class MyAdapter extends BaseAdapter {
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.item_buy_card, null);
                viewHolder = new ViewHolder();
                viewHolder.cardLayout = (RelativeLayout) convertView.findViewById(R.id.rl_month_card3);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_month_text1);
                viewHolder.originalPrice = (TextView) convertView.findViewById(R.id.tv_card_original1);
                viewHolder.firstBuyLabel = (TextView) convertView.findViewById(R.id.tv_first_buy);
                viewHolder.firstPrice = (TextView) convertView.findViewById(R.id.tv_first_price);
                viewHolder.descriptionText = (TextView) convertView.findViewById(R.id.tv_card_des1);
                viewHolder.effectiveDate = (TextView) convertView.findViewById(R.id.tv_effective_date7);
                viewHolder.cutoffLine = (TextView) convertView.findViewById(R.id.tv_cutoff_line);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            BuyCardDetails card = getCard(position);
            String cardType = card.getCard_type();
            // Card types "1", "2" and "3" each get their own row background and icon; any other
            // value leaves both as they already were on the view.
            if (cardType.equals("1")) {
                viewHolder.cardLayout.setBackground(getResources().getDrawable(R.mipmap.month_card_buy));
                viewHolder.icon.setBackground(getResources().getDrawable(R.mipmap.charge_month_card));
            } else if (cardType.equals("2")) {
                viewHolder.cardLayout.setBackground(getResources().getDrawable(R.mipmap.quarter_card_buy));
                viewHolder.icon.setBackground(getResources().getDrawable(R.mipmap.charge_quarter_card));
            } else if (cardType.equals("3")) {
                viewHolder.cardLayout.setBackground(getResources().getDrawable(R.mipmap.year_card_buy));
                viewHolder.icon.setBackground(getResources().getDrawable(R.mipmap.charge_year_card));
            }
            // A recycled row may have been drawn by either branch, so the else branch makes
            // originalPrice and cutoffLine visible again after the first branch hid them. With had
            // "1" only price is shown; otherwise price appears in originalPrice beside uprice.
            if (hasCard.equals("1")) {
                viewHolder.firstBuyLabel.setText("¥");
                viewHolder.originalPrice.setVisibility(View.GONE);
                viewHolder.cutoffLine.setVisibility(View.GONE);
                viewHolder.firstPrice.setText(card.getPrice());
            } else {
                viewHolder.firstBuyLabel.setVisibility(View.VISIBLE);
                viewHolder.originalPrice.setVisibility(View.VISIBLE);
                viewHolder.cutoffLine.setVisibility(View.VISIBLE);
                viewHolder.originalPrice.setText("¥" + card.getPrice());
                viewHolder.firstPrice.setText(card.getUprice());
            }
            viewHolder.descriptionText.setText(card.getDescription_c());
            // The date range is shown as buytime-endtime, using the strings exactly as the server
            // sent them.
            viewHolder.effectiveDate.setText(card.getBuytime() + "-" + card.getEndtime());

            return convertView;
        }

        public int getCount() {
            return cards.size();
        }

        public Object getItem(int position) {
            return getCard(position);
        }

        public BuyCardDetails getCard(int position) {
            return cards.get(position);
        }

        /**
         * Row ids are simply the positions.
         */
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * finish is called first so that overridePendingTransition applies the slide animation to this
     * activity's exit.
     */
    public void finishAc(View view) {
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        v.getId();
    }
}
