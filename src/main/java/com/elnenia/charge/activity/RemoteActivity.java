/*
 * Lets the user open a charging port remotely. A four-character code typed on the number pad is
 * posted to a community-lookup endpoint, and the reply fills the list with community names paired
 * with scan codes. Tapping a row asks for confirmation. It then posts that row's scan code, with
 * the locked user id stored in the "settings" preferences, to a scan endpoint. The scan reply
 * either opens SelectDurationActivity with the code or becomes a message constant that the Handler
 * shows as a toast.
 */
package com.elnenia.charge.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnenia.charge.R;
import com.elnenia.charge.adapter.RemoteAdapter;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.ui.NumberView;
import com.elnenia.charge.utils.NetUtils;
import com.elnenia.charge.utils.ToastUtil;
import com.elnenia.charge.widget.Navbar;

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

public class RemoteActivity extends BaseActivity2{

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be inflated before initViews, because findViewById returns null for ids
        // that are not yet in the content view.
        setContentView(R.layout.activity_remote);
        initViews();
    }
    private Navbar navbar;
    private TextView titleView;
    private ListView listView;
    private String inputCode;
    private NumberView numberView;
    /**
     * communities and scanCodes are parallel lists. Index i of each comes from entry i of the
     * lookup reply, so one list position selects both the name shown and the code submitted.
     */
    private List communities;
    private List scanCodes;
    private void initViews(){
        navbar=getNavbar();
        titleView=navbar.getNavbarCentreTv();
        titleView.setText("远程开启");

        listView=(ListView)findViewById(R.id.list);

        numberView =(NumberView)findViewById(R.id.numberView);
        numberView.setOnNumberInputListener(numberInputListener);
    }

    /**
     * Only onInput checks the length, so a lookup fires each time an input leaves exactly four
     * characters. Typing the fourth character sends one request, and deleting back to three sends
     * nothing.
     */
    private NumberView.OnNumberInputListener numberInputListener=new NumberView.OnNumberInputListener() {
        @Override
        public void onInput() {
            inputCode= numberView.getInputCode();
            if (inputCode.length()==4){
                requestCommunities();
            }
        }

        @Override
        public void onDelete() {

        }
    };

    private void requestCommunities(){
        showLoadingDialog("");
        // ConcurrentSkipListMap keeps the parameters sorted by key and rejects null values, so a
        // null inputCode would throw NullPointerException here.
        Map<String,String> params=new ConcurrentSkipListMap<>();
        params.put("code", inputCode);
        NetUtils.getInstance().postDataAsync("https://api.service.example/index.php/index2/scan/get_community", params, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                // The dialog is dismissed before the body is read and parsed, so it closes even
                // when parsing fails below.
                dismissLoadingDialog();
                String resultJson = response.body().string();

                Log.i("code37",resultJson+"===============获取社区==============");
                try {
                    JSONObject jsonObject=new JSONObject(resultJson);
                    String errCode=jsonObject.getString("errCode");
                    // getString turns a numeric 200 into "200", so a numeric or a string errCode
                    // both match. Any other code shows the wrong-port toast, and a missing errCode
                    // throws JSONException and shows nothing.
                    if ("200".equals(errCode)){
                        // Fresh lists replace the previous lookup's lists. The adapter and click
                        // handler built below hold these same references.
                        communities=new ArrayList();
                        scanCodes=new ArrayList();
                        // The "list" value is read as a string and parsed again. This works
                        // whether the server sends a JSON array or a string containing one,
                        // because getString on an array returns its JSON text.
                        JSONArray listArray=new JSONArray(jsonObject.getString("list"));
                        // If any entry lacks "community" or "scan", JSONException jumps to the
                        // catch. The UI post below is then never reached, and the list keeps its
                        // earlier contents.
                        for(int i=0;i<listArray.length();i++){
                            JSONObject communityJsonObject= listArray.getJSONObject(i);
                            String community=communityJsonObject.getString("community");
                            String scanCode=communityJsonObject.getString("scan");
                            communities.add(community);
                            scanCodes.add(scanCode);
                        }
                        // The adapter and listener are set through runOnUiThread, because views
                        // may only be touched on the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RemoteAdapter adapter=new RemoteAdapter(RemoteActivity.this,communities,scanCodes);
                                listView.setAdapter(adapter);
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // The row's root view is cast to LinearLayout, so the
                                        // adapter's row layout must keep a LinearLayout root and
                                        // contain a view with id bt.
                                        LinearLayout line=(LinearLayout)view;
                                        TextView button=(TextView)line.findViewById(R.id.bt);
                                        // The button is highlighted while the dialog is open. Both
                                        // dialog buttons restore the idle drawable and the teal
                                        // text colour.
                                        button.setBackgroundDrawable(getResources().getDrawable(R.drawable.ad_bt_bj));
                                        button.setTextColor(Color.WHITE);
                                        AlertDialog.Builder builder=new AlertDialog.Builder(RemoteActivity.this);
                                        builder.setIcon(R.mipmap.logo8);
                                        builder.setTitle("开启端口");
                                        builder.setMessage("是否确认开启该社区端口");
                                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // position is valid for scanCodes because the
                                                // adapter was built from these same lists. The
                                                // button returns to its idle style right after the
                                                // request is sent, without waiting for the reply.
                                                submitScan(scanCodes.get(position).toString());
                                                button.setBackgroundDrawable(getResources().getDrawable(R.drawable.ad_bt_bj_off));
                                                button.setTextColor(Color.rgb(13,162,151));

                                            }
                                        });
                                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                button.setBackgroundDrawable(getResources().getDrawable(R.drawable.ad_bt_bj_off));
                                                button.setTextColor(Color.rgb(13,162,151));

                                            }
                                        });

                                        builder.show();

                                    }
                                });

                            }
                        });

                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showToast("请输入正确的端口号！");
                            }
                        });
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
     * qrcode is final so the success callback can forward it unchanged to SelectDurationActivity.
     */
    private void submitScan(final String qrcode){
        showLoadingDialog("");
        Map<String,String> params=new ConcurrentSkipListMap<>();
        params.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        params.put("str",qrcode);
        NetUtils.getInstance().postDataAsync("https://api.service.example/index.php/index2/scan/scan", params, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                String resultJson = response.body().string();
                Log.i("code37",resultJson+"===============777777777777==============");
                try {
                    JSONObject jsonObject=new JSONObject(resultJson);
                    String result=jsonObject.getString("result");
                    Log.i("code38",result+"===============777777777777==============");
                    // Only a "success" result reads scan_status. Any other result, a parse error
                    // or a network failure all send MSG_SCAN_FAILED.
                    if (result.equals("success")){
                        String status=jsonObject.getString("scan_status");
                        Log.i("code39",status+"---------------77777777-----------");
                        // Statuses "2" to "5" each send one message constant, and "1" opens the
                        // duration screen. Any other status does nothing visible. The checks are
                        // separate ifs, but one status string can match at most one of them.
                        if (status.equals("2")){
                            handler.sendEmptyMessage(MSG_PORT_OCCUPIED);
                        }
                        if (status.equals("3")){
                            handler.sendEmptyMessage(MSG_DEVICE_UPGRADING);
                        }
                        if (status.equals("4")){
                            handler.sendEmptyMessage(MSG_PORT_BROKEN);

                        }
                        if (status.equals("5")){
                            handler.sendEmptyMessage(MSG_INVALID_QR_CODE);

                        }
                        if (status.equals("1")){
                            // The scan code travels to SelectDurationActivity in a Bundle under
                            // the key "qrcode".
                            Intent intent=new Intent(RemoteActivity.this,SelectDurationActivity.class);
                            Bundle bundle=new Bundle();
                            bundle.putString("qrcode",qrcode);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }else {
                        handler.sendEmptyMessage(MSG_SCAN_FAILED);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(MSG_SCAN_FAILED);

                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
                handler.sendEmptyMessage(MSG_SCAN_FAILED);

            }
        });


}
    public static final int MSG_PORT_OCCUPIED=101;//此端口被占用,请选择其他端口
    public static final int MSG_SCAN_FAILED=103;//扫描失败,请重新扫描
    public static final int MSG_DEVICE_UPGRADING =104;//设备正在升级
    public static final int MSG_PORT_BROKEN =105;//端口损坏
    public static final int MSG_INVALID_QR_CODE =106;// 非法二维码


    /**
     * The Handler is created with no Looper argument while the Activity is constructed on the main
     * thread, so handleMessage runs there. This lets network callbacks raise toasts with
     * sendEmptyMessage. Message codes not listed in the switch are ignored.
     */
    Handler handler=new Handler(){
        public void handleMessage(Message msg){
            switch (msg.what){
                case MSG_PORT_OCCUPIED:
                    showShortToast("此端口被占用,请选择其他端口充电");
                    break;
                case MSG_SCAN_FAILED:
                    showShortToast("扫描失败,请重新扫描");
                    break;
                case MSG_DEVICE_UPGRADING:
                    showShortToast("设备正在升级维护中...");
                    break;
                case MSG_PORT_BROKEN:
                    showShortToast("端口损坏,请选择其他端口充电");
                    break;
                case MSG_INVALID_QR_CODE:
                    showShortToast("非法二维码");
                    break;
            }
        }
    };





}
