/*
 * Shows a purchase-rules screen. On creation it hides the shared navigation bar, wires the map,
 * next and close controls, and then posts an empty request for the rules. The network callback
 * runs off the UI thread, so it builds the text in the rulesText field and passes only the final
 * setText to runOnUiThread. Pressing next closes this screen before opening the payment screen, so
 * leaving the payment screen does not return here.
 */
package com.elnenia.charge.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.utils.NetUtils;
import com.elnenia.charge.widget.Navbar;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyCarActivity extends BaseActivity2 {
/**
 * Collects every rule string from the server, each followed by three line breaks, so two rules "a"
 * and "b" become "a\n\n\nb\n\n\n".
 */
private String rulesText = "";
    private TextView ruleText;
    private TextView nextButton;
    private ImageView closeButton;
    private Navbar navbar;
    private TextView mapButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_car);
        ruleText = findViewById(R.id.rule);
        nextButton = findViewById(R.id.next);
        mapButton = findViewById(R.id.map);
        mapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openActivity(MapActivity.class);

            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                openActivity(PayCarActivity.class);
            }
        });
        navbar = getNavbar();
        navbar.setVisibility(View.GONE);
        closeButton = findViewById(R.id.iv3);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
            // Runs last, after every view is bound, because the reply handler writes into
            // ruleText.
            loadRules();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity and still passes the event on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void loadRules() {
        showLoadingDialog("");
        // The request carries no parameters; it uses the same sorted concurrent map type as the
        // other NetUtils requests here.
        Map<String, String> params = new ConcurrentSkipListMap<>();
        String url = "https://api.charging.example/index.php/index2/buycar/car_rules";
        NetUtils.getInstance().postDataAsync(url, params, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                // The dialog is dismissed on success and on failure, before any parsing, so a
                // malformed reply still clears it.
                dismissLoadingDialog();
                String jsonData = response.body().string();
                Log.i("code27", jsonData + "--------------------活动规则--------------------");
                try {
                    JSONObject json = new JSONObject(jsonData);
                    json.getString("price");
                    json.getString("img");
                    // The list field is read as a string and parsed again as an array;
                    // String.valueOf turns each element into text, whatever its JSON type.
                    JSONArray list = new JSONArray(json.getString("list"));
                    for (int i = 0; i < list.length(); i++) {
                        String text = String.valueOf(list.get(i));
                        rulesText = rulesText + text + "\n\n\n";
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ruleText.setText(rulesText);
                        }
                    });
                } catch (JSONException e) {
                    // On malformed JSON the exception is only printed, and the rule text keeps its
                    // earlier value.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
            }
        });
    }
}
