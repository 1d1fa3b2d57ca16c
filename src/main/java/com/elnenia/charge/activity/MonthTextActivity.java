/*
 * Shows a scrollable agreement text that an async request fetches from the server. The "flag"
 * intent extra picks which agreement endpoint to call, and a successful response's "data" HTML is
 * rendered into the clause view.
 */
package com.elnenia.charge.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.utils.NetUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MonthTextActivity extends BaseActivity2 {
    private TextView titleText;
    /**
     * Filled only from the server's "data" HTML and made scrollable in initViews.
     */
    private TextView clauseText;
    private String flag;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_deal);
        initViews();
    }

    //    加载服务条款数据
    private void loadAgreement(String type_name) {
        NetUtils netUtils = NetUtils.getInstance();
        Map<String,String> params=new ConcurrentSkipListMap<>();
        // One empty key mapped to an empty value is the whole request body.
        params.put("", "");
        // The flag picks the endpoint: "month" loads month_agreement, "vip" loads vip_agreement,
        // and any other value, null included, loads the login statement.
        netUtils.postDataAsync(
                "month".equals(type_name) ? "https://api.charge.example/index.php/index2/scan/month_agreement"
                        : "vip".equals(type_name) ? "https://api.charge.example/index.php/index2/scan/vip_agreement"
                        : "https://api.charge.example/index.php/index2/login/statement", params,
                new NetUtils.MyNetCall() {

                    @Override
                    public void onSuccess(Call call, Response response) throws IOException {
                        String result = response.body().string();
                        try {
                            JSONObject json = new JSONObject(result);
                            boolean ret = json.getString("result")
                                    .equals("success");
                            // A non-success result leaves the clause view as the layout defines
                            // it.
                            if (ret) {
                                final String content = json.getString("data");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Html.fromHtml turns the server's HTML markup into styled
                                        // text.
                                        clauseText.setText(Html
                                                .fromHtml(content));
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {

                    }
                });
    }

    private void initViews(){
        //    初始化导航部件
        titleText = (TextView) findViewById(R.id.title);
        // The title is the same for every flag value, including "vip" and the fallback statement.
        setTitleText("月卡权益");

        //点进来的类型
        flag = getIntent().getStringExtra("flag");

        //  初始化对象
        clauseText = (TextView) findViewById(R.id.tv_use_clause);
        //        设置文本显示可滚动
        clauseText.setMovementMethod(ScrollingMovementMethod.getInstance());

        //加载服务条款信息
        loadAgreement(flag);
    }

    //    返回按钮点击事件
    public void finishAc(View view) {
        finish();
        // Called after finish() so the slide animation applies to this activity's exit.
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }
}
