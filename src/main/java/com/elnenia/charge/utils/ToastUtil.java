/*
 * Shows a short Toast using the application context from Myapplication.
 */
package com.elnenia.charge.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.elnenia.charge.base.Myapplication;

/**
 * 短时 Toast，可在任意线程调用
 */
public class ToastUtil {

    public static void showToast(final String msg) {
        // Posting to the main looper lets callers on OkHttp or other worker threads use this. Even
        // on the main thread the toast appears only after the caller returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Myapplication.getAppContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
