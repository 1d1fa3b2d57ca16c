/*
 * Supplies fragments with shared helpers: reading the app's version, checking connectivity,
 * showing toasts, error and loading dialogs, opening activities with a slide transition, and
 * reading and writing typed values in named private SharedPreferences files. Most helpers call
 * getActivity() at the moment they run, so they need the fragment to be attached; the String and
 * Long savers instead use the context captured in onCreate. The loading dialog is one Dialog kept
 * in loadingDialog: showLoadingDialog creates or reuses it, assigns progressIcon and then has
 * startRotateAnimation spin that icon, and dismissLoadingDialog hides it. Each preference getter
 * returns a fixed default (false, empty string or 0) when the key is absent.
 */
package com.elnenia.charge.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.TextView;
import android.widget.Toast;

import com.elnenia.charge.R;
import com.elnenia.charge.utils.StringHelper;

/**
 * 封装的Fragment基类，很多方法都可在此实现
 */

public class BaseFragment extends Fragment {
    /**
     * Created on the first showLoadingDialog call and kept afterwards, so later calls reconfigure
     * and reshow the same Dialog object.
     */
    private Dialog loadingDialog;
    /**
     * Host activity stored in onCreate; savePreferenceString and savePreferenceLong read it, and
     * it is null before onCreate runs.
     */
    private Context context;
    /**
     * Reassigned on every showLoadingDialog call to the image view of the newly inflated layout;
     * startRotateAnimation animates whatever it holds at that moment.
     */
    ImageView progressIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once here; if getActivity() returns null at this point, the two context-based
        // savers return without saving.
        context = getActivity();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Looks up this app's own package with flags 0, which loads only the basic PackageInfo, and
     * that already carries versionCode.
     */
    protected int getVersionCode() {
        // 获取packagemanager的实例
        int versioncode = 0;
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versioncode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 取不到时返回0
        }
        return versioncode;
    }

    /**
     * Same lookup as getVersionCode but returns versionName as given by PackageInfo, so the result
     * can be null when the package declares no version name.
     */
    protected String getVersionName() {
        // 获取packagemanager的实例
        String versionname = "";
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionname = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // 取不到时返回空字符串
        }
        return versionname;
    }

    /**
     * Static, so it takes the fragment whose activity supplies the ConnectivityManager; it returns
     * true only when an active network exists and reports isConnected. Any exception, such as one
     * from a detached fragment whose getActivity() is null, yields false instead of propagating.
     */
    public static boolean isNetworkConnected(Fragment fragment) {
        boolean connected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) fragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    connected = true;
                }
            }
        } catch (Exception e) {
            connected = false;
        }
        return connected;
    }

    /**
     * Loads R.anim.rotating_loading and swaps in a LinearInterpolator so the spin runs at constant
     * speed; it must run after showLoadingDialog has assigned progressIcon.
     */
    private void startRotateAnimation() {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotating_loading);
        LinearInterpolator lin = new LinearInterpolator();
        anim.setInterpolator(lin);
        progressIcon.startAnimation(anim);
    }

    /**
     * Does nothing when no loading dialog has been created yet or it is already hidden; the Dialog
     * object itself is kept for reuse.
     */
    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 显示自定义时间长短的Toast
     *
     * @param pMsg 要显示的文字
     */
    public void showToast(final String pMsg, final int pDuration) {
        // Returns without a toast when StringHelper.isEmpty reports the message empty.
        if (StringHelper.isEmpty(pMsg))
            return;
        // getActivity() is null once the fragment is detached, and the toast is then dropped
        // instead of raising an exception.
        if (getActivity() != null)
            Toast.makeText(getActivity(), pMsg, pDuration).show();

    }

    /**
     * 显示时间较短的Toast
     *
     * @param msg 要显示的文字
     */
    public void showShortToast(final String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    /**
     * 传递类名跳转其他Activity
     *
     * @param clazz Activity
     */
    protected void openActivity(Class<?> clazz) {
        startActivityWithExtras(clazz, null);
    }

    /**
     * 传递类名跳转其他Activity并且携带相关参数
     *
     * @param clazz  Activity
     * @param extras 携带的参数
     */
    protected void startActivityWithExtras(Class<?> clazz, Bundle extras) {
        // Builds an explicit intent for clazz from the host activity; extras are copied in only
        // when non-null, which is how openActivity sends none.
        Intent intent = new Intent(getActivity(), clazz);
        if (extras != null)
            intent.putExtras(extras);
        startActivity(intent);
        // Applied right after startActivity so the new screen slides in from the right and the
        // current one leaves to the left; this line and the Intent above both need getActivity()
        // to be non-null.
        getActivity().overridePendingTransition(R.anim.activity_from_right_in, R.anim.activity_to_left_out);
    }

    /**
     * 传递Action跳转其他Activity
     *
     * @param action Activity
     */
    protected void startActivityByAction(String action) {
        startActivityByActionWithExtras(action, null);
    }

    /**
     * 传递Action跳转其他Activity并且携带相关参数
     *
     * @param action Activity
     * @param extras 携带的参数
     */
    protected void startActivityByActionWithExtras(String action, Bundle extras) {
        // Implicit intent resolved by the action string alone; if no activity handles the action,
        // startActivity throws ActivityNotFoundException, which this method does not catch.
        Intent intent = new Intent(action);
        if (extras != null)
            intent.putExtras(extras);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_from_right_in, R.anim.activity_to_left_out);
    }

    /**
     * 保存Boolean型数据到SharedPreferences
     *
     * @param itemName SharedPreferences文件名
     * @param key      键值对的key
     * @param value    值
     */
    protected void savePreferenceBoolean(String itemName, String key, boolean value) {
        // Opens the named file in MODE_PRIVATE and writes with commit(), which is synchronous, so
        // the value is stored when the method returns.
        SharedPreferences preferences = getActivity().getSharedPreferences(itemName, Activity.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * 获取SharedPreferences中的Boolean型数据
     *
     * @param itemName     SharedPreferences文件名
     * @param key          键值对的key
     * @return 值
     */
    protected boolean getPreferenceBoolean(String itemName, String key) {
        SharedPreferences preferences = getActivity().getSharedPreferences(itemName, Activity.MODE_PRIVATE);
        // An absent key reads as false, so a stored false and a missing key look the same to
        // callers.
        return preferences.getBoolean(key, false);
    }

    /**
     * 保存String型数据到SharedPreferences
     *
     * @param itemName SharedPreferences文件名
     * @param key      键值对的key
     * @param value    值
     */
    protected void savePreferenceString(String itemName, String key, String value) {
        // Uses the context captured in onCreate, so it still saves after detach, when getActivity()
        // is null.
        if (context == null)
            return;
        SharedPreferences preferences = context.getSharedPreferences(itemName, Activity.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * 获取SharedPreferences中的String型数据
     *
     * @param itemName     SharedPreferences文件名
     * @param key          键值对的key
     * @return 值
     */
    protected String getPreferenceString(String itemName, String key) {
        SharedPreferences preferences = getActivity().getSharedPreferences(itemName, Activity.MODE_PRIVATE);
        // A missing key yields the empty string.
        return preferences.getString(key, "");
    }

    /**
     * 保存Long型数据到SharedPreferences
     *
     * @param itemName SharedPreferences文件名
     * @param key      键值对的key
     * @param value    值
     */
    protected void savePreferenceLong(String itemName, String key, long value) {
        // Like savePreferenceString, uses the context from onCreate and returns silently when it
        // is null.
        if (context == null)
            return;
        SharedPreferences preferences = context.getSharedPreferences(itemName, Activity.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * 获取SharedPreferences中的Long型数据
     *
     * @param itemName     SharedPreferences文件名
     * @param key          键值对的key
     * @return 值
     */
    protected long getPreferenceLong(String itemName, String key) {
        SharedPreferences preferences = getActivity().getSharedPreferences(itemName, Activity.MODE_PRIVATE);
        // An absent key reads as 0L.
        return preferences.getLong(key, 0L);
    }

    /**
     * 保存Int型数据到SharedPreferences
     *
     * @param itemName SharedPreferences文件名
     * @param key      键值对的key
     * @param value    值
     */
    protected void savePreferenceInt(String itemName, String key, int value) {
        // Uses getActivity(), unlike the String and Long savers, so it needs the fragment to be
        // attached.
        SharedPreferences preferences = getActivity().getSharedPreferences(itemName, Activity.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * 获取SharedPreferences中的Int型数据
     *
     * @param itemName     SharedPreferences文件名
     * @param key          键值对的key
     * @return 值
     */
    protected int getPreferenceInt(String itemName, String key) {
        SharedPreferences preferences = getActivity().getSharedPreferences(itemName, Activity.MODE_PRIVATE);
        // An absent key reads as 0, the same as a stored 0.
        return preferences.getInt(key, 0);
    }

    /**
     * Falls back to a fixed English message when StringHelper.isEmpty reports detail empty.
     */
    protected void showErrorDialog(String detail) {
        String message = null;
        if (StringHelper.isEmpty(detail)) {
            message = "The activity meet some error, must finish now.";
        } else {
            message = detail;
        }

        // Both buttons only dismiss the dialog; the activity is finished only through the cancel
        // listener, which fires when the dialog is cancelled, for example by the back key, and not
        // when a button dismisses it.
        new AlertDialog.Builder(getActivity()).setTitle("提示").setIcon(
                android.R.drawable.ic_dialog_info).setMessage(message).setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getActivity().finish();
                    }
                }).show();
    }

    /**
     * Reuses the single Dialog styled with R.style.MyDialog but inflates a fresh login_dialog
     * layout on every call, puts msg in its text view and points progressIcon at the new image
     * view.
     */
    public void showLoadingDialog(String msg) {
        if (loadingDialog == null) {
            loadingDialog = new Dialog(getActivity(), R.style.MyDialog);// 创建自定义样式Dialog
        }
        View loginView = LayoutInflater.from(getActivity()).inflate(R.layout.login_dialog, null);
        TextView dialogtitle = (TextView) loginView.findViewById(R.id.login_dialog_textview);
        dialogtitle.setText(msg);
        progressIcon = (ImageView) loginView.findViewById(R.id.login_dialog_progressbar);


        // A dialog already on screen is hidden first, so the new content, size and alpha are
        // applied before it is shown again.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            progressIcon.clearAnimation();
        }
        Window dialogWindow = loadingDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        Display d = getActivity().getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        // 获取对话框当前的参数值
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值

        p.alpha = 0.8f; // 透明度
        // Worked example: on a display 1080 pixels wide, (int) (1080 * 0.85) gives a dialog width
        // of 918 pixels.
        p.width = (int) (d.getWidth() * 0.85);    // 宽度为屏幕宽度的0.85

        dialogWindow.setAttributes(p);
        // Neither a touch outside nor the back key closes it, so dismissLoadingDialog is the only
        // way to hide it.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(loginView);
        loadingDialog.setCancelable(false);
        // Runs after progressIcon was reassigned above, so the icon in the newly set content is
        // the one that spins.
        startRotateAnimation();
        loadingDialog.show();
    }
}
