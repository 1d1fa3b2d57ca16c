/*
 * Base for the app's pages: setContentView puts a Navbar above each page's layout, and the title,
 * toast, dialog, preference and navigation helpers build on that. The toast and loading-dialog
 * helpers may be called from network callbacks because they post their work to the UI thread;
 * showSuccessDialog does not. setContentView must run before any title setter, because navbar is
 * created there.
 */
package com.elnenia.charge.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnenia.charge.R;
import com.elnenia.charge.utils.StringHelper;
import com.elnenia.charge.widget.Navbar;

/**
 * 封装的Activity基类：每个页面的内容上方都有一个标题栏（Navbar），方法与 BaseFragment 同名
 */
public class BaseActivity2 extends FragmentActivity implements View.OnClickListener {

    /**
     * Set by setContentView and null until then.
     */
    private Navbar navbar;
    /**
     * Created on first use and reused by every later showLoadingDialog call.
     */
    private Dialog loadingDialog;

    /**
     * The layout goes under the Navbar, which takes its natural height; the content takes the rest.
     */
    @Override
    public void setContentView(int layoutResID) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // A new Navbar is made on each call, so a second setContentView replaces the whole view
        // tree, title included.
        navbar = new Navbar(this);
        root.addView(navbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Inflated against root so the layout's own attributes resolve, but not attached; the
        // params added next replace its height with weight 1.
        View content = LayoutInflater.from(this).inflate(layoutResID, root, false);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        super.setContentView(root);
    }

    /**
     * Empty, so subclasses can register this as a click listener and override only what they
     * handle.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * The Navbar's back control; pages that animate their closing define their own.
     */
    public void finishAc(View view) {
        finish();
    }

    public Navbar getNavbar() {
        return navbar;
    }

    public void setTitleText(int resId) {
        navbar.getNavbarCentreTv().setText(resId);
    }

    public void setTitleText(String title) {
        navbar.getNavbarCentreTv().setText(title);
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    protected String readVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    protected int readVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * 传递类名跳转其他Activity
     */
    public void openActivity(Class<?> clazz) {
        // Opens with no extras and the same slide animation as the two-argument form.
        openActivity(clazz, null);
    }

    /**
     * 传递类名跳转其他Activity并且携带相关参数
     */
    public void openActivity(Class<?> clazz, Bundle extras) {
        Intent intent = new Intent(this, clazz);
        if (extras != null)
            intent.putExtras(extras);
        startActivity(intent);
        // Applied after startActivity, so the new page slides in from the right.
        overridePendingTransition(R.anim.activity_from_right_in, R.anim.activity_to_left_out);
    }

    /**
     * A missing key reads as an empty string.
     */
    public String getPreferenceString(String itemName, String key) {
        return getSharedPreferences(itemName, Context.MODE_PRIVATE).getString(key, "");
    }

    public void savePreferenceString(String itemName, String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences(itemName, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit() writes synchronously and returns only after the value is stored, so a read
        // right after sees it.
        editor.commit();
    }

    public int getPreferenceInt(String itemName, String key) {
        // A missing key reads as 0.
        return getSharedPreferences(itemName, Context.MODE_PRIVATE).getInt(key, 0);
    }

    public void savePreferenceInt(String itemName, String key, int value) {
        SharedPreferences.Editor editor = getSharedPreferences(itemName, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * 显示时间较短的Toast；可在任意线程调用，空消息不显示
     */
    public void showShortToast(final String msg) {
        if (StringHelper.isEmpty(msg))
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity2.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The message in a dialog whose button closes this page.
     */
    public void showSuccessDialog(String message) {
        // Not cancelable, so the back key doesn't dismiss it and the button is the only way out.
        // It builds the dialog directly without switching threads, so call it on the UI thread.
        new AlertDialog.Builder(this).setTitle("提示").setMessage(message).setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).show();
    }

    /**
     * 加载对话框；可在任意线程调用，只有 dismissLoadingDialog 能关闭它
     */
    public void showLoadingDialog(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the UI thread when the posted work actually runs, so a page that
                // began closing in the meantime gets no dialog.
                if (isFinishing())
                    return;
                if (loadingDialog == null) {
                    loadingDialog = new Dialog(BaseActivity2.this, R.style.MyDialog);
                }
                // A new content view is inflated on each call, so the text and the spinner start
                // fresh even when the dialog is reused.
                View loginView = LayoutInflater.from(BaseActivity2.this).inflate(R.layout.login_dialog, null);
                ((TextView) loginView.findViewById(R.id.login_dialog_textview)).setText(msg);
                ImageView progressIcon = (ImageView) loginView.findViewById(R.id.login_dialog_progressbar);
                // An already showing dialog is dismissed before it is set up again and shown, so
                // repeated calls leave one dialog on screen.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                Window dialogWindow = loadingDialog.getWindow();
                dialogWindow.setGravity(Gravity.CENTER);
                Display d = getWindowManager().getDefaultDisplay();
                WindowManager.LayoutParams p = dialogWindow.getAttributes();
                p.alpha = 0.8f;
                // The width is 85 percent of the display: on a 1080-pixel-wide display the dialog
                // is 918 pixels wide. Alpha 0.8 makes the whole window slightly translucent.
                p.width = (int) (d.getWidth() * 0.85);
                dialogWindow.setAttributes(p);
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.setContentView(loginView);
                loadingDialog.setCancelable(false);
                Animation anim = AnimationUtils.loadAnimation(BaseActivity2.this, R.anim.rotating_loading);
                // A linear interpolator keeps the spin at a constant speed instead of easing in
                // and out.
                anim.setInterpolator(new LinearInterpolator());
                progressIcon.startAnimation(anim);
                loadingDialog.show();
            }
        });
    }

    /**
     * Safe from any thread, and when no dialog was ever shown.
     */
    public void dismissLoadingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }
}
