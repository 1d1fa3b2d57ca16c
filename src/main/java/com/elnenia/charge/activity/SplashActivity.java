/*
 * Splash screen that waits half a second and then opens either the login screen or the main
 * screen, finishing itself either way. onCreate reads the isFirst setting to choose, hides the
 * navbar, goes full screen, records the display size in Constants and schedules the delayed
 * MSG_NEXT_SCREEN. onDestroy cancels that pending message and removes the activity from
 * Myapplication's list, so a splash closed early never navigates.
 */
package com.elnenia.charge.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.elnenia.charge.MainActivity;
import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.base.Myapplication;
import com.elnenia.charge.utils.Constants;

/**
 * 欢迎页面
 *
 */
public class SplashActivity extends BaseActivity2 {

    private final int MSG_NEXT_SCREEN = 3001;
    private int screenState = 0;
    boolean showLogin = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // An isFirst value of 0 leads to the login screen; any other value leads to the main
        // screen.
        if(getPreferenceInt("settings","isFirst") == 0){
            showLogin = true;
        }else{
            showLogin = false;
        }
        Myapplication.getInstance().addActivity(this);
        getNavbar().setVisibility(View.GONE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        scheduleNavigation();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Constants.screenWidth = dm.widthPixels;
        Constants.screenHeight = dm.heightPixels;
    }

	/**
	 * The handler field is initialized when the activity is constructed, so it already exists here
	 * even though it is declared further down.
	 */
	private void scheduleNavigation() {
        handler.sendEmptyMessageDelayed(MSG_NEXT_SCREEN, 500);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler.removeMessages(MSG_NEXT_SCREEN);
		Myapplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if(msg.what == MSG_NEXT_SCREEN){
                if (showLogin) {
                    openActivity(LoginActivity.class);
                    finish();
                } else {
                    screenState = 1;
                    if (screenState != 0) {
                        openActivity(MainActivity.class);
                        finish();
                    } else {
                        openActivity(LoginActivity.class);
                        finish();
                    }
                }
			}
		};
	};
	
}
