/*
 * Full-screen web view that shows the bundled asset page map.html, with JavaScript enabled and
 * caching turned off. The navbar is hidden, and links clicked inside the page load into the same
 * web view. The back key closes the activity instead of stepping back through page history.
 */
package com.elnenia.charge.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.widget.Navbar;

/*
  地图页面
 */
public class MapActivity extends BaseActivity2 {

    private Navbar navbar;

    private WebView mapView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        mapView = (WebView)findViewById(R.id.map);
        navbar = getNavbar();
        navbar.setVisibility(View.GONE);
        mapView.loadUrl("file:///android_asset/map.html");
        WebSettings webSettings = mapView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mapView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads the clicked URL into this same web view, then returns the default decision
                // from the base client.
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

    };
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always finishes the activity, so web history is never navigated; the key event
            // still goes to super afterwards.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
