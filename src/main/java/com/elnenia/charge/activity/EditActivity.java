/*
 * Shows whether the signed-in user has a phone number bound, and sends a tap on the bind row to
 * one of two screens. The status comes from an asynchronous POST keyed by the stored userid_locked
 * preference. Its callback stores the response code and phone in fields, then posts label updates
 * to the main thread. onClick reads those same fields, so until a response with code "1" arrives,
 * a tap opens the bind screen. The query runs in onCreate and again in every onStart, so returning
 * from either bind screen refreshes the label.
 */
package com.elnenia.charge.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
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

public class EditActivity extends BaseActivity2 implements View.OnClickListener {

    private RelativeLayout bindPhoneLayout;
    private TextView bindStatusText;
    /**
     * Raw code string from the last status response: "1" fills the label with the phone, "2" shows
     * the bind prompt. It stays null until the first response parses.
     */
    private String bindStatusCode;
    /**
     * Set only when the code is "1"; it is passed on as the "uphone" extra when the change-binding
     * screen opens.
     */
    private String boundPhone;
    private String unionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        unionId = getPreferenceString("settings", "unionid");
        initViews();
        requestBindStatus();
    }

    private void requestBindStatus() {// 绑定手机数据查询
        Map<String, String> param = new ConcurrentSkipListMap<String, String>();
        param.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        // Label changes are wrapped in runOnUiThread so they reach the view on the main thread,
        // whichever thread delivers this callback.
        NetUtils.getInstance().postDataAsync("https://api.charge.example/index.php/index2/login/bindphonestatus/", param, new NetUtils.MyNetCall() {

            // On failure nothing changes, so the label and both fields keep their previous values.
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String json = response.body().string();
                Log.i("code27", json + "-------------------绑定电话查询接口----------------------");
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // getString throws JSONException when "code" (or "uphone" for code "1") is
                    // missing; the catch below leaves the earlier state in place.
                    bindStatusCode = jsonObject.getString("code");
                    if (bindStatusCode.equals("1")) {
                        boundPhone = jsonObject.getString("uphone");
                        EditActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bindStatusText.setText(boundPhone);
                            }
                        });
                    }
                    // Codes other than "1" and "2" leave the label text as it was.
                    if (bindStatusCode.equals("2")) {
                        EditActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bindStatusText.setText("点击绑定手机");
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initViews() {
        bindStatusText = (TextView) findViewById(R.id.tv_bind_text);
        bindPhoneLayout = (RelativeLayout) findViewById(R.id.rl_bind_phone);
        bindPhoneLayout.setOnClickListener(this);
        setTitleText(R.string.text_title_setting);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_bind_phone:
                // 已绑定时进入换绑界面
                if ("1".equals(bindStatusCode)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("uphone", boundPhone);
                    openActivity(UnBindPhoneActivity.class, bundle);
                } else {
                    openActivity(BindPhoneActivity.class);
                }
                break;
        }
    }

    /**
     * Takes a View so its signature fits a layout onClick handler; it closes the screen with the
     * left-slide exit animation.
     */
    public void finishAc(View v) {
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart also runs after the screen comes back from BindPhoneActivity or
        // UnBindPhoneActivity, so a binding change made there shows up here.
        requestBindStatus();
    }
}
