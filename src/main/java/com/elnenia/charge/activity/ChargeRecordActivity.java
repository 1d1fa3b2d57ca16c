/*
 * Shows charging records for the user id stored in preferences, one month at a time, loaded from a
 * server page by page into a list that asks for more when scrolled to its end. initView picks the
 * current month in "yyyy-MM" form and requests page 1; onLoad requests the next page only while
 * the loaded pages hold fewer than total records; the date picker starts again at page 1 for a
 * chosen month. loadRecords fills eleven parallel lists, one entry per record at the same index,
 * and then sends a message to handler, which is the part that changes the views. pageIndex,
 * pageSize and total are shared by these three paths.
 */
package com.elnenia.charge.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wx.wheelview.widget.WheelView;
import com.elnenia.charge.R;
import com.elnenia.charge.adapter.ChargeDecodrAdapter;
import com.elnenia.charge.adapter.MyWheelAdapter;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.ui.MyListViewUtils;
import com.elnenia.charge.utils.BottomDialog;
import com.elnenia.charge.utils.NetUtils;
import com.elnenia.charge.utils.ToastUtil;
import com.elnenia.charge.widget.Navbar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//充电记录
public class ChargeRecordActivity extends BaseActivity2 implements MyListViewUtils.LoadListener {

    private TextView dateText;
    private MyListViewUtils listView;
    private Button selectButton;
    /**
     * Page number of the last page asked for; it starts at 1, goes up in onLoad, goes back down
     * when a later page fails, and is reset to 1 when a month is picked.
     */
    private int pageIndex = 1;//当前页
    /**
     * pageSize and total are set from each successful response and stay 0 until the first one
     * arrives.
     */
    private int pageSize;//页容量
    private int total;//总记录数
    /**
     * The parallel row lists: entry i of each belongs to the same record, and the adapter is built
     * from all of them together.
     */
    private List timeList = new ArrayList();
    private List startTimeList = new ArrayList();
    private List unitPriceList = new ArrayList();
    private List priceAllList = new ArrayList();
    private List powerDescriptionList = new ArrayList();
    private List moneyList = new ArrayList();
    private List logIdList = new ArrayList();
    private List scanList = new ArrayList();
    private List powerBillingList = new ArrayList();
    /**
     * Holds the status colour for each row, either teal or red.
     */
    private List<Integer> colorList = new ArrayList<>();
    /**
     * The month sent as the "time" parameter and kept for later pages, in "yyyy-MM" form.
     */
    private String selectedMonth;//当前返回日期格式
    /**
     * Stays null until a page-1 response succeeds, which is why MSG_SHOW_LIST is only sent after
     * that point.
     */
    private List statusList;
    private BottomDialog dateDialog;
    private Navbar navbar;
    private TextView titleText;
    private ChargeDecodrAdapter adapter;
    private LinearLayout noRecordLayout;
    // 无记录
    public static final int MSG_NO_RECORD = 101;
    // 显示列表
    public static final int MSG_SHOW_LIST = 102;
    // 没有更多记录
    public static final int MSG_NO_MORE = 103;
    private static final int FIRST_PAGE = 1;
    /**
     * Created while the activity is built, so it runs its messages on the main thread; the network
     * callbacks reach the views only through these messages.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                // Sent when page 1 comes back with an empty list, including after a month with no
                // records is picked.
                case MSG_NO_RECORD:
                    noRecordLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                    break;
                case MSG_SHOW_LIST:
                    noRecordLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    // A fresh adapter is built each time, on copies of the lists, because loadRecords
                    // replaces the list objects and appends a later page to them off the main thread.
                    adapter = new ChargeDecodrAdapter(ChargeRecordActivity.this, new ArrayList(statusList), new ArrayList(moneyList),
                            new ArrayList(powerDescriptionList), new ArrayList(priceAllList), new ArrayList(startTimeList), new ArrayList(unitPriceList),
                            new ArrayList(timeList), new ArrayList(logIdList), new ArrayList(scanList), new ArrayList(powerBillingList), new ArrayList<>(colorList));
                    listView.setAdapter(adapter);
                    break;
                // Sent when a later page comes back empty; the rows already shown stay as they
                // are.
                case MSG_NO_MORE:
                    ToastUtil.showToast("没有更多记录！");
                    break;
            }
        }
    };




    //初始化页面
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_record);
        initView();
    }

    //初始化布局
    public void initView() {
        navbar = getNavbar();
        titleText = navbar.getNavbarCentreTv();
        titleText.setText("充电记录");
        // dateFormat gives the value sent to the server and sdf the text shown to the user, both
        // taken from the same current time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月");
        Date curDate = new Date(System.currentTimeMillis());
        selectedMonth = dateFormat.format(curDate);
        dateText = (TextView) findViewById(R.id.textView2);
        listView = (MyListViewUtils) findViewById(R.id.listview);
        // Lets the list call onLoad when it wants more rows.
        listView.setLoadListener(this);
        selectButton = (Button) findViewById(R.id.button3);
        noRecordLayout = (LinearLayout) findViewById(R.id.norecord);
        noRecordLayout.setVisibility(View.GONE);
        dateText.setText(sdf.format(curDate));
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
        // pageIndex is still 1 here, so this first request also resets the row lists.
        loadRecords(selectedMonth, pageIndex + "");

    }


    // 更多网络请求
    @Override
    public void onLoad() {
        // The check runs one second later, on a Handler created in this callback, and loadComplete
        // is called whether or not a request was made.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once the pages loaded hold all total records the server has nothing more, so
                // no request is made.
                if (pageIndex * pageSize >= total) {
                    ToastUtil.showToast("没有更多记录！");
                } else {
                    // The page is counted before the request; onFailure takes it back if the
                    // request fails.
                    pageIndex = pageIndex + 1;
                    loadRecords(selectedMonth, pageIndex + "");
                }
                listView.loadComplete();
            }
        }, 1000);
    }

    /**
     * 获取充电记录，并处理返回数据，填充
     * */
    private void loadRecords(String time, final String page) {
        // The loading dialog is dismissed in both onSuccess and onFailure.
        showLoadingDialog("");
        NetUtils netUtils = NetUtils.getInstance();
        // A ConcurrentSkipListMap keeps the parameters sorted by key.
        Map<String, String> params = new ConcurrentSkipListMap<>();
        params.put("time", time);
        params.put("page_index", page);
        params.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        String url = "https://api.chargeservice.example/index.php/index2/money/user_log_list/";
        netUtils.postDataAsync(url, params, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                // The dialog is closed first, so it also closes when the result is not "success"
                // or the JSON cannot be parsed; in those cases no message is sent and the list is
                // not changed.
                dismissLoadingDialog();
                try {
                    String json = response.body().string();
                    JSONObject jsonObject = new JSONObject(json);
                    String result = jsonObject.getString("result");
                    if ("success".equals(result)) {
                        // pageSize and total are overwritten on every page, so onLoad always uses
                        // the latest values from the server.
                        pageSize = jsonObject.getInt("page_size");
                        total = jsonObject.getInt("total");
                        // Page 1 means a new month or the first load, so new empty lists replace
                        // the old ones instead of adding to them; later pages keep adding to the
                        // current lists.
                        if ("1".equals(page)) {
                            timeList = new ArrayList();
                            startTimeList = new ArrayList();
                            unitPriceList = new ArrayList();
                            priceAllList = new ArrayList();
                            powerDescriptionList = new ArrayList();
                            moneyList = new ArrayList();
                            logIdList = new ArrayList();
                            scanList = new ArrayList();
                            powerBillingList = new ArrayList();
                            colorList = new ArrayList<>();
                            statusList = new ArrayList();
                        }

                        JSONArray recordArray = new JSONArray(jsonObject.getString("list"));
                        String echoedPage = jsonObject.getString("page_index");
                        // Whether the empty result is "no records" or "no more" is decided by the
                        // page_index the server sends back, not by the page that was asked for.
                        if (recordArray.length() == 0) {
                            if (!echoedPage.equals("1")) {
                                handler.sendEmptyMessage(MSG_NO_MORE);
                            } else {
                                handler.sendEmptyMessage(MSG_NO_RECORD);
                            }
                        } else {
                            for (int i = 0; i < recordArray.length(); i++) {
                                JSONObject record = recordArray.getJSONObject(i);

                                // The status is stored before the branches run; statuses 1 to 4
                                // each add one entry to every one of the other ten lists, so all
                                // the indices stay in step.
                                String status = record.getString("status");
                                statusList.add(status);
                                // Status 1 fills only the start time, money, id and scan fields
                                // and leaves the rest as empty strings, coloured teal.
                                if ("1".equals(status)) {
                                    timeList.add("");
                                    startTimeList.add(record.getString("start_time"));
                                    unitPriceList.add("");
                                    priceAllList.add("");
                                    powerDescriptionList.add("");
                                    moneyList.add(record.getString("money"));
                                    logIdList.add(record.getString("user_log_id"));
                                    scanList.add(record.getString("scan"));
                                    powerBillingList.add("");
                                    colorList.add(Color.rgb(13, 162, 151));
                                } else if ("2".equals(status)) {
                                    timeList.add(record.getString("time"));
                                    startTimeList.add(record.getString("start_time"));
                                    unitPriceList.add(record.getString("unit_price"));
                                    priceAllList.add(record.getString("price_all"));
                                    powerDescriptionList.add(record.getString("power_description"));
                                    moneyList.add(record.getString("money"));
                                    logIdList.add(record.getString("user_log_id"));
                                    scanList.add(record.getString("scan"));
                                    powerBillingList.add(record.getString("power_billing"));
                                    colorList.add(Color.rgb(13, 162, 151));
                                } else if ("3".equals(status)) {
                                    timeList.add("");
                                    startTimeList.add(record.getString("start_time"));
                                    unitPriceList.add("");
                                    priceAllList.add("");
                                    powerDescriptionList.add("");
                                    moneyList.add(record.getString("money"));
                                    logIdList.add(record.getString("user_log_id"));
                                    scanList.add(record.getString("scan"));
                                    powerBillingList.add("");
                                    colorList.add(Color.rgb(253, 78, 87));
                                } else if ("4".equals(status)) {
                                    timeList.add("");
                                    startTimeList.add(record.getString("start_time"));
                                    unitPriceList.add("");
                                    priceAllList.add("");
                                    powerDescriptionList.add("");
                                    moneyList.add(record.getString("money"));
                                    logIdList.add(record.getString("user_log_id"));
                                    scanList.add(record.getString("scan"));
                                    powerBillingList.add("");
                                    colorList.add(Color.rgb(253, 78, 87));
                                }
                            }
                            // Sent once the rows are filled, so the list is rebuilt with the
                            // complete data for this page.
                            handler.sendEmptyMessage(MSG_SHOW_LIST);
                        }
                    }
                } catch (JSONException e) {
                    // A parse error is only printed, so the screen keeps what it showed before.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
                // A later page that failed is asked for again on the next load.
                if (!"1".equals(page)) {
                    pageIndex--;
                }
                // Shown for any failed page, including page 1, in which case pageIndex stays at 1.
                ToastUtil.showToast("网络请求失败,请重试");
            }
        });

    }

    /**
     * 充电记录日期选择框。
     * */
    private void showDatePicker() {
        WheelView.WheelViewStyle wheelStyle = new WheelView.WheelViewStyle();
        wheelStyle.selectedTextColor = getResources().getColor(R.color.bgcolor_black);
        wheelStyle.textColor = getResources().getColor(R.color.table_g);
        // A new view and new wheels are built on every call, even when the dialog is already
        // showing and the call returns early.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.time_item, null);
        final WheelView year = (WheelView) dialogView.findViewById(R.id.start_year);
        final WheelView month = (WheelView) dialogView.findViewById(R.id.start_month);
        TextView tv_ok = (TextView) dialogView.findViewById(R.id.tv_ok);
        TextView tv_cancel = (TextView) dialogView.findViewById(R.id.tv_cancel);
        year.setStyle(wheelStyle);
        month.setStyle(wheelStyle);
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.getDefault());
        // The date is split on "-", so index 0 is the year and index 1 the month, and both are
        // read as ints.
        final String[] todayParts = dateFormat.format(new Date()).split("-");
        int curY = Integer.parseInt(todayParts[0]);
        int curM = Integer.parseInt(todayParts[1]);
        year.setWheelAdapter(new MyWheelAdapter(this));
        // The year wheel holds 2015 to 2050, so list index = year - 2015; the clamp below keeps
        // the selection inside those 36 entries.
        year.setWheelData(buildYears(2015));
        // 选中当前年份，限制在 2015-2050 范围内
        year.setSelection(Math.max(0, Math.min(curY - 2015, 2050 - 2015)));
        month.setWheelAdapter(new MyWheelAdapter(this));
        month.setWheelData(buildMonths());
        // The month wheel holds "1" to "12", so month m sits at index m - 1; for example, month 3
        // is at index 2.
        month.setSelection(curM - 1);
        tv_ok.setOnClickListener(new View.OnClickListener() {//确认日期
            @Override
            public void onClick(View view) {
                // The items are read after dismissing; they are numeric strings from buildYears
                // and buildMonths, so Integer.valueOf parses them.
                dateDialog.dismiss();
                Object yearItem = year.getSelectionItem();
                Object monthItem = month.getSelectionItem();
                int pickedYear = Integer.valueOf(String.valueOf(yearItem));
                int pickedMonth = Integer.valueOf(String.valueOf(monthItem));
                // A new month starts again at page 1, and because the page is "1", loadRecords
                // clears the row lists.
                pageIndex = 1;
                // Adds a leading zero so selectedMonth keeps the "yyyy-MM" form; for example,
                // pickedMonth=3 gives "-03".
                if (pickedMonth < 10) {
                    dateText.setText(pickedYear + "年0" + pickedMonth + "月");
                    selectedMonth = pickedYear + "-0" + pickedMonth;
                    loadRecords(selectedMonth, pageIndex + "");
                } else {
                    // Months 10 to 12 already have two digits and need no padding.
                    dateText.setText(pickedYear + "年" + pickedMonth + "月");
                    selectedMonth = pickedYear + "-" + pickedMonth;
                    loadRecords(selectedMonth, pageIndex + "");
                }
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {//取消日期选择框
            @Override
            public void onClick(View view) {
                dateDialog.dismiss();
            }
        });
        // While a dialog is showing, a second call leaves it in place and keeps its listeners.
        if (dateDialog != null && dateDialog.isShowing()) {
            return;
        }
        dateDialog = new BottomDialog(ChargeRecordActivity.this, R.style.ActionSheetDialogStyle);
        dateDialog.setContentView(dialogView);
        dateDialog.show();
    }

    /**
     * Returns the years from the given start up to 2050 inclusive as strings; starting from 2015
     * this gives 36 entries.
     */
    private ArrayList<String> buildYears(int year) {
        ArrayList<String> datas = new ArrayList<>();
        for (int i = year; i <= 2050; i++) {
            datas.add(String.valueOf(i));
        }
        return datas;
    }

    /**
     * Returns "1" to "12" without leading zeros; the confirm handler adds the zero when it builds
     * selectedMonth.
     */
    private ArrayList<String> buildMonths() {
        ArrayList<String> datas = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            datas.add(String.valueOf(i));
        }
        return datas;
    }

    /**
     * Empty override; pointer capture changes are ignored.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

}
