package com.elnenia.charge.scancode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;

/**
 * 扫码页面（CaptureFragment）提供给 CaptureActivityHandler 的方法
 */
public interface DecodeHandlerInterface {

    /**
     * 解码成功，在主线程调用
     *
     * @param result 解码结果
     * @param barcode 解码时的图像（不生成时为 null）
     */
    void handleDecode(Result result, Bitmap barcode);

    /**
     * 取景框
     */
    ViewfinderView getViewfinderView();

    /**
     * 扫码页面的 CaptureActivityHandler
     */
    Handler getHandler();

    /**
     * 重画取景框
     */
    void drawViewfinder();

    /**
     * CaptureActivityHandler calls neither this nor launchUrl. It only uses handleDecode, always
     * with a null barcode, and drawViewfinder.
     */
    void onActivityResult(int resultCode, Intent data);

    void launchUrl(String url);
}
