/*
 * Shows the phone number bound to the account, passed in as the "uphone" extra, and unbinds it on
 * request. Tapping the unbind row posts the saved unionid to the server. A "success" reply opens a
 * success dialog, while a failed request or any other result shows a retry toast.
 */
package com.elnenia.charge.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.utils.NetUtils;
import com.elnenia.charge.utils.StringHelper;
import com.elnenia.charge.utils.ToastUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UnBindPhoneActivity extends BaseActivity2 implements View.OnClickListener {

    private RelativeLayout unbindLayout;
    /**
     * unionId comes from saved settings and phone from the launching intent; phone may be absent,
     * in which case the text view keeps its layout text.
     */
    private String unionId, phone;
    private TextView phoneText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbind_phone);
        unionId = getPreferenceString("settings", "unionid");
        phone = getIntent().getStringExtra("uphone");
        initViews();
    }

    private void initViews() {
        phoneText = (TextView) findViewById(R.id.tv_now_bindphone);
        if (!StringHelper.isEmpty(phone)) {
            phoneText.setText(phone);
        }
        unbindLayout = (RelativeLayout) findViewById(R.id.rl_unbind_phone);
        unbindLayout.setOnClickListener(this);
        setTitleText(R.string.text_title_unbind);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_unbind_phone:
                unbindPhone();
                break;
        }

    }

    /**
     * ConcurrentSkipListMap rejects null values, so the saved unionid must exist before this call.
     * Only the literal "success" counts as unbound.
     */
    private void unbindPhone() {
        Map<String, String> dataMap = new ConcurrentSkipListMap<>();
        dataMap.put("unionId", unionId);
        NetUtils.getInstance().postDataAsync("https://server.example/index.php/home/login/unbindphone", dataMap, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The failure callback posts the toast through runOnUiThread so that it is shown
                // from the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast("解绑失败,请重试");
                    }
                });
            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String result = jsonObject.getString("result");
                    if (result.equals("success")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSuccessDialog("电话解绑成功");
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showToast("解绑失败,请重试");
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON, or that lacks "result", lands here and shows
                    // the same retry message.
                    e.printStackTrace();
                    ToastUtil.showToast("解绑失败,请重试");
                }
            }
        });
    }

    /**
     * Closes the screen with the left-slide exit animation.
     */
    public void finishAc(View view) {
        finish();
        overridePendingTransition(R.anim.finish_left_in,
                R.anim.finish_left_out);
    }
}
