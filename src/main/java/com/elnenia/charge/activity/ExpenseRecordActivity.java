/*
 * Lists the user's charging records from the server and shows a placeholder when there are none. A
 * tap on a record that is still charging reopens the charging screen. loadRecords posts the stored
 * userid_locked with empty time and page_index values. Its callback parses the JSON, fills
 * fetchedRecords and signals the Handler, which copies them into records on the main thread and
 * notifies the adapter. records is the list both the adapter and the item click listener read, and
 * it changes only inside the Handler. Loading runs in onCreate and again in onRestart.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.bean.ExpenseRecordData;
import com.elnenia.charge.bean.ExpenseRecordDatas;
import com.elnenia.charge.utils.JsonUtil;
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
 * 消费记录
 */

public class ExpenseRecordActivity extends BaseActivity2 {
    private MyAdapter adapter;
    private ListView recordList;
    private LinearLayout listLayout;
    private LinearLayout emptyLayout;

    private String unionId;
    private String username;

    /**
     * Backing list for the adapter and the click listener; it is written only in handleMessage, so
     * views and adapter always see it on the main thread.
     */
    List<ExpenseRecordDatas> records = new ArrayList<ExpenseRecordDatas>();
    /**
     * Latest parsed records, written by the network callback and copied into records when
     * MSG_REFRESH_LIST is handled.
     */
    List<ExpenseRecordDatas> fetchedRecords = new ArrayList<ExpenseRecordDatas>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_record);
        unionId = getPreferenceString("settings", "unionid");
        username = getPreferenceString("settings", "username");
        initViews();
        loadRecords();
    }

    private void loadRecords() {// 加载充电记录
        // The dialog is dismissed first thing in both callbacks, so a JSON error after that leaves
        // the list as it was with no spinner.
        showLoadingDialog("");
        Map<String, String> param = new ConcurrentSkipListMap<String, String>();
        param.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        // Both values are sent as empty strings, so the request carries no time or page value.
        param.put("time", "");
        param.put("page_index", "");
        NetUtils.getInstance().postDataAsync("https://api.charge.example/index.php/index2/money/user_log_list/", param,
                new NetUtils.MyNetCall() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // On failure only the dialog goes away; the list keeps whatever the
                        // previous load put there.
                        ExpenseRecordActivity.this.dismissLoadingDialog();
                    }

                    @Override
                    public void onSuccess(Call call, Response response) throws IOException {
                        ExpenseRecordActivity.this.dismissLoadingDialog();
                        try {
                            String json = response.body().string();
                            Log.i("code27", json + "------------------------消费记录---------------------------");
                            JSONObject jsonObject = new JSONObject(json);
                            // getJSONArray throws JSONException when "data" is missing or not an
                            // array; the catch below then sends neither message.
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            // An empty array still sends a message, so rows from an earlier load
                            // are cleared rather than left on screen.
                            if (jsonArray.length() == 0) {
                                handler.sendEmptyMessage(MSG_SHOW_EMPTY);
                            } else {
                                // The body is parsed a second time into typed beans; the org.json
                                // pass above is used only to test for emptiness.
                                ExpenseRecordData expenseRecordData = JsonUtil.fromJson(json, ExpenseRecordData.class);
                                fetchedRecords.clear();
                                // The old list object is cleared and then replaced. records
                                // already holds its own references from addAll, so clearing here
                                // does not empty the visible rows.
                                fetchedRecords = expenseRecordData.data;
                                handler.sendEmptyMessage(MSG_REFRESH_LIST);// 之后更新UI
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * Values for msg.what that tell handleMessage whether to show the placeholder or refresh the
     * list.
     */
    public static final int MSG_SHOW_EMPTY = 101;
    public static final int MSG_REFRESH_LIST = 102;

    /**
     * A Handler built with no Looper binds to the thread that constructs the activity, the main
     * thread, so handleMessage may touch views and records.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_EMPTY:
                    emptyLayout.setVisibility(View.VISIBLE);
                    records.clear();
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_REFRESH_LIST:
                    emptyLayout.setVisibility(View.GONE);
                    records.clear();
                    // Copying into the same records instance keeps the list the adapter already
                    // reads, instead of handing it a new object.
                    records.addAll(fetchedRecords);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    private void initViews() {
        setTitleText(R.string.text_title_costlog);
        recordList = (ListView) findViewById(R.id.lv_pay_record);
        emptyLayout = (LinearLayout) findViewById(R.id.ll_no_expenre);
        TextView text = (TextView) findViewById(R.id.tv_record_text);
        // The placeholder text is set in code rather than taken from the layout.
        text.setText("您还没有充电记录!");
        adapter = new MyAdapter();
        recordList.setAdapter(adapter);
        recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes records, the same list getCount reports. Only a row with
                // userlog_status "1" and ifrepair "0" opens StartChargeActivity, passing its scan
                // value; this is the same test that labels a row 充电中. Other rows do nothing.
                String userlog_status = records.get(position).getUserlog_status();
                String ifrepair = records.get(position).getIfrepair();
                String scan = records.get(position).getScan();
                if (userlog_status.equals("1") && ifrepair.equals("0")) {
                    Intent intent = new Intent(getApplicationContext(), StartChargeActivity.class);
                    intent.putExtra("scan", scan);
                    startActivity(intent);
                }
            }
        });
    }

    public void finishAc(View v) {
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart fires only when the screen comes back from being stopped, for example after
        // StartChargeActivity. It does not fire on first launch, so onCreate's load is not
        // repeated there.
        loadRecords();
    }

    /**
     * Reads the outer records list directly; each item id is just its position.
     */
    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return records.size();
        }

        public ExpenseRecordDatas getRecord(int position) {
            return records.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getRecord(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and their TextViews cached in a ViewHolder tag, so recycled
            // rows skip findViewById.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.item_pay_record, null);
                holder = new ViewHolder();
                holder.equipmentNumText = (TextView) convertView.findViewById(R.id.tv_equipments_num);
                holder.payTimeText = (TextView) convertView.findViewById(R.id.tv_pay_time);
                holder.payHourText = (TextView) convertView.findViewById(R.id.tv_pay_hour);
                holder.payMoneyText = (TextView) convertView.findViewById(R.id.tv_pay_money);
                holder.chargeTimeLabel = (TextView) convertView.findViewById(R.id.tv_cdsj);
                holder.consumeAmountText = (TextView) convertView.findViewById(R.id.tv_xfje);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ExpenseRecordDatas record = getRecord(position);
            String userlog_status = record.getUserlog_status();
            String erweima = record.getErweima();// 二维码（桩编码）
            String ifrepair = record.getIfrepair();
            // A repair record shows 设备报修 in place of an amount and hides the amount label.
            if (ifrepair.equals("1")) {// 设备报修
                holder.payMoneyText.setText("设备报修");
                holder.payMoneyText.setTextColor(getResources().getColor(R.color.viewfinder_laser));
                holder.consumeAmountText.setVisibility(View.GONE);
            } else {
                // money is a string in hundredths, divided by 100 and shown with two decimals:
                // "1250" gives 12.5, shown as "12.50". A non-numeric string throws
                // NumberFormatException here.
                float amount = Float.parseFloat(record.money) / 100;
                DecimalFormat df = new DecimalFormat("0.00");
                String amountText = df.format(amount);
                holder.payMoneyText.setText(amountText + "天天币");// 消费金额
                holder.payMoneyText.setTextColor(getResources().getColor(R.color.top_bar_color));
                // Each branch sets visibility and colour explicitly because a recycled row still
                // carries the settings of the record it showed before.
                holder.consumeAmountText.setVisibility(View.VISIBLE);
                holder.consumeAmountText.setTextColor(getResources().getColor(R.color.top_bar_color));
            }
            // A charging row hides the hours field and shows 充电中 in the alert colour; any other
            // row shows "充电时间:" followed by record.time plus 小时.
            if (userlog_status.equals("1") && ifrepair.equals("0")) {
                holder.payHourText.setVisibility(View.GONE);
                holder.chargeTimeLabel.setText("充电中");
                holder.chargeTimeLabel.setTextColor(getResources().getColor(R.color.viewfinder_laser));
            } else {
                holder.chargeTimeLabel.setText("充电时间:");
                holder.chargeTimeLabel.setTextColor(getResources().getColor(R.color.top_bar_color));
                holder.payHourText.setVisibility(View.VISIBLE);
                holder.payHourText.setText(record.time + "小时");
            }
            holder.equipmentNumText.setText(record.erweima);// 桩编号
            holder.payTimeText.setText(record.start_time);// 开始充电时间
            return convertView;
        }

    }

    class ViewHolder {
        public TextView equipmentNumText;
        public TextView payHourText;
        public TextView payMoneyText;
        public TextView payTimeText;
        public TextView chargeTimeLabel;// 充电中/充电时间
        public TextView consumeAmountText;
    }
}
