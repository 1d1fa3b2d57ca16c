/*
 * Shows the bicycle purchase page in a WebView with JavaScript, zoom and caching enabled. It
 * exposes a bridge named "APP" whose toggle() opens BicyclePayActivity, which is how the page
 * leads into payment.
 */
package com.elnenia.charge.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;

/**
 * 显示购车详情网页
 *
 */
public class BicycleWebActivity extends BaseActivity2 {

	private WebView webView;
	private TextView titleView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bicycle_web);
		initWebView();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView = (WebView) findViewById(R.id.wv_bicycle_advertising);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("购车详情");
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);//支持缩放屏幕大小适应屏幕
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		//设置是否缓存
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setAllowFileAccess(true);//支持文件的访问
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadsImagesAutomatically(true);
		//编码set
		webSettings.setDefaultTextEncodingName("utf-8");
		
		webView.setWebViewClient(new WebViewClient(){
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

		});
		webView.loadUrl("https://t.service.example/index.php/Home/weixin/post_car.html?type=adr");
		
		// Page scripts reach JSInterface through the global name APP, for example APP.toggle().
		webView.addJavascriptInterface(new JSInterface(), "APP");
	}
	
	private final class JSInterface{
		@JavascriptInterface
		public void toggle() {
			// Bridge methods are called on a WebView background thread, so starting the activity
			// is posted to the UI thread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					openActivity(BicyclePayActivity.class);
				}
			});

		}
	};
	public void finishAc(View view){
		finish();
		overridePendingTransition(R.anim.finish_left_in,
        		R.anim.finish_left_out);
	}
}
