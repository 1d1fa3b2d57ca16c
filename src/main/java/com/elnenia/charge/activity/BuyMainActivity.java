/*
 * Displays a long promotional image in a scroll view with share, pay, close and back-to-top
 * controls. At start it asks the server for the user's bind status and stores the returned flag,
 * which later decides where the pay control leads. A touch listener tracks scrolling: after the
 * finger lifts, it polls the scroll position every few milliseconds until the position stops
 * changing. It saves the settled position and uses it to decide whether to reveal the back-to-top
 * button, which hides itself again once pressed.
 */
package com.elnenia.charge.activity;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.utils.NetUtils;
import com.elnenia.charge.widget.Navbar;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyMainActivity extends BaseActivity2 {
private SubsamplingScaleImageView longImageView;
    /**
     * Set from the bind-status callback; it stays null until that reply arrives, and also when the
     * reply's code is "2".
     */
    private String joinBuyCarFlag;
    private ImageView closeButton;
    private Navbar navbar;
    private RelativeLayout shareLayout;
    private RelativeLayout payLayout;
    private ScrollView scrollView;
    /**
     * Last settled scroll offset, recorded by handleStop.
     */
    private int savedScrollY = 0;
    private TextView topButton;
    private View scrollContent;
    private final String logTag = "sample_user";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_main);
initViews();
    }

    private void initViews() {
        navbar = getNavbar();
        navbar.setVisibility(View.GONE);
        shareLayout = (RelativeLayout) findViewById(R.id.share);
        payLayout = (RelativeLayout) findViewById(R.id.pay);
        scrollView = (ScrollView) findViewById(R.id.scroll);
        // The content is the scroll view's first child, and updateTopButton uses its measured
        // height to tell when the bottom is reached.
        if(scrollContent==null) {
            scrollContent = scrollView.getChildAt(0);
        }
    topButton = (TextView) findViewById(R.id.top);
    topButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Posted, so the jump to the top runs on a later pass of the UI message queue rather
            // than inside the click.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                }
            });
    topButton.setVisibility(View.GONE);
        }
    });
    scrollView.setOnTouchListener(new View.OnTouchListener() {
        private int lastScrollY = 0;
        // Message id that lets handleMessage ignore messages of any other kind.
        private int stopMessageWhat = -9983761;

        // Polls the scroll position until it stops changing
        Handler stopHandler = new Handler() {
            public void handleMessage(Message message) {
                super.handleMessage(message);
                View scrollView = (View) message.obj;
                if (message.what == stopMessageWhat) {

                    // A stop is detected when two samples 5 ms apart agree. After a fling from 0
                    // the checks might see 140, 260, 300, 300, and only the last one triggers
                    // handleStop. The first sample is compared with the stored value, which starts
                    // at 0.
                    if (lastScrollY == scrollView.getScrollY()) {
                        handleStop(scrollView);
                    } else {
                        stopHandler.sendMessageDelayed(stopHandler.obtainMessage(stopMessageWhat, scrollView), 5);
                        lastScrollY = scrollView.getScrollY();
                    }
                }
            }
        };
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Polling starts only when the finger lifts, since momentum can keep the view
                // moving after that.
                stopHandler.sendMessageDelayed(stopHandler.obtainMessage(stopMessageWhat, view), 5);
            }
            // Returning false leaves the touch to the ScrollView, so it still scrolls normally.
            return false;
        }
        private void handleStop(Object view) {
            Log.i(logTag, "handleStop");
            ScrollView scrollView = (ScrollView) view;
            savedScrollY = scrollView.getScrollY();
            updateTopButton();
        }
    });
    shareLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            openActivity(ActivitySharingActivity.class);
        }
    });
        payLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact flag "2" closes this screen and opens the progress screen. A null
                // flag or any other value opens the purchase-rules screen and keeps this one open.
                if ("2".equals(joinBuyCarFlag)) {
                    finish();
                    openActivity(AcivityProgressActivity.class);
                } else {
                    openActivity(BuyCarActivity.class);
                }
            }
        });
    longImageView = (SubsamplingScaleImageView) findViewById(R.id.iv2);
    longImageView.setImage(ImageSource.resource(R.mipmap.buy_main_long));
    longImageView.setScaleAndCenter(0, new PointF(0,0));
    closeButton = findViewById(R.id.iv3);
    closeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    });
    fetchBindStatus();
}
    private void updateTopButton() {
        // The bottom counts as reached when the content height fits within the scroll offset plus
        // the viewport height. With 2000 px of content and an 800 px viewport, offset 1200 shows
        // the button. At offset 0, and at offsets 1 to 30, the visibility stays as it was.
        if (scrollContent != null && (scrollContent.getMeasuredHeight() <= scrollView.getScrollY() + scrollView.getHeight())) {
            topButton.setVisibility(View.VISIBLE);
            Log.i(logTag, "bottom");
        } else if (scrollView.getScrollY() == 0) {
            Log.i(logTag, "top");
        } else if (scrollView.getScrollY() > 30) {
            topButton.setVisibility(View.VISIBLE);
            Log.i(logTag, "test");
        }
    }

    private void fetchBindStatus() {
        Map<String, String> params = new ConcurrentSkipListMap<>();
        // The request identifies the user by the userid_locked string stored in the settings
        // preferences.
        final String userId_locked = getPreferenceString("settings", "userid_locked");
        params.put("userid_locked", userId_locked);
        String url = "https://api.charging.example/index.php/index2/login/bindphonestatus/";
        NetUtils.getInstance().postDataAsync(url, params, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String jsonData = response.body().string();
                Log.i("code27", jsonData + "-------------------绑定电话查询接口----------------------");
                JSONObject json = null;
                try {
                    json = new JSONObject(jsonData);
                    String code = json.getString("code");
                    // A code of "2" leaves the flag untouched, so the pay control then opens the
                    // purchase-rules screen.
                    if (!code.equals("2")) {
                        joinBuyCarFlag = json.getString("join_buy_car");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Network failures are ignored, which leaves the flag null.
            @Override
            public void onFailure(Call call, IOException e) {
            }
        });
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity and still hands the event to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
