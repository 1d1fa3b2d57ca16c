/*
 * Runs the main screen: three bottom tabs swap a discounts page, a scanning page and a personal
 * page inside one container. On creation it adds the tab fragments or finds them again, registers
 * a push alias made from a hashed stored id, asks the server whether an upgrade exists, and
 * requests runtime permissions. The views are wired only once every listed permission is granted.
 * After that, a server check either sends the user to phone binding or may show a car dialog. An
 * accepted upgrade downloads on a worker thread, must pass a signature check, and is then handed
 * to a main-thread handler for installation.
 */
package com.elnenia.charge;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.elnenia.charge.activity.BindPhoneActivity;
import com.elnenia.charge.activity.BuyMainActivity;
import com.elnenia.charge.activity.EditActivity;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.base.Myapplication;
import com.elnenia.charge.fragment.DiscountsFragment;
import com.elnenia.charge.fragment.PersonFragment;
import com.elnenia.charge.fragment.CaptureFragment;
import com.elnenia.charge.jpush.TagAliasOperatorHelper;
import com.elnenia.charge.scancode.CameraManager;
import com.elnenia.charge.ui.CarShowDialog;
import com.elnenia.charge.utils.MD5Utils;
import com.elnenia.charge.utils.NetUtils;
import com.elnenia.charge.utils.OsUtil;
import com.elnenia.charge.utils.ToastUtil;
import com.elnenia.charge.utils.ToolsUtil;
import com.elnenia.charge.widget.Navbar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the three tabs and the navbar's right icon. The fragment
 * fields stay null until a tab is first opened or until they are found by tag after recreation.
 */
public class MainActivity extends BaseActivity2 implements View.OnClickListener {

    private Navbar navbar;
    private TextView titleView;
    private ImageView rightIconView;
    private String versionName;
    private int versionCode;
    private String unionId;
    private String unionIdMd5;
    /**
     * Set from checkVersion's server reply and read by startUpgrade when the user accepts the
     * upgrade dialog.
     */
    private String downloadUrl;
    private RelativeLayout discountsTab;
    private RelativeLayout scanTab;
    private RelativeLayout meTab;
    /**
     * A fresh transaction is begun on every tab click, because a FragmentTransaction can be
     * committed only once.
     */
    private FragmentTransaction transaction;
    private FragmentManager fragmentManager;
    /**
     * Tab fragments are created lazily and kept for the activity's life. They are shown and hidden
     * rather than replaced, so each keeps its state while another tab is visible.
     */
    private Fragment discountsFragment;
    private Fragment scanFragment;
    private Fragment personFragment;
    private File downloadedFile;
    private String downloadedPath;
    private static String apkFilePath;

