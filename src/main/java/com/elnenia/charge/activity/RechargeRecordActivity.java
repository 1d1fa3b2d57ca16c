/*
 * Shows the wallet recharge history. On creation it posts the stored user id and parses the reply
 * into RechargeRecordData. Then, on the UI thread, it either shows the empty-state text or
 * replaces the records list and refreshes the adapter. records is the one list shared by the
 * loader and MyAdapter. It is changed only inside runOnUiThread, so it changes on the same thread
 * that draws the list.
 */
package com.elnenia.charge.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.bean.RechargeRecordData;
import com.elnenia.charge.bean.RechargeRecordDatas;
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

/**
 * 充值记录
 */
public class RechargeRecordActivity extends BaseActivity2 {
    private MyAdapter adapter;
    private TextView emptyText;

    /**
     * Backs the adapter; only loadRecords fills it.
     */
    List<RechargeRecordDatas> records = new ArrayList<RechargeRecordDatas>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_record);
        setTitleText("充值记录");
        emptyText = (TextView) findViewById(R.id.tv_no_recharge_record);
        adapter = new MyAdapter();
        ((ListView) findViewById(R.id.lv_recharge_record)).setAdapter(adapter);
        // Runs once per creation; nothing here reloads the list later.
        loadRecords();
    }

    private void loadRecords() {// 加载充值记录
        showLoadingDialog("");
        Map<String, String> param = new ConcurrentSkipListMap<String, String>();
        param.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        NetUtils.getInstance().postDataAsync("https://api.charge.example/index.php/index2/money/recharge_log_list/", param,
                new NetUtils.MyNetCall() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure only closes the dialog; no message is shown and the
                        // list stays as it was.
                        RechargeRecordActivity.this.dismissLoadingDialog();
                    }

                    @Override
                    public void onSuccess(Call call, Response response) throws IOException {
                        RechargeRecordActivity.this.dismissLoadingDialog();
                        // The body is read and parsed on the callback thread; only the view
                        // updates are posted to the UI thread.
                        final RechargeRecordData data = JsonUtil.fromJson(response.body().string(), RechargeRecordData.class);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null or empty data list shows the empty text and leaves the
                                // current records in place.
                                if (data.data == null || data.data.isEmpty()) {
                                    emptyText.setVisibility(View.VISIBLE);
                                } else {
                                    // Clearing before adding replaces the rows rather than
                                    // appending, so a second load would not duplicate them.
                                    records.clear();
                                    records.addAll(data.data);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
        );
    }

    public void finishAc(View view) {
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, because the rows have no other key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when there is no recycled one; both texts are set on
                // every call, so a reused row never keeps another record's values.
                convertView = View.inflate(getApplicationContext(), R.layout.item_recharge_record, null);
            }
            RechargeRecordDatas record = records.get(position);
            // money is in fen: "1250" parses to 1250.0, dividing by 100 gives 12.5, and the
            // pattern "0.00" prints it as "12.50", so the row reads 充值12.50元.
            String money = new DecimalFormat("0.00").format(Float.parseFloat(record.money) / 100);
            ((TextView) convertView.findViewById(R.id.tv_recharge_money)).setText("充值" + money + "元");// 充值金额
            ((TextView) convertView.findViewById(R.id.tv_recharge_time)).setText(record.time);// 充值时间
            return convertView;
        }
    }
}
