/*
 * Stand-in for ImmersionBar 2.x (com.gyf.barlibrary), which no registry here serves: the status and
 * navigation bar colours, the dark status-bar font and fitsSystemWindows, applied to the Activity's
 * Window by init().
 */
package com.gyf.barlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public class ImmersionBar {

    /** 每个 Activity 一个 ImmersionBar，destroy() 时移除 */
    private static final Map<Activity, ImmersionBar> immersionBars = new HashMap<>();

    private final Activity mActivity;
    private final Window mWindow;

    private int statusBarColor;
    private int navigationBarColor;
    private float statusBarAlpha;
    private boolean statusBarDarkFont;
    private boolean fits;
    private boolean keyboardEnable;

    private ImmersionBar(Activity activity) {
        mActivity = activity;
        mWindow = activity.getWindow();
        reset();
    }

    public static ImmersionBar with(Activity activity) {
        ImmersionBar bar = immersionBars.get(activity);
        if (bar == null) {
            bar = new ImmersionBar(activity);
            immersionBars.put(activity, bar);
        }
        return bar;
    }

    /** 状态栏颜色（颜色资源 id） */
    public ImmersionBar statusBarColor(int statusBarColor) {
        this.statusBarColor = mActivity.getResources().getColor(statusBarColor);
        return this;
    }

    /** 导航栏颜色（颜色资源 id） */
    public ImmersionBar navigationBarColor(int navigationBarColor) {
        this.navigationBarColor = mActivity.getResources().getColor(navigationBarColor);
        return this;
    }

    /**
     * 状态栏深色字体；系统不支持深色字体时（6.0 以下）改用 statusAlpha 把状态栏调暗。
     */
    public ImmersionBar statusBarDarkFont(boolean isDarkFont, float statusAlpha) {
        statusBarDarkFont = isDarkFont;
        statusBarAlpha = isDarkFont && Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? statusAlpha : 0f;
        return this;
    }

    /** 内容从状态栏下方开始，不被状态栏盖住 */
    public ImmersionBar fitsSystemWindows(boolean fits) {
        this.fits = fits;
        return this;
    }

    /** 软键盘弹出时缩小内容区域，使底部输入框不被盖住 */
    public ImmersionBar keyboardEnable(boolean enable) {
        keyboardEnable = enable;
        return this;
    }

    /** 所有参数回到默认值：透明状态栏、黑色导航栏 */
    public ImmersionBar reset() {
        statusBarColor = Color.TRANSPARENT;
        navigationBarColor = Color.BLACK;
        statusBarAlpha = 0f;
        statusBarDarkFont = false;
        fits = false;
        keyboardEnable = false;
        return this;
    }

    public void init() {
        // Only the Lollipop-and-later path is here: setStatusBarColor is called on any version,
        // whereas ImmersionBar 2.x on KitKat makes the status bar translucent and adds its own
        // coloured view instead.
        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        mWindow.setStatusBarColor(darken(statusBarColor, statusBarAlpha));
        mWindow.setNavigationBarColor(navigationBarColor);
        int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (!fits) {
            uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        if (statusBarDarkFont && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            uiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        mWindow.getDecorView().setSystemUiVisibility(uiFlags);
        if (keyboardEnable) {
            mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    public void destroy() {
        immersionBars.remove(mActivity);
    }

    /** 按 alpha 把颜色向黑色混合 */
    private static int darken(int color, float alpha) {
        float keep = 1f - alpha;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