    /**
     * Request code shared by onCreate's permission request and the matching branch of
     * onRequestPermissionsResult. The other codes handled there and in onActivityResult are 10010
     * for the install permission and 10012 for the unknown-sources settings screen.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;
    private FrameLayout fragmentContainer;

    // 下载完成
    public static final int MSG_DOWNLOAD_DONE = 200;
    /**
     * Built while the activity is constructed on the main thread, so the no-argument Handler binds
     * to the main looper. The download thread sends MSG_DOWNLOAD_DONE here, so dismissing the
     * dialog and starting installation happen on the UI thread.
     */
    private Handler downloadHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_DOWNLOAD_DONE) {
                if (downloadDialog != null) {
                    downloadDialog.dismiss();
                }
                installApk();
            }
        }
    };
    /**
     * Shared by startUpgrade, its worker thread and downloadHandler, and replaced on each upgrade
     * attempt; the null checks guard uses made before any upgrade has started.
     */
    ProgressDialog downloadDialog;
    private TextView titleText;
    /**
     * Created in initViews; checkBindPhoneStatus later shows it from the UI thread.
     */
    private CarShowDialog carShowDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        fragmentManager = getSupportFragmentManager();

        // 首次启动时添加扫码页；被系统回收后重建时，按 tag 找回已添加的 Fragment
        if (savedInstanceState == null) {
            if (scanFragment == null) {
                scanFragment = new CaptureFragment();

            }
            //沉浸式状态栏设置
            ImmersionBar.with(this)
                    .reset()
                    .navigationBarColor(R.color.bgcolor_virtual_white)
                    .init();
            // Tagged "scan" so the restore branch below and the tab switcher find this same
            // instance. After recreation the fragment manager restores added fragments itself,
            // which is why a restored start looks them up instead of adding them again.
            fragmentManager.beginTransaction().add(R.id.fragment_main, scanFragment, "scan").commit();

        } else {
            // Any of these can be null when its tab was never opened before the activity was
            // destroyed; onClick then creates it on demand.
            discountsFragment = fragmentManager.findFragmentByTag("discounts");
            scanFragment = fragmentManager.findFragmentByTag("scan");
            personFragment = fragmentManager.findFragmentByTag("person");
        }

        // These fields must be filled before setPushAlias and checkVersion run, because both read
        // them.
        versionName = readVersionName();
        versionCode = readVersionCode();
        unionId = getPreferenceString("settings", "unionid");
        unionIdMd5 = MD5Utils.md5(unionId);
        setPushAlias();
        checkVersion();
        /**
         * 解决android6.0危险权限
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Collects only the listed permissions that are still missing, so when everything is
            // already granted no system dialog appears. requestPermissions answers asynchronously,
            // so the check below sees the state from before the user responds. initViews runs here
            // only if all five are already granted; otherwise it waits for
            // onRequestPermissionsResult.
            List<String> perList = new ArrayList<>();
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                perList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            }
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                perList.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                perList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                perList.add(Manifest.permission.CAMERA);
            }
            if (checkSelfPermission(Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) {
                perList.add(Manifest.permission.VIBRATE);
            }
            if (perList.size() > 0) {
                String permissions[] = new String[perList.size()];
                perList.toArray(permissions);
                requestPermissions(permissions, PERMISSION_REQUEST_CODE);
            }

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                initViews();
            }
        } else {
            // Below Android 6.0 permissions are granted at install time, so the views are set up
            // directly.
            initViews();
        }

    }

    /**
     * 设置别名
     */
    private void setPushAlias() {

        // Builds a set-alias request whose alias is the MD5 of the stored union id. The static
        // sequence is pre-incremented so each request carries a new number, for example 4 becomes
        // 5 and 5 is passed to handleAction.
        TagAliasOperatorHelper.TagAliasBean tagAliasBean = new TagAliasOperatorHelper.TagAliasBean();
        tagAliasBean.action = TagAliasOperatorHelper.ACTION_SET;
        int sequence = ++TagAliasOperatorHelper.sequence;
        tagAliasBean.alias = unionIdMd5;
        tagAliasBean.isAliasAction = true;
        TagAliasOperatorHelper.getInstance().handleAction(this.getApplicationContext(), sequence, tagAliasBean);
    }

    /**
     * 验证版本升级
     */
    private void checkVersion() {

        // ConcurrentSkipListMap keeps its keys sorted, so the form fields iterate as versioncode
        // and then versionname. The empty failure handler means a network error silently skips the
        // upgrade check.
        Map<String, String> maps = new ConcurrentSkipListMap<>();
        maps.put("versioncode", "" + versionCode);
        maps.put("versionname", versionName);

        NetUtils.getInstance().postDataAsync("https://api.charging.example/index.php/index2/login/checkversion", maps, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String jsonData = response.body().string();
                Log.i("code27", jsonData + "--------------------------------");
                JSONObject jsonObject = null;
                // downloadUrl is taken from every parsed reply before the code is tested, and the
                // dialog opens only when code is "2". If either key is missing, getString throws
                // JSONException, which is only logged. For example, a reply with code "2" but no
                // url shows nothing.
                try {
                    jsonObject = new JSONObject(jsonData);
                    String code = jsonObject.getString("code");
                    downloadUrl = jsonObject.getString("url");
                    if (code.equals("2")) {
                        // The dialog touches views, so it is posted to the UI thread.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showUpgradeDialog();
                            }
                        });

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Success is read from grantResults[0] alone, which is the first permission in the
            // order it was requested.
            case PERMISSION_REQUEST_CODE:
                //判断是否拿到权限
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initViews();
                } else {
                    ToastUtil.showToast("请同意相关授权");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On refusal, re-requests only permissions that are still missing and for
                        // which shouldShowRequestPermissionRationale returns true. Permissions
                        // refused with "don't ask again" are left out, so perList may be empty and
                        // then no dialog follows. Any new request comes back through this same
                        // case.
                        List<String> perList = new ArrayList<>();
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            perList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        }
                        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                                && shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                            perList.add(Manifest.permission.READ_PHONE_STATE);
                        }
                        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            perList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                        }
                        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                                && shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            perList.add(Manifest.permission.CAMERA);
                        }
                        if (checkSelfPermission(Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED
                                && shouldShowRequestPermissionRationale(Manifest.permission.VIBRATE)) {
                            perList.add(Manifest.permission.VIBRATE);
                        }
                        if (perList.size() > 0) {
                            String deniedPermissions[] = new String[perList.size()];
                            perList.toArray(deniedPermissions);
                            requestPermissions(deniedPermissions, PERMISSION_REQUEST_CODE);
                        }

                        // Catches the case where everything is granted even though the check above
                        // failed, for example an interrupted request that returned an empty
                        // grantResults.
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                                && checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                            initViews();
                        }
                    }


                }
                break;
            // Result of the REQUEST_INSTALL_PACKAGES request made by installApk. When it is
            // granted, installation starts from ToolsUtil.getDownloadDir(). When it is refused,
            // the unknown-sources settings page opens for this package, and its result returns to
            // onActivityResult under 10012.
            case 10010:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ToolsUtil.installApk(this, ToolsUtil.getDownloadDir());
                } else {
                    Uri packageUri = Uri.parse("package:" + getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                    startActivityForResult(intent, 10012);
                }

        }
    }


    /**
     * 界面初始化
     */
    private void initViews() {

        // 初始化 NavBar
        navbar = getNavbar();

        // Hides the navbar's left slot. The right icon is routed to onClick, which opens
        // EditActivity, and only the personal tab makes it visible.
        navbar.getNavbarLeftRl().setVisibility(View.GONE);
        titleView = navbar.getNavbarCentreTv();
        rightIconView = navbar.getNavbarRightIv();
        rightIconView.setOnClickListener(this);
        discountsTab = (RelativeLayout) findViewById(R.id.ll_main_discounts);
        scanTab = (RelativeLayout) findViewById(R.id.ll_scan_charge);
        meTab = (RelativeLayout) findViewById(R.id.ll_main_me);
        fragmentContainer = (FrameLayout) findViewById(R.id.fragment_main);

        discountsTab.setOnClickListener(this);
        scanTab.setOnClickListener(this);
        meTab.setOnClickListener(this);

        //设置状态栏
        ImmersionBar.with(this)
                .reset()
                .fitsSystemWindows(true)
                .keyboardEnable(false)
                .statusBarDarkFont(true, 0.2f)
                .navigationBarColor(R.color.bgcolor_virtual_white)
                .statusBarColor(R.color.color_theme)
                .init();

        // The starting state matches the scan fragment added in onCreate: scan tab selected, scan
        // title, right icon hidden.
        scanTab.setSelected(true);
        titleView.setText("扫码充电");
        rightIconView.setVisibility(View.GONE);
        // The dialog is built here but shown only later by checkBindPhoneStatus. Its car image
        // opens BuyMainActivity and closes the dialog; the other image only closes it.
        carShowDialog = new CarShowDialog(this);
        ImageView carImageView = carShowDialog.findViewById(R.id.car_iv);
        ImageView statusImageView = carShowDialog.findViewById(R.id.car_iv_off);
        carImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.openActivity(BuyMainActivity.class);
                carShowDialog.dismiss();
            }
        });
        statusImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (carShowDialog != null) {
                    carShowDialog.dismiss();
                }
            }
        });

        // Called last so carShowDialog already exists when the server reply wants to show it.
        checkBindPhoneStatus();
    }

    /**
     * 检测绑定电话的状态
     */
    private void checkBindPhoneStatus() {
        // Sends the locally stored locked user id. Network failures are ignored, so in that case
        // neither the bind screen nor the dialog appears.
        Map<String, String> params = new ConcurrentSkipListMap<>();
        params.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        NetUtils.getInstance().postDataAsync("https://api.charging.example/index.php/index2/login/bindphonestatus/", params, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String json = response.body().string();
                Log.i("code27", json + "-------------------绑定电话查询接口----------------------");
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String code = jsonObject.getString("code");
                    if (code.equals("2")) {
                        //未绑定跳转到绑定界面
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.this.openActivity(BindPhoneActivity.class);
                            }
                        });
                    } else {
                        // Any code other than "2" counts as bound. Only when display_cartap is "1"
                        // is the returned userid saved over the stored one and the dialog shown;
                        // "0" or any other value does nothing. A missing key throws JSONException,
                        // which is caught below, so nothing is shown.
                        String status = jsonObject.getString("display_cartap");
                        //已绑定：0 不显示帮扶车，1 显示帮扶车
                        if ("1".equals(status)) {
                            //存储用户信息
                            String userId = jsonObject.getString("userid");
                            savePreferenceString("settings", "userid_locked", userId);
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (carShowDialog != null) {
                                        carShowDialog.showDialog();
                                    }

                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void onClick(View v) {

        // Each tab branch follows the same order: begin a transaction, set the title and right
        // icon, create the target fragment if needed, show it or add it under its tag, hide the
        // other two only if they are added, commit, reapply the ImmersionBar style, update tab
        // selection, and set CameraManager scanning. The tag strings must match those looked up in
        // onCreate.
        switch (v.getId()) {
            case R.id.ll_main_discounts:
                transaction = fragmentManager.beginTransaction();
                titleView.setText("优惠");
                rightIconView.setVisibility(View.GONE);
                setStatusBarTransparent(true);
                applyStatusBarStyle(false, getResources().getColor(R.color.top_bar_color));
                if (discountsFragment == null) {
                    discountsFragment = new DiscountsFragment();
                }

                if (discountsFragment.isAdded()) {
                    transaction.show(discountsFragment);
                    // setUserVisibleHint(true) is sent only when an already-added fragment is
                    // shown again; a freshly added fragment gets no hint from here.
                    discountsFragment.setUserVisibleHint(true);
                } else {
                    transaction.add(R.id.fragment_main, discountsFragment, "discounts");
                }
                if (scanFragment != null && scanFragment.isAdded()) {

                    transaction.hide(scanFragment);
                }
                if (personFragment != null && personFragment.isAdded()) {
                    transaction.hide(personFragment);
                }
                // commitAllowingStateLoss lets the switch proceed even after the activity's state
                // has been saved. The cost is that this change can be lost if the activity is then
                // recreated.
                transaction.commitAllowingStateLoss();

                //设置状态栏
                ImmersionBar.with(this)
                        .reset()
                        .fitsSystemWindows(true)
                        .keyboardEnable(false)
                        .statusBarDarkFont(true, 0.2f)
                        .navigationBarColor(R.color.bgcolor_virtual_white)
                        .statusBarColor(R.color.color_theme)
                        .init();

                discountsTab.setSelected(true);
                scanTab.setSelected(false);
                meTab.setSelected(false);


                // Scanning is switched on only by the scan branch; the discounts and personal
                // branches both switch it off.
                CameraManager.get().setScanning(false);
                break;
            case R.id.ll_scan_charge:
                transaction = fragmentManager.beginTransaction();
                titleView.setText("扫码充电");
                rightIconView.setVisibility(View.GONE);
                setStatusBarTransparent(true);
                applyStatusBarStyle(false, getResources().getColor(R.color.top_bar_color));
                if (scanFragment == null) {
                    scanFragment = new CaptureFragment();
                }

                if (scanFragment.isAdded()) {
                    transaction.show(scanFragment);
                } else {
                    transaction.add(R.id.fragment_main, scanFragment, "scan");
                }
                if (discountsFragment != null && discountsFragment.isAdded()) {
                    transaction.hide(discountsFragment);
                }
                if (personFragment != null && personFragment.isAdded()) {
                    transaction.hide(personFragment);
                }
                transaction.commitAllowingStateLoss();

                //设置状态栏
                ImmersionBar.with(this)
                        .reset()
                        .fitsSystemWindows(true)
                        .keyboardEnable(false)
                        .statusBarDarkFont(true, 0.2f)
                        .navigationBarColor(R.color.bgcolor_virtual_white)
                        .statusBarColor(R.color.color_theme)
                        .init();
                discountsTab.setSelected(false);
                scanTab.setSelected(true);
                meTab.setSelected(false);

                CameraManager.get().setScanning(true);
                break;
            case R.id.ll_main_me:
                transaction = fragmentManager.beginTransaction();
                titleView.setText("我");
                rightIconView.setVisibility(View.VISIBLE);
                // The personal tab passes a non-transparent bar and white to applyStatusBarStyle,
                // whereas the other two tabs pass a transparent bar and top_bar_color.
                setStatusBarTransparent(false);
                applyStatusBarStyle(false, Color.WHITE);
                if (personFragment == null) {
                    personFragment = new PersonFragment();
                }

                if (personFragment.isAdded()) {
                    transaction.show(personFragment);
                    personFragment.setUserVisibleHint(true);
                } else {
                    transaction.add(R.id.fragment_main, personFragment, "person");
                }
                if (discountsFragment != null && discountsFragment.isAdded()) {
                    transaction.hide(discountsFragment);
                }
                if (scanFragment != null && scanFragment.isAdded()) {
                    transaction.hide(scanFragment);
                }
                transaction.commitAllowingStateLoss();

                //设置状态栏
                ImmersionBar.with(this)
                        .reset()
                        .fitsSystemWindows(true)
                        .keyboardEnable(false)
                        .statusBarDarkFont(true, 0.2f)
                        .navigationBarColor(R.color.bgcolor_virtual_white)
                        .statusBarColor(R.color.color_theme)
                        .init();

                discountsTab.setSelected(false);
                scanTab.setSelected(false);
                meTab.setSelected(true);
                CameraManager.get().setScanning(false);
                break;
            // The right icon is visible only on the personal tab, so this branch is reached from
            // there.
            case R.id.iv_navbar_right:
                openActivity(EditActivity.class);
                break;
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ImmersionBar state held for this activity, matching the with(this) calls
        // made while it was alive.
        ImmersionBar.with(this).destroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 提示版本升级对话框
     */
    private void showUpgradeDialog() {
        // The negative button has a null listener, so cancelling only closes the dialog; the check
        // runs again the next time onCreate runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("版本升级").setIcon(R.mipmap.logo).setMessage("发现新版本！请及时更新")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startUpgrade();
                    }
                }).setNegativeButton("取消", null);
        builder.create().show();
    }

    /**
     * 开始下载
     */
    private void startUpgrade() {

        String sdPath = ToolsUtil.getDownloadDir();
        final String url = downloadUrl;
        apkFilePath = getExternalFilesDir("upgrade_apk") + File.separator + getPackageName() + ".apk";
        downloadDialog = new ProgressDialog(this);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setCanceledOnTouchOutside(false);
        downloadDialog.setMessage("正在下载更新");
        downloadDialog.show();
        // The download and the signature check run off the UI thread. Success is reported through
        // downloadHandler; a failed check deletes the file and closes the progress dialog without
        // installing.
        new Thread() {
            public void run() {
                try {
                    downloadedFile = downloadApk(url, downloadDialog);
                    downloadedPath = downloadedFile.getPath();

                    // Installation starts only for an archive with the same package name and
                    // signing certificates as the running app; any other file is deleted.
                    if (isSignedAsThisApp(downloadedFile)) {
                        downloadHandler.sendEmptyMessage(MSG_DOWNLOAD_DONE);
                    } else {
                        downloadedFile.delete();
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (downloadDialog != null) {
                                    downloadDialog.dismiss();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    downloadDialog.dismiss();
                    ToastUtil.showToast("下载更新失败,请重试");
                }
            }
        }.start();
    }

    /*
    *
    * 下载APK并监控进度
    */
    public File downloadApk(String url, ProgressDialog pd) throws Exception {
        // 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // Returns null when external storage is not mounted. Otherwise it streams the body to
            // a file named upgrade_apk inside ToolsUtil.getDownloadDir(), replacing any earlier
            // download.
            URL apkUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) apkUrl.openConnection();
            // The connect timeout is 5 × 1000 = 5000 ms.
            conn.setConnectTimeout(5 * 1000);
            // The dialog's maximum is the Content-Length header; getContentLength returns -1 when
            // the server omits it.
            pd.setMax(conn.getContentLength());
            InputStream is = conn.getInputStream();
            long time = System.currentTimeMillis();
            File apkFile = new File(ToolsUtil.getDownloadDir(), "upgrade_apk");
            FileOutputStream fos = new FileOutputStream(apkFile);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int len;
            int size = 0;
            // Reads in chunks of up to 1024 bytes and sets progress to the running total. For
            // example, a 3000-byte body gives progress values of 1024, 2048 and then 3000.
            while ((len = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                size += len;
                pd.setProgress(size);
            }
            fos.close();
            bis.close();
            is.close();
            return apkFile;
        } else {
            return null;
        }

    }

    /**
     * Reads the archive's package name and signatures with getPackageArchiveInfo. Returns false
     * for a null file, an unparsable archive, a different package name, or no signatures.
     * Otherwise Arrays.equals compares them with the installed signatures, which requires the same
     * count, the same order and equal certificates at each position; one matching certificate
     * passes and one different certificate fails.
     */
    private boolean isSignedAsThisApp(File apk) {
        if (apk == null) {
            return false;
        }
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /*
    * 安装文件
    */
    public void installApk() {
        // From Android 8.0 the user must approve installs from this app. If that approval is
        // missing, a request goes out under 10010 and onRequestPermissionsResult continues the
        // flow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getPackageManager().canRequestPackageInstalls()) {
                ToolsUtil.installApk(this, ToolsUtil.getDownloadDir());
            } else {
                requestPermissions(new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 10010);
            }
        } else {
            ToolsUtil.installApk(this, ToolsUtil.getDownloadDir());
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Returning from the unknown-sources settings screen opened under 10012. RESULT_OK
            // retries installApk; any other result only shows a toast asking the user to grant
            // authorization.
            case 10012:
                if (resultCode == RESULT_OK) {
                    installApk();
                } else {
                    ToastUtil.showToast("请授权,否则无法完成更新");
                }
                break;
        }
    }


    /**
     * 设置沉浸式状态的兼容操作
     *
     * @param dark  是否使用深色状态栏字体
     * @param color 当前页面的颜色
     */
    protected void applyStatusBarStyle(boolean dark, int color) {
        // Systems below 6.0 that are neither of the ones matched by OsUtil.isMIUI or
        // OsUtil.isFlyme cannot darken status-bar text, as the else branch notes. So a white bar
        // is swapped for #CCCCCC to keep light icons readable, and the dark flag is ignored on
        // this path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !OsUtil.isMIUI() && !OsUtil.isFlyme()) {
            if (color == Color.WHITE) {
                color = Color.parseColor("#CCCCCC");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setStatusBarColor(color);
            } else {
                setStatusBarTransparent(false);
            }
        } else {
            // 6.0 及以上或 MIUI/Flyme，可以设置状态栏字体颜色
            setStatusBarDarkMode(dark);
            setStatusBarColor(color);
        }
    }

    protected void setStatusBarColor(int color) {
    }

    protected void setStatusBarDarkMode(boolean dark) {
        // Reflection is used because the MIUI flag class and setExtraFlags are outside the public
        // SDK. The flag value is read from the class, and any reflection failure is only logged,
        // leaving the bar unchanged.
        if (OsUtil.isMIUI()) {
            try {
                Window window = getWindow();
                Class<?> clazz = getWindow().getClass();
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                int darkModeFlag = field.getInt(layoutParams);
                Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (dark) {
                    setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);//状态栏透明且黑色字体
                } else {
                    setExtraFlags.invoke(window, 0, darkModeFlag);//清除黑色字体
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (OsUtil.isFlyme()) {
            // Reads the flag bit and the window's current meizuFlags, then sets or clears only
            // that bit and writes the params back with setAttributes. For example, with a bit of 4
            // and flags of 1, dark gives 5 and light gives 1 again.
            try {
                Window window = getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // From Android 6.0 the light-status-bar flag gives dark icons. Clearing it with
            // SYSTEM_UI_FLAG_VISIBLE also drops every other visibility flag set earlier. Below 6.0
            // this branch does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (dark) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                } else {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }


            }
        }
    }

    protected void setStatusBarTransparent(boolean transparentBar) {
    }


    /**
     * True for 3000 ms after the first Back press; a second press within that window exits through
     * Myapplication.
     */
    private boolean exitPending;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeat events from a held key are ignored, so only separate presses count. For example,
        // a press at 0 s shows the toast and sets the flag, and another press at 1 s exits. If the
        // second press comes at 4 s, the timer has already cleared the flag at 3 s, so the toast
        // shows again. Both paths return true, so default Back handling never finishes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (exitPending) {
                exitPending = false;
                Myapplication.getInstance().exitApp();
                return true;
            }
            ToastUtil.showToast("再按一次退出程序");
            exitPending = true;

            // Each first press starts a new Timer whose task clears the flag after 3000 ms.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 3000);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


}
