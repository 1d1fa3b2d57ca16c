/*
 * Shows a car-purchase progress screen of up to four steps fetched from the server for the stored
 * userid_locked. loadBuyProcess posts that id and parses the reply in the network callback. It
 * fills processList with BuyProcess items, then on the UI thread picks how many step rows to show
 * from the list length. Earlier steps are drawn grey with the yuan_g marker, and the newest step
 * is purple with the yuan marker. The back arrow and the hardware back key both return to
 * BuyMainActivity, and the status text, next and next2 views lead to other screens.
 */
package com.elnenia.charge.activity;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.bean.BuyProcess;
import com.elnenia.charge.utils.NetUtils;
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

public class AcivityProgressActivity extends BaseActivity2 {
    private ImageView backImage;
    private RelativeLayout stepLayout1, stepLayout2, stepLayout3, stepLayout4;
    private TextView statusText, sendText, info2Text, info3Text, info4Text, time1Text, time2Text, time3Text, time4Text,yuan1View,yuan2View,yuan3View,yuan4View;
    private TextView nextButton,next2Button;
    /**
     * Rebuilt on each successful load; the UI code reads it by position, so its order is the order
     * of the server's list array.
     */
    private List<BuyProcess> processList;
    /**
     * Holds the item being parsed, so after the loop it refers to the last step.
     */
    private BuyProcess currentProcess;
    private Navbar navbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acivity_progress);
        initViews();
    }


    private void initViews() {
        navbar = getNavbar();
        // The base class navigation bar is hidden; on this screen, going back is handled by
        // backImage and onKeyDown.
        navbar.setVisibility(View.GONE);
        backImage = (ImageView) findViewById(R.id.iv3);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens BuyMainActivity before finishing, so leaving by the arrow lands on the
                // purchase main screen, the same as the back key in onKeyDown.
                openActivity(BuyMainActivity.class);
                finish();
            }
        });
        stepLayout1 = (RelativeLayout) findViewById(R.id.rl1);
        stepLayout2 = (RelativeLayout) findViewById(R.id.rl2);
        stepLayout3 = (RelativeLayout) findViewById(R.id.rl3);
        stepLayout4 = (RelativeLayout) findViewById(R.id.rl4);

        statusText = (TextView) findViewById(R.id.text);
        sendText = (TextView) findViewById(R.id.send);
        info2Text = (TextView) findViewById(R.id.info2);
        info3Text = (TextView) findViewById(R.id.info3);
        info4Text = (TextView) findViewById(R.id.info4);
        time1Text = (TextView) findViewById(R.id.time1);
        time2Text = (TextView) findViewById(R.id.time2);
        time3Text = (TextView) findViewById(R.id.time3);
        time4Text = (TextView) findViewById(R.id.time4);
        yuan1View = (TextView) findViewById(R.id.yuan1);
        yuan2View = (TextView) findViewById(R.id.yuan2);
        yuan3View = (TextView) findViewById(R.id.yuan3);
        yuan4View = (TextView) findViewById(R.id.yuan4);
        nextButton = (TextView) findViewById(R.id.next);
        next2Button = (TextView) findViewById(R.id.next2);

        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String depositPaidText = "定金已支付，点击完成购车";
                // Acts only when the status text, which comes from the server's top field, equals
                // this exact deposit-paid phrase; with any other text the click does nothing.
                if(depositPaidText.equals(statusText.getText())){
                    openActivity( SC_mainActivity.class);
                }
            }
        });
        next2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // next2 is visible only in the one-step case set in loadBuyProcess; it closes this
                // screen and opens SC_mainActivity.
                finish();
                openActivity(SC_mainActivity.class);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the sharing screen without finishing, so pressing back there returns to
                // this screen.
                openActivity( ActivitySharingActivity.class);
            }
        });
        // Loading starts only after every view is bound, because the response handler writes to
        // them.
        loadBuyProcess();



    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // For the back key, this screen opens BuyMainActivity and finishes, and then still passes
        // the event on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openActivity(BuyMainActivity.class);
            finish();
        }
          return super.onKeyDown(keyCode, event);
    }

    private void loadBuyProcess() {
        // The loading dialog is dismissed at the start of both callbacks, so it closes whatever
        // the reply contains.
        showLoadingDialog("");
        // ConcurrentSkipListMap keeps parameters sorted by key; here it holds one entry read from
        // the settings preferences.
        Map<String, String> params = new ConcurrentSkipListMap<>();
        params.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        NetUtils.getInstance().postDataAsync("https://api.app-host.example/index.php/index2/buycar/buy_process", params, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                // The body is read once into a string, and that one copy is both logged and
                // parsed.
                final String responseStr = response.body().string();

                Log.i("code27", responseStr + "--------------------" + "活动规则" + "--------------------");

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(responseStr);


                    // Only code "2" is treated as a result to display; any other code leaves the
                    // screen as it was and shows no message.
                    if ("2".equals(jsonObject.getString("code"))) {
                        final  String top = jsonObject.getString("top");
                        // getString returns the list value as text whether the server sends an
                        // array or a string holding one, and JSONArray then parses that text.
                        final JSONArray jsonArray = new JSONArray(jsonObject.getString("list"));
                        processList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each entry needs course, descrip, new, time and tips. A missing key
                            // throws JSONException, which skips the rest of the load, so nothing
                            // from this reply reaches the screen.
                            JSONObject processJson = jsonArray.getJSONObject(i);
                            currentProcess = new BuyProcess();
                            currentProcess.setCourse(processJson.getString("course"));
                            currentProcess.setDescrip(processJson.getString("descrip"));
                            currentProcess.setNews(processJson.getString("new"));
                            currentProcess.setTimes(processJson.getString("time"));
                            currentProcess.setTips(processJson.getString("tips"));
                            processList.add(currentProcess);
                        }
                        // View changes are posted through runOnUiThread; top and jsonArray are
                        // final so the Runnable can read them.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                statusText.setText(top);
                                // The list length picks the layout. With n entries, rows 1 to n
                                // are shown, rows before n get grey text (#999999) and the yuan_g
                                // marker, and row n gets purple text (#7f0fc8) and the yuan
                                // marker. Rows after n are hidden. For 3 entries, rows 1 and 2 are
                                // grey, row 3 is purple and row 4 is hidden.
                                if (1 == jsonArray.length()) {
                                    stepLayout1.setVisibility(View.VISIBLE);
                                    yuan1View.setBackgroundResource(R.drawable.yuan);
                                    // next2 appears only when there is a single step.
                                    next2Button.setVisibility(View.VISIBLE);
                                    stepLayout2.setVisibility(View.GONE);
                                    stepLayout3.setVisibility(View.GONE);
                                    stepLayout4.setVisibility(View.GONE);
                                    // Description and tips share one TextView through
                                    // Html.fromHtml; the tips sit inside two small tags, so they
                                    // render two sizes smaller.
                                    sendText.setText(Html.fromHtml("<font color=\"#7f0fc8\">" + processList.get(0).getDescrip() + "</font>" + "<font color=\"#7f0fc8\"><small><small>" + processList.get(0).getTips() + "</small></small></font>"));
                                    time1Text.setText(processList.get(0).getTimes());
                                } else if (2 == jsonArray.length()) {
                                    // Each branch sets next2's visibility itself, so a reload with
                                    // a different step count leaves it matching the rows shown.
                                    next2Button.setVisibility(View.GONE);
                                    stepLayout1.setVisibility(View.VISIBLE);
                                    yuan1View.setBackgroundResource(R.drawable.yuan_g);
                                    stepLayout2.setVisibility(View.VISIBLE);
                                    yuan2View.setBackgroundResource(R.drawable.yuan);
                                    stepLayout3.setVisibility(View.GONE);
                                    stepLayout4.setVisibility(View.GONE);
                                    sendText.setText(Html.fromHtml("<font color=\"#999999\">" + processList.get(0).getDescrip() + "</font>" + "<font color=\"#999999\"><small><small>" + processList.get(0).getTips() + "</small></small></font>"));
                                    time1Text.setText(processList.get(0).getTimes());
                                    info2Text.setText(Html.fromHtml("<font color=\"#7f0fc8\">" + processList.get(1).getDescrip() + "</font>" + "<font color=\"#7f0fc8\"><small><small>" + processList.get(1).getTips() + "</small></small></font>"));
                                    time2Text.setText(processList.get(1).getTimes());
                                } else if (3 == jsonArray.length()) {
                                    next2Button.setVisibility(View.GONE);
                                    stepLayout1.setVisibility(View.VISIBLE);
                                    yuan1View.setBackgroundResource(R.drawable.yuan_g);
                                    stepLayout2.setVisibility(View.VISIBLE);
                                    yuan2View.setBackgroundResource(R.drawable.yuan_g);
                                    stepLayout3.setVisibility(View.VISIBLE);
                                    yuan3View.setBackgroundResource(R.drawable.yuan);
                                    stepLayout4.setVisibility(View.GONE);
                                    sendText.setText(Html.fromHtml("<font color=\"#999999\">" + processList.get(0).getDescrip() + "</font>" + "<font color=\"#999999\"><small><small>" + processList.get(0).getTips() + "</small></small></font>"));
                                    time1Text.setText(processList.get(0).getTimes());
                                    info2Text.setText(Html.fromHtml("<font color=\"#999999\">" + processList.get(1).getDescrip() + "</font>" + "<font color=\"#999999\"><small><small>" + processList.get(1).getTips() + "</small></small></font>"));
                                    time2Text.setText(processList.get(1).getTimes());
                                    info3Text.setText(Html.fromHtml("<font color=\"#7f0fc8\">" + processList.get(2).getDescrip() + "</font>" + "<font color=\"#7f0fc8\"><small><small>" + processList.get(2).getTips() + "</small></small></font>"));
                                    time3Text.setText(processList.get(2).getTimes());
                                } else if (4 == jsonArray.length()) {
                                    // This four-entry branch is the last one. A list with zero or
                                    // more than four entries matches no branch, so only the status
                                    // text changes and the step rows keep their previous state.
                                    next2Button.setVisibility(View.GONE);
                                    stepLayout1.setVisibility(View.VISIBLE);
                                    yuan1View.setBackgroundResource(R.drawable.yuan_g);
                                    stepLayout2.setVisibility(View.VISIBLE);
                                    yuan2View.setBackgroundResource(R.drawable.yuan_g);
                                    stepLayout3.setVisibility(View.VISIBLE);
                                    yuan3View.setBackgroundResource(R.drawable.yuan_g);
                                    stepLayout4.setVisibility(View.VISIBLE);
                                    yuan4View.setBackgroundResource(R.drawable.yuan);
                                    sendText.setText(Html.fromHtml("<font color=\"#999999\">" + processList.get(0).getDescrip() + "</font>" + "<font color=\"#999999\"><small><small>" + processList.get(0).getTips() + "</small></small></font>"));
                                    time1Text.setText(processList.get(0).getTimes());
                                    info2Text.setText(Html.fromHtml("<font color=\"#999999\">" + processList.get(1).getDescrip() + "</font>" + "<font color=\"#999999\"><small><small>" + processList.get(1).getTips() + "</small></small></font>"));
                                    time2Text.setText(processList.get(1).getTimes());
                                    info3Text.setText(Html.fromHtml("<font color=\"#999999\">" + processList.get(2).getDescrip() + "</font>" + "<font color=\"#999999\"><small><small>" + processList.get(2).getTips() + "</small></small></font>"));
                                    time3Text.setText(processList.get(2).getTimes());
                                    info4Text.setText(Html.fromHtml("<font color=\"#7f0fc8\">" + processList.get(3).getDescrip() + "</font>" + "<font color=\"#7f0fc8\"><small><small>" + processList.get(3).getTips() + "</small></small></font>"));
                                    time4Text.setText(processList.get(3).getTimes());
                                }
                            }
                        });


                    }

                } catch (JSONException e) {
                    // A parse failure is only printed; the dialog is already closed, and the views
                    // keep whatever they showed before.
                    e.printStackTrace();

                }


            }

            @Override
            public void onFailure(Call call, IOException e) {
                // On network failure the dialog is dismissed, with no message and no retry.
                dismissLoadingDialog();
            }
        });

    }

}
