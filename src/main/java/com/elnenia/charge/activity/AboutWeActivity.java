/*
 * Shows a web page about the app inside a WebView and also holds an in-app update path. A confirm
 * dialog starts a background download of the release APK. The downloaded file's package name and
 * signing certificates are then compared with the installed app. A match is reported through a
 * main-thread Handler, which dismisses the progress dialog and starts installation. On Android 8.0
 * and later, installation first needs permission to install unknown apps, so installApk,
 * onRequestPermissionsResult and onActivityResult pass control between them using request codes
 * 10010 and 10012.
 */
package com.elnenia.charge.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.utils.ToastUtil;
import com.elnenia.charge.utils.ToolsUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class AboutWeActivity extends BaseActivity2 {
    private WebView webView;

    private TextView titleView;
    private Button confirmButton;
    private TextView versionView;
    private File apkFile;//下载的apk文件
    private String apkPath;//apk路径
    private static String apkFilePath;//apk保存路径
    /**
     * Created in startDownload and then touched by the download thread, its catch block and
     * downloadHandler; the Handler checks it for null before dismissing.
     */
    ProgressDialog progressDialog;
    public static int legacyRequestCode = 100;
    /**
     * Sent as Message.what by the download thread and matched in downloadHandler; messages with
     * any other what value are ignored.
     */
    public static final int downloadDoneMessage = 200;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_we);
        initWebView();
    }

    /**
     * 初始化webView
     */
    private void initWebView() {
        setTitleText(R.string.text_title_about);
        webView = (WebView) findViewById(R.id.wv_about_we);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Wide viewport plus overview mode lets the page's viewport meta tag size the layout, and
        // the page opens zoomed out to fit the screen width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        //设置是否可以缩放
        webSettings.setSupportZoom(true);
        //设置显示缩放控制器
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);
        // 优先使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        //允许访问文件
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 加載图片
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.setWebViewClient(new WebViewClient(){
            //返回false，链接在当前webview里加载，不跳到浏览器
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        webView.loadUrl("https://www.about-page.example");
    }

    /**
     * 关闭当前页
     */
    public void finishAc(View v) {
        // overridePendingTransition has to follow finish() directly so the left-slide animations
        // replace the default exit animation.
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    //版本升级
    private void showUpgradeDialog() {
        // Only the positive button starts the download; the negative button has no listener, so it
        // just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(AboutWeActivity.this);
        builder.setTitle("版本升级").setIcon(R.mipmap.logo).setMessage("发现新版本！请及时更新")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload();
                    }
                })
                .setNegativeButton("取消", null);
        builder.create().show();
    }

    private void startDownload() {
        // The return value is discarded here; downloadApk calls getDownloadDir again to decide
        // where the file goes.
        ToolsUtil.getDownloadDir();
        apkFilePath = getExternalFilesDir("upgrade_apk") + File.separator + getPackageName() + ".apk";
        progressDialog = new ProgressDialog(AboutWeActivity.this);
        // Horizontal style gives a determinate bar, whose max and progress downloadApk sets from
        // the response length and the running byte count.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("正在下载更新");
        progressDialog.show();
        // Network and file work run off the UI thread, and completion comes back to the UI through
        // downloadHandler.
        new Thread() {
            @Override
            public void run() {
                try {
                    apkFile = downloadApk("https://app-host.example/file/app-release.apk", progressDialog);
                    apkPath = apkFile.getPath();//下载后的路径
                    // A file whose package name or signing certificates differ from the installed
                    // app is deleted, and the flow stops without installing.
                    if (!isSignedLikeThisApp(apkFile)) {
                        apkFile.delete();
                        progressDialog.dismiss();
                        return;
                    }
                    downloadHandler.sendEmptyMessage(downloadDoneMessage);

                } catch (Exception e) {
                    // Any exception from connecting, reading, writing or checking ends here: the
                    // dialog is dismissed and a retry message is shown.
                    e.printStackTrace();
                    progressDialog.dismiss();
                    ToastUtil.showToast("下载更新失败,请重试");
                }

            }
        }.start();
    }

    /**
     * Returns true only when the archive parses, declares this app's package name and has a
     * signature set equal to the installed one. Comparing HashSets ignores order and duplicates:
     * installed {A} against archive {A} passes, while archive {A, B} or {B} fails.
     */
    private boolean isSignedLikeThisApp(File file) {
        PackageManager pm = getPackageManager();
        // getPackageArchiveInfo yields null when the file cannot be parsed as a package, and the
        // null check below rejects that case.
        PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                    && new HashSet<>(Arrays.asList(installed.signatures)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            // If this app's own package info cannot be found, the download counts as not matching.
            return false;
        }
    }

    /**
     * Built without an explicit Looper, so it binds to the thread that creates the activity;
     * handleMessage can then dismiss dialogs and start installation there.
     */
    private Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == downloadDoneMessage) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                installApk();
            }
        }
    };

    //在线升级  开启下载
    public File downloadApk(String path, ProgressDialog pd) throws Exception {
        //1,判断sd是否可用
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // When external storage is not mounted, no connection is made and null is returned
            // instead of a file.
            return null;
        }
        //2,根据path创建一个URL对象
        URL url = new URL(path);
        //3, 获取HttpURLConnection
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        //4,设置连接参数
        conn.setConnectTimeout(5000);  // 设置超时
        //获取到文件的大小
        pd.setMax(conn.getContentLength());
        //5,获取输入流
        InputStream inputStream = conn.getInputStream();
        System.currentTimeMillis();
        String apkName = "upgrade_apk";
        // Each download overwrites the same file, named upgrade_apk, in the directory that
        // ToolsUtil.getDownloadDir returns.
        File file = new File(ToolsUtil.getDownloadDir(), apkName);
        //创建输出流
        FileOutputStream fos = new FileOutputStream(file);
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        byte[] buffer = new byte[1024];
        int len;
        int total = 0;
        // Copies in chunks of up to 1024 bytes while total keeps the running count. After reads of
        // 1024, 1024 and 300 bytes, the bar shows 2348 against the content length set as its max.
        while ((len = bis.read(buffer)) != -1) {
            fos.write(buffer, 0, len);
            total += len;
            //更新当前下载量
            pd.setProgress(total);
        }
        //6,关闭流
        fos.close();
        bis.close();
        inputStream.close();
        return file;
    }

    //安装apk，8.0以上需要先获得安装未知来源应用的权限
    public void installApk() {
        // Before Android 8.0 no extra permission check is made, and installation starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getPackageManager().canRequestPackageInstalls()) {
                ToolsUtil.installApk(AboutWeActivity.this, ToolsUtil.getDownloadDir());
            } else {
                // Request code 10010 links the user's answer to onRequestPermissionsResult below.
                requestPermissions(new String[]{"android.permission.REQUEST_INSTALL_PACKAGES"},
                        10010);
            }
        } else {
            ToolsUtil.installApk(AboutWeActivity.this, ToolsUtil.getDownloadDir());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10010) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ToolsUtil.installApk(AboutWeActivity.this, ToolsUtil.getDownloadDir());
            } else {
                //跳转到设置页授权安装未知来源应用
                Uri packageUri = Uri.parse("package:" + getPackageName());
                // When the request is refused, the user is sent to the system screen for this
                // package's unknown-sources setting, and code 10012 brings the outcome back to
                // onActivityResult.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri), 10012);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10012) {
            if (resultCode == Activity.RESULT_OK) {
                // Goes back through installApk, which on Android 8.0 and later checks
                // canRequestPackageInstalls again rather than relying on the result code alone.
                installApk();
            } else {
                ToastUtil.showToast("请授权,否则无法完成更新");
            }
        }
    }
}
