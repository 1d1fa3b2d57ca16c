/*
 * Lists the user's vouchers. loadTickets posts the stored locked user id and parses the
 * "user_cards_q" array into pendingTicketList. messageHandler then copies it into ticketList on
 * the main thread and has MyAdapter redraw, or on a "fail" result shows the no-ticket layout
 * instead. MyAdapter draws each coupon by card_type: hours for type 6, a value divided by 100 for
 * types 1 and 5, and a used badge when status is "1". ticketList is changed only inside
 * messageHandler, so the adapter's data and its notifyDataSetChanged call stay on the same thread.
 */
package com.elnenia.charge.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

/**
 * 我的代金券
 *
 */
public class MineTicketActivity extends BaseActivity2 {
	/**
	 * Refill result codes; messageHandler also handles the literal codes 1000 (new list ready) and
	 * 1001 (no tickets) that loadTickets sends.
	 */
	public static final int MSG_REFILL_SUCCESS = 103;
	public static final int MSG_REFILL_FAIL = 104;
	private ListView ticketListView;
	/**
	 * Created during activity construction with no looper argument, so it runs on the main looper,
	 * and the view and adapter changes in it are made on the UI thread.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
            case 1000:
                noTicketLayout.setVisibility(View.GONE);
                ticketListView.setVisibility(View.VISIBLE);
                // ticketList is cleared and refilled rather than reassigned, because the adapter
                // reads this same list object.
                ticketList.clear();
                ticketList.addAll(pendingTicketList);

                adapter.notifyDataSetChanged();
                break;
            case MSG_REFILL_SUCCESS:
                showShortToast("充值成功,请到个人中心查看");
                // The reload is asynchronous; the list only changes later, when code 1000 arrives,
                // so this notify redraws the current data.
                loadTickets();
                adapter.notifyDataSetChanged();
                break;
            case MSG_REFILL_FAIL:
                showShortToast( "充值失败,请您稍后再试");
                break;
            case 1001:
                // The empty state also hides the buy panel, not just the list.
                buyTicketLayout.setVisibility(View.GONE);
                noTicketLayout.setVisibility(View.VISIBLE);
                ticketListView.setVisibility(View.GONE);
				default:
					break;
			}
		}
	};

	private String unionId;
	private RelativeLayout buyTicketLayout;
	private LinearLayout noTicketLayout;
	/**
	 * Filled by the response callback; it reaches the screen only when code 1000 copies it into
	 * ticketList.
	 */
	List<UserCouponDetails> pendingTicketList =new ArrayList<UserCouponDetails>();
	private MyAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_ticket);
		unionId = getPreferenceString("settings", "unionid");
		initViews();
		loadTickets();
	}

	private void loadTickets() {
		showLoadingDialog("");
		Map<String, String> map = new ConcurrentSkipListMap<String, String>();
		// The request carries only userid_locked; unionId is not sent.
		map.put("userid_locked", getPreferenceString("settings", "userid_locked"));
		NetUtils.getInstance().postDataAsync("https://api.service.example/index.php/index2/money/getusercard/", map, new NetUtils.MyNetCall() {

			@Override
			public void onSuccess(Call call, Response response) throws IOException {
				dismissLoadingDialog();
				String store = response.body().string();
				Log.i("code27", store + "--------------------代金券列表--------------------");
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(store);
					String result= jsonObject.getString("result");
					// "fail" shows the empty state; any result other than "fail" or "success"
					// changes nothing on screen.
					if(result.equals("fail"))
						messageHandler.sendEmptyMessage(1001);
					if(result.equals("success")) {
						List<UserCouponDetails> cardsList = new ArrayList<UserCouponDetails>();
						JSONArray couponArray = new JSONArray(jsonObject.getString("user_cards_q"));
						// An empty coupon array sends no message, so the list already on screen
						// stays as it is.
						if (1 <= couponArray.length()) {
							for (int i = 0; i < couponArray.length(); i++) {
								JSONObject couponJson = couponArray.getJSONObject(i);
								UserCouponDetails card = new UserCouponDetails();
								card.setCard_type(couponJson.getString("card_type"));
								card.setUcid(couponJson.getString("ucid"));
								card.setdescription_c(couponJson.getString("description_c"));
								card.setend_date(couponJson.getString("end_date"));
								card.setmoney(couponJson.getString("money"));
								card.setstatus(couponJson.getString("status"));
								card.settime(couponJson.getString("time"));
								cardsList.add(card);
							}
							// The field now refers to cardsList, which code 1000 then copies into
							// ticketList.
							pendingTicketList.clear();
							pendingTicketList=cardsList;
							messageHandler.sendEmptyMessage(1000);
						}
					}

				} catch (JSONException e) {
					// Bad JSON or a missing key leaves both lists unchanged.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				// On a network failure only the dialog is closed; the list and the empty state are
				// left as they were.
				dismissLoadingDialog();

			}
		});
	}

	/**
	 * 初始化页面
	 */
	private void initViews() {
		setTitleText(R.string.text_title_discount);
		ticketListView = (ListView) findViewById(R.id.lv_mine_ticket);
		noTicketLayout = (LinearLayout) findViewById(R.id.ll_nohave_ticket);
		buyTicketLayout = (RelativeLayout) findViewById(R.id.rl_buy_card9);
		adapter = new MyAdapter();
		// The adapter keeps no copy of the data; it reads ticketList directly.
		ticketListView.setAdapter(adapter);
		ticketListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes ticketList, the same list the adapter draws from.
				String card_type = ticketList.get(position).getCard_type();
				if (card_type.equals("7") || card_type.equals("8")) {
					String ucid = ticketList.get(position).getUcid();
				}

			}

		});
	}

	/**
	 * Data behind MyAdapter; each ListView position is an index into this list.
	 */
	List<UserCouponDetails> ticketList=new ArrayList<UserCouponDetails>();
	/**
	 * Serves ticketList rows with the item_hour_voucher layout, reusing recycled rows through a
	 * ViewHolder stored as the row's tag.
	 */
	public class MyAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getCoupon(position);
		}

		@Override
		public int getCount() {
			Log.i("code27", ticketList.size() + "--------------*******-------------------");
			return ticketList.size();
		}
		public UserCouponDetails getCoupon(int position) {
			return ticketList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are row positions, so an item's id changes when the list's order or contents
			// change.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A row is inflated only when no recycled view is passed in; its child views are
			// cached in the tag so later calls skip findViewById.
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(), R.layout.item_hour_voucher, null);
				holder = new ViewHolder();
				holder.backgroundImage = (ImageView) convertView.findViewById(R.id.iv_voucher_bg);
				holder.topText = (TextView) convertView.findViewById(R.id.top);
				holder.bottomText = (TextView) convertView.findViewById(R.id.bottom);
				holder.valueText = (TextView) convertView.findViewById(R.id.text);
				holder.usedBadge = (TextView) convertView.findViewById(R.id.use);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Types other than 1, 5 and 6 get only the background; the texts and badge a recycled
			// row last held are cleared first.
			String card_type=getCoupon(position).getCard_type();
			//card_type 1:167套餐, 5:充电代金券, 6:充电时长券
			holder.backgroundImage.setBackgroundDrawable(getResources().getDrawable(R.mipmap.k_bg));
			holder.topText.setText("");
			holder.bottomText.setText("");
			holder.valueText.setText("");
			holder.usedBadge.setVisibility(View.GONE);
			// Type 6 shows the time field as hours, with the unit in smaller type through the
			// nested small tags.
			if(card_type.equals("6")){
				holder.topText.setText("充电时长券");
				holder.bottomText.setText("使用可免费充电" + ticketList.get(position).gettime()+"小时");
				holder.valueText.setText(Html.fromHtml("<font >" + ticketList.get(position).gettime() + "</font><font ><small><small>小时</small></small></font>"));
				// Calling equals on the literal "1" means a null status hides the badge instead of
				// throwing; every status other than "1" hides it.
				if("1".equals(ticketList.get(position).getstatus())){
					holder.usedBadge.setVisibility(View.VISIBLE);
				}else{
					holder.usedBadge.setVisibility(View.GONE);
				}
			}
			if (card_type.equals("1")) {
				Double money;
				money = Double.parseDouble(ticketList.get(position).getmoney());
				// The pattern has no grouping and drops trailing zeros, e.g. money "1550" gives
				// 15.5 and "1500" gives 15.
				DecimalFormat df = new DecimalFormat("###################.###########");
				holder.topText.setText("167套餐");
				holder.bottomText.setText("使用可抵扣天天币" + df.format(money/100));
				holder.valueText.setText(Html.fromHtml("<font ><small><small>￥</small></small></font><font >" + df.format(money/100) + "</font>"));
				if("1".equals(ticketList.get(position).getstatus())){
					holder.usedBadge.setVisibility(View.VISIBLE);
				}else{
					holder.usedBadge.setVisibility(View.GONE);
				}
			}
			// Type 5 puts the end date in the lower line, and shows its value in the same ￥ format
			// as type 1.
			if(card_type.equals("5")){
				Double money;
				money = Double.parseDouble(ticketList.get(position).getmoney());
				DecimalFormat df = new DecimalFormat("###################.###########");
				holder.topText.setText("充电代金券");
				holder.bottomText.setText("有效日期" + ticketList.get(position).getend_date());
				holder.valueText.setText(Html.fromHtml("<font ><small><small>￥</small></small></font><font >" + df.format(money/100) + "</font>"));
				if("1".equals(ticketList.get(position).getstatus())){
					holder.usedBadge.setVisibility(View.VISIBLE);
				}else{
					holder.usedBadge.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

	}
	/**
	 * Holds a row's child views so getView can fetch them from the row's tag.
	 */
	class ViewHolder {
		public ImageView backgroundImage;
		public TextView topText;
		public TextView bottomText;
		public TextView valueText, usedBadge;
	}

	/**
	 * 返回上一层
	 */
	public void finishAc(View v) {
		// Closes the screen, then applies the left-slide exit animation right after finish.
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}
}
