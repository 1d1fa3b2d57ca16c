/*
 * Lets the user buy a bicycle by entering delivery details and paying through WeChat, Alipay, or
 * an Alipay installment plan. On creation it loads the stored union id and builds the views. It
 * then asks the server for the total, the goods name and the installment plans; the network thread
 * stages them and posts message 1000 so the UI thread fills the list. Tapping the pay row checks
 * the three delivery fields, then starts the payment that matches the current selection. Each
 * payment posts the amount in cents to get a signed request and hands it to the payment SDK on its
 * own thread. Alipay results return through the handler, which asks the server to confirm before
 * showing success.
 */
package com.elnenia.charge.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.elnenia.charge.bean.HuaBeiData;
import com.elnenia.charge.bean.HuaBeiDetails;
import com.elnenia.charge.utils.JsonUtil;
import com.elnenia.charge.utils.NetUtils;
import com.elnenia.charge.utils.StringHelper;
import com.elnenia.charge.utils.ToastUtil;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BicyclePayActivity extends BaseActivity2 implements View.OnClickListener {
	
	/**
	 * Delivery name, phone and address; all three must be non-empty after trimming before onClick
	 * starts any payment.
	 */
	private EditText etConsignee;
	private EditText etPhone;
	private EditText etAddress;
	/**
	 * rl1, rl2 and rl3 are the WeChat, Alipay and installment rows. onClick reads the chosen
	 * method from the selected state of ivWechat and ivAlipay and from the visibility of
	 * lvInstallments, not from these rows.
	 */
	private RelativeLayout rlWechat,rlAlipay,rlPay,rlInstallments;
	private ImageView ivWechat,ivAlipay,ivUpSpend,ivDownSpend;
	private ListView lvInstallments;
	
	/**
	 * amount is the total in yuan as a decimal string, and goodsDesc is the goods name, both set
	 * by loadPlans. Every payment method parses amount, so the plans response must have arrived
	 * before the user pays.
	 */
	private String unionId,amount,goodsDesc;
	/**
	 * Pattern "0" prints a whole number with no decimals, so the amount in cents is rounded rather
	 * than truncated.
	 */
	private DecimalFormat moneyFormat;
	private IWXAPI wxApi;//微信的API
	
	/**
	 * plans backs the adapter and is changed only on the UI thread (handler case 1000 and item
	 * clicks). pendingPlans is written by the network callback and copied into plans later.
	 */
	List<HuaBeiDetails> plans=new ArrayList<HuaBeiDetails>();
	List<HuaBeiDetails> pendingPlans = new ArrayList<HuaBeiDetails>();
	/**
	 * Becomes true only after a "success" plans response; isReady exposes it.
	 */
	private boolean ready;
	private MyAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bicycle_pay);	
		unionId = getPreferenceString("settings", "unionid");
		moneyFormat = new DecimalFormat("0");
		initViews();
		// Must run after initViews, because handler case 1000 calls adapter.notifyDataSetChanged
		// and the adapter is created there.
		loadPlans();
	}

	/**
	 * 加载购车总价、商品名和花呗分期方案
	 */
	private void loadPlans() {
		Map<String, String> params = new ConcurrentSkipListMap<String, String>();
		params.put("unionId", unionId);
		NetUtils.getInstance().postDataAsync("https://t.service.example/index.php/home/login/huabei", params, new NetUtils.MyNetCall() {

			@Override
			public void onSuccess(Call call, Response response) throws IOException {
				HuaBeiData data = JsonUtil.fromJson(response.body().string(), HuaBeiData.class);
				// On any other result, or on network failure, nothing changes: amount stays null
				// and the installment list stays empty.
				if ("success".equals(data.result)) {
					amount = data.total_money;
					goodsDesc = data.goods_name;
					// The network thread only stages the list here and signals message 1000, so
					// the adapter's backing list is never touched off the UI thread.
					pendingPlans = data.fenqi_data;
					ready = true;
					handler.sendEmptyMessage(1000);
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {}
		});
	}
	
	/**
	 * what codes for the handler: MSG_PAY_RESULT carries the raw Alipay result map, and the other
	 * two are posted by checkAlipayPaid after the server check.
	 */
	private static final int MSG_PAY_RESULT = 1;//支付宝支付结果
	public static final int MSG_PAY_SUCCESS = 101;//支付宝支付成功
	public static final int MSG_PAY_FAILED = 102;//支付宝支付失败
	/**
	 * 校验支付宝是否已付款成功
	 */
	private void checkAlipayPaid() {
		NetUtils net = NetUtils.getInstance();
		Map<String, String> params = new ConcurrentSkipListMap<String, String>();
		params.put("unionId", unionId);
		net.postDataAsync("https://t.service.example/index.php/home/login/checkalipay", params,new NetUtils.MyNetCall() {
			
			@Override
			public void onSuccess(Call call, Response response)
					throws IOException {
				String responseStr = response.body().string();
				Log.i("code27", responseStr+"----------------"+"访问支付宝查询接口"+"-----------------");
				try {
					// A JSON parse error is only printed, so neither MSG_PAY_SUCCESS nor
					// MSG_PAY_FAILED is sent and no toast appears.
					JSONObject object = new JSONObject(responseStr);
					String result = object.getString("result");
					if(result.equals("success")){
						handler.sendEmptyMessage(MSG_PAY_SUCCESS);
					}else{
						handler.sendEmptyMessage(MSG_PAY_FAILED);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Call call, IOException e) {}
		});
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so it binds to the main looper
	 * and every case below runs on the UI thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PAY_RESULT:
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// 该笔订单是否真实支付成功，需要依赖服务端的查询结果。
					checkAlipayPaid();
				} else {
					Toast.makeText(getApplicationContext(), "支付失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case MSG_PAY_SUCCESS://支付宝支付成功
				showShortToast("支付成功");
				break;
				case MSG_PAY_FAILED://支付失败
					showShortToast("支付失败");
				break;
			// Clears and refills the same list object the adapter reads instead of replacing the
			// reference, then redraws the installment rows.
			case 1000:
				plans.clear();
				plans.addAll(pendingPlans);
				adapter.notifyDataSetChanged();
				break;
			default:
				break;	
			}
		}
	};
	
	private void initViews() {
		etConsignee = (EditText) findViewById(R.id.et_bicycle_consignee);
		etPhone = (EditText) findViewById(R.id.et_bicycle_phone);
		etAddress = (EditText) findViewById(R.id.et_bicycle_address);
		rlWechat = (RelativeLayout) findViewById(R.id.rl1);
		ivWechat = (ImageView) findViewById(R.id.iv_pop_wechat1);
		rlAlipay = (RelativeLayout) findViewById(R.id.rl2);
		ivAlipay = (ImageView) findViewById(R.id.iv_bicycle_ali);
		rlPay = (RelativeLayout) findViewById(R.id.rl_bicycle_pay);
		lvInstallments = (ListView) findViewById(R.id.lv_fq);
		rlInstallments = (RelativeLayout) findViewById(R.id.rl3);
		ivDownSpend = (ImageView) findViewById(R.id.iv_down_spend);
		ivUpSpend = (ImageView) findViewById(R.id.iv_up_spend);

		setTitleText(R.string.text_title_shopcart);
		rlInstallments.setOnClickListener(this);
		rlWechat.setOnClickListener(this);
		rlAlipay.setOnClickListener(this);
		rlPay.setOnClickListener(this);
		//分期列表的adapter
		adapter = new MyAdapter();
		lvInstallments.setAdapter(adapter);
		// Keeps the selection single: the tapped plan becomes selected and every other plan is
		// cleared, so the pay branch finds at most one selected plan.
		lvInstallments.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				for (int i=0; i<plans.size(); i++) {
					if (i==position) {
						plans.get(i).setSelect(true);
						
					} else {
						plans.get(i).setSelect(false);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Closes the screen. overridePendingTransition is called right after finish so the left-slide
	 * animation applies to this exit.
	 */
	public void finishAc(View view){
		finish();
		overridePendingTransition(R.anim.finish_left_in,
        		R.anim.finish_left_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl1:
			// Choosing WeChat or Alipay clears the other icon and hides the plan list with GONE,
			// which turns off the installment path in the pay branch.
			ivWechat.setSelected(true);
			ivAlipay.setSelected(false);
			rlInstallments.setSelected(false);
			lvInstallments.setVisibility(View.GONE);
			break;
		case R.id.rl2:
			ivWechat.setSelected(false);
			ivAlipay.setSelected(true);
			rlInstallments.setSelected(false);
			lvInstallments.setVisibility(View.GONE);
			break;
		case R.id.rl3:
			ivWechat.setSelected(false);
			ivAlipay.setSelected(false);
			// Toggles the list between VISIBLE and INVISIBLE. The pay branch checks only for
			// VISIBLE, so hiding the list here also cancels the installment choice.
			if (lvInstallments.getVisibility()!=View.VISIBLE) {
				lvInstallments.setVisibility(View.VISIBLE);
			}else {
				lvInstallments.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id. rl_bicycle_pay://去支付
			String name = etConsignee.getText().toString().trim();
			String phone = etPhone.getText().toString().trim();
			String address = etAddress.getText().toString().trim();
			if (StringHelper.isEmpty(name)) {
				ToastUtil.showToast("请输入收货人姓名");
				return;
			}else if(StringHelper.isEmpty(phone)){
				ToastUtil.showToast("请输入收货人电话");
				return;
			}else if(StringHelper.isEmpty(address)){
				ToastUtil.showToast("请输入收货地址");
				return;
			}else {
				// After any row tap, at most one of these three checks can match. If none matches,
				// for example when the list is open but no plan is chosen, the tap only validates
				// the fields.
				if(ivWechat.isSelected()){
				payByWechat();
			}
			if (ivAlipay.isSelected()) {
				payByAlipay();
			}
			if (lvInstallments.getVisibility()==View.VISIBLE) {
				for (int j = 0; j < plans.size(); j++) {
					if (plans.get(j).isSelect()) {
						// qi is the period count of the chosen plan, passed on as the installment
						// term.
						payByInstallment(plans.get(j).getQi());
					}
				}
			}
			}
			break;
		}
	}

	private void payByAlipay() {
		NetUtils net = NetUtils.getInstance();
		Map<String, String> params = new ConcurrentSkipListMap<String, String>();
		params.put("unionId", unionId);
		//此处要*100，先转为float
		float amountYuan = Float.parseFloat(amount);
		// Example: "12.5" gives 1250.0 and formats as "1250". For "19.99", the float product is
		// slightly below 1999, and rounding still gives "1999".
		String money = moneyFormat.format(amountYuan*100);
		params.put("money", money);
		params.put("desc", "1@购车@4");
		net.postDataAsync("https://t.service.example/AlipayAPI/index.php", params,new NetUtils.MyNetCall() {
			
			@Override
			public void onSuccess(Call call, Response response)
					throws IOException {
				String responseStr = response.body().string();
				Log.i("code27", responseStr+"-----------------------------------------------");
				try {
					JSONObject object = new JSONObject(responseStr);
					// The server returns the signed order string under "requeststr", which is
					// passed unchanged to payV2.
					final String requestStr = object.getString("requeststr");
					Log.i("code27", requestStr+"-----------------------------------------------");
					Runnable payRunnable = new Runnable() {
						@Override
						public void run() {
							// 构造PayTask 对象
							PayTask alipay = new PayTask(BicyclePayActivity.this);
							// 调用支付接口,获取支付结果
							Map<String, String> result = alipay.payV2(requestStr, true);
							Log.i("msp", result.toString());
							Message msg = new Message();
							msg.what = MSG_PAY_RESULT;
							msg.obj = result;
							handler.sendMessage(msg);
						}
					};
					// 必须异步调用
					Thread payThread = new Thread(payRunnable);
					payThread.start();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Call call, IOException e) {}
		});
	}

	private void payByWechat() {
		NetUtils net = NetUtils.getInstance();
		Map<String, String> params = new ConcurrentSkipListMap<String, String>();
		params.put("unionId", unionId);
		params.put("desc", "1@购车@4");
		float amountYuan = Float.parseFloat(amount);
		String money = moneyFormat.format(amountYuan*100);
		params.put("money", money);
		net.postDataAsync("https://t.service.example/WxpayAPI/getWXpay.php", params,new NetUtils.MyNetCall() {
			
			@Override
			public void onSuccess(Call call, Response response)
					throws IOException {
				String responseStr = response.body().string();
				try {
					JSONObject object = new JSONObject(responseStr);
					// The WeChat fields sit in a nested object under "requeststr"; each one is
					// copied into PayReq below.
					object = object.getJSONObject("requeststr");
					final String appId = object.getString("appid");
					final String nonceStr = object.getString("noncestr");
					object.getString("out_trade_no");
					final String packageValue = object.getString("package");
					final String partnerId = object.getString("partnerid");
					final String sign = object.getString("sign");
					final String timestamp = object.getString("timestamp");
					final String prepayId = object.getString("prepayid");
					// The API is created and registered with the appId sent by the server before
					// sendReq. WeChat results are not posted to this activity's handler.
					wxApi = WXAPIFactory.createWXAPI(BicyclePayActivity.this, null);
					wxApi.registerApp(appId);
					Runnable payRunnable = new Runnable() {
						@Override
						public void run() {
							//调起微信支付
							PayReq req = new PayReq();
							req.appId = appId;
							req.partnerId = partnerId;
							req.prepayId = prepayId;
							req.packageValue = packageValue;
							req.nonceStr = nonceStr;
							req.timeStamp = timestamp;
							req.sign = sign;
							wxApi.sendReq(req);
						}
					};
					new Thread(payRunnable).start();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Call call, IOException e) {}
		});
	}
	
	//花呗分期支付
	private void payByInstallment(final String qi){
		// Same Alipay flow as payByAlipay, with two differences: the chosen period count goes in
		// "hb", and desc carries goodsDesc from loadPlans instead of the fixed text.
		Log.i("code27", qi+"-----------期数------------");
		NetUtils net = NetUtils.getInstance();
		Map params = new ConcurrentSkipListMap<String, String>();
		params.put("unionId", unionId);
		params.put("hb", "1@"+qi);
		float amountYuan = Float.parseFloat(amount);
		String money = moneyFormat.format(amountYuan*100);
		params.put("money", money);
		params.put("desc", "1@"+goodsDesc);
		net.postDataAsync("https://t.service.example/AlipayAPI/index.php", params,new NetUtils.MyNetCall() {
			
			@Override
			public void onSuccess(Call call, Response response)
					throws IOException {
				String responseStr = response.body().string();
				Log.i("code27", responseStr+"-----------------------------------------------");
				try {
					JSONObject object = new JSONObject(responseStr);
					final String requestStr = object.getString("requeststr");
					Log.i("code27", requestStr+"-----------------------------------------------");
					Runnable payRunnable = new Runnable() {
						@Override
						public void run() {
							// 构造PayTask 对象
							PayTask alipay = new PayTask(BicyclePayActivity.this);
							// 调用支付接口,获取支付结果
							Map<String, String> result = alipay.payV2(requestStr, true);
							Log.i("msp", result.toString());
							Message msg = new Message();
							msg.what = MSG_PAY_RESULT;
							msg.obj = result;
							handler.sendMessage(msg);
						}
					};
					// 必须异步调用
					Thread payThread = new Thread(payRunnable);
					payThread.start();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Call call, IOException e) {}
		});
	}
	
	/**
	 * Reports whether the plans response has succeeded; until then amount is still null.
	 */
	public boolean isReady() {
		return ready;
	}
	
	/**
	 * Shows plans directly, so it must be refreshed with notifyDataSetChanged after any change to
	 * that list.
	 */
	public class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return plans.size();
		}

		@Override
		public Object getItem(int position) {
			return getPlan(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public HuaBeiDetails getPlan(int position) {
			return plans.get(position);
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder = null;
			// Inflates a row and caches its views in a ViewHolder only when there is no recycled
			// view; recycled rows reuse the holder from their tag.
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(), R.layout.lv_fq_item, null);
				mHolder = new ViewHolder();
				mHolder.tvMoney = (TextView) convertView.findViewById(R.id.tv_fq_moneys);
				mHolder.tvServiceFee = (TextView) convertView.findViewById(R.id.tv_sxf);
				mHolder.ivSelect = (ImageView) convertView.findViewById(R.id.iv_fq_select);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			HuaBeiDetails plan = getPlan(position);
			// Example: a per-period price of 100 and a qi of 12 show "¥100×12期".
			mHolder.tvMoney.setText("¥"+plan.getPer_price()+"×"+plan.getQi()+"期");
			mHolder.tvServiceFee.setText("手续费¥"+plan.getPer_shouxu_price()+"/每期");
			// Both branches set the icon because rows are recycled; without the false branch, a
			// reused row could still look selected.
			if(plan.isSelect()){
				mHolder.ivSelect.setSelected(true);
			}else {
				mHolder.ivSelect.setSelected(false);
			}
			return convertView;
		}
		
	}
	
	/**
	 * Holds one row's child views so getView avoids repeated findViewById calls.
	 */
	class ViewHolder {
		public TextView tvMoney,tvServiceFee;
		public ImageView ivSelect;
	}
}
