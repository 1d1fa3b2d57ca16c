/*
 * Fetches the user agreement from the server once the views are ready and shows it in a text view
 * that scrolls on its own. The text is set only when the reply's "result" is "success"; otherwise
 * the view keeps its layout text.
 */
package com.elnenia.charge.activity;

import android.os.Bundle;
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

public class UserDealActivity extends BaseActivity2{

    private TextView titleText,clauseText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_deal);
        initViews();
        // initViews must run first, because the callback writes into clauseText.
        loadStatement();
    }

    private void loadStatement() {
        NetUtils netUtils = NetUtils.getInstance();
        Map<String, String> dataMap = new ConcurrentSkipListMap<>();
        dataMap.put("","");
        netUtils.postDataAsync("https://server.example/index.php/home/login/statement",dataMap, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                // The "data" string is read here and then passed to the UI thread; a reply without
                // "data" is dropped by the JSONException catch.
                String result= response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String out_result = jsonObject.getString("result");
                    if (out_result.equals("success")){
                        String statement= jsonObject.getString("data");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                clauseText.setText(statement);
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
        titleText = (TextView) findViewById(R.id.title);
        setTitleText(R.string.text_title_protocol);
        clauseText= (TextView) findViewById(R.id.tv_use_clause);
        // ScrollingMovementMethod lets the TextView scroll long text itself, without an enclosing
        // ScrollView.
        clauseText.setMovementMethod(ScrollingMovementMethod.getInstance());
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
