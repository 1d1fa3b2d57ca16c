/*
 * Application subclass that sets up process-wide services once at startup and tracks open
 * activities. A static initializer registers default header and footer factories for
 * SmartRefreshLayout before any instance exists; onCreate then initializes push, logging and the
 * OkGo HTTP client, and only afterwards publishes the instance and contexts through static fields.
 * addActivity and removeActivity maintain the list that exitApp walks to finish activities before
 * ending the process.
 */
package com.elnenia.charge.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cookie.CookieJarImpl;
import com.lzy.okgo.cookie.store.SPCookieStore;
import com.lzy.okgo.interceptor.HttpLoggingInterceptor;
import com.lzy.okgo.model.HttpHeaders;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.elnenia.charge.BuildConfig;
import com.elnenia.charge.R;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import okhttp3.OkHttpClient;

public class Myapplication extends Application {
    /**
     * Public static reference to the Application itself, set in onCreate and null until then.
     */
    public static Context appContext;
    /**
     * Holds getApplicationContext() for getAppContext; null until onCreate reaches its assignment.
     */
    private static Context baseContext;
    private static Myapplication instance;
    /**
     * The activities that have registered and are not yet destroyed; exitApp finishes them.
     */
    private List<Activity> activityList = new LinkedList<Activity>();



     static {
        // Runs once when the class loads, ahead of onCreate, so refresh layouts built later get a
        // ClassicsHeader with the theme colors.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
            @Override
            public RefreshHeader createRefreshHeader(Context context, RefreshLayout layout) {
                //全局设置（优先级最低）
                layout.setPrimaryColorsId(R.color.bgcolor_refresh,R.color.color_theme);//全局设置主题颜色
                return new ClassicsHeader(context);
            }
        });
        // The footer factory returns a ClassicsFooter with its drawable size set to 20.
        SmartRefreshLayout.setDefaultRefreshFooterCreator(new DefaultRefreshFooterCreator() {
            @Override
            public RefreshFooter createRefreshFooter(Context context, RefreshLayout layout) {
                //指定为经典Footer
                return new ClassicsFooter(context).setDrawableSize(20);
            }
        });
    }


    public static Myapplication getInstance() {
        return instance;
    }


    public static Context getAppContext() {
        return baseContext;
    }

    /**
     * 初始化重要组件
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Called before the static fields below are assigned, so any code reached from the init
        // methods that calls getInstance or getAppContext gets null.
        initComponents();
        appContext = this;
        baseContext = getApplicationContext();
        instance = this;

    }

    private void initComponents() {
        initJPush();
        initLogger();
        initOkGo();
    }

    /**
     * 初始化网络访问框架
     */
    private void initOkGo() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Logs OkGo traffic under the tag "OkGo"; the color level is the java.util.logging Level
        // its lines are written at.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("OkGo");
        // Logs full request and response bodies in a debug build only.
        loggingInterceptor.setPrintLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        loggingInterceptor.setColorLevel(Level.INFO);
        builder.addInterceptor(loggingInterceptor);

        // Cookies go through an SPCookieStore built on this Application, so they persist in
        // SharedPreferences across restarts.
        builder.cookieJar(new CookieJarImpl(new SPCookieStore(this)));

        // Header attached to every request OkGo sends, through addCommonHeaders below.
        HttpHeaders headers = new HttpHeaders();
        headers.put("commonHeaderKey1","commonHeaderValue1");

        // init(this) comes first, then the customized client replaces OkGo's default one, then the
        // common headers are attached.
        OkGo.getInstance()
                .init(this)
                .setOkHttpClient(builder.build())
                .addCommonHeaders(headers);
    }

    /**
     * 初始化日志工具类 Logger
     */
    private void initLogger() {
        // methodCount(0) prints no call-stack lines and showThreadInfo(false) hides the thread
        // name; every entry carries the tag "-->app log".
        PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(false)
                .methodCount(0)
                .methodOffset(7)
                .tag("-->app log")
                .build();
        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy));
    }

    /**
     * 初始化极光推送服务
     */
    private void initJPush(){
        // JPush runs with debug mode on in every build type, unlike the HTTP logging, which
        // follows BuildConfig.DEBUG.
        JPushInterface.init(this);
        JPushInterface.setDebugMode(true);
    }
    /**
     * Appends with no duplicate check; removeActivity drops only the first matching entry.
     */
    public void addActivity(Activity activity){
        activityList.add(activity);
    }
    public void removeActivity(Activity activity){
        activityList.remove(activity);
    }
    /**
     * Finishes every registered activity, then System.exit(0) ends the whole process.
     */
    public void exitApp() {
        for (Activity activity : activityList) {
            activity.finish();
        }
        System.exit(0);
    }
}
