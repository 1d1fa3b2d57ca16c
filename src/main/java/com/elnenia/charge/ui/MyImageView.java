/*
 * ImageView that fetches an image over HTTP with a plain GET and shows it when the download
 * completes. Network work happens on a new thread per call, and the decoded bitmap is handed to
 * the main thread through a Handler on the main looper.
 */
package com.elnenia.charge.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 从网络地址加载图片的 ImageView：后台线程下载，主线程显示
 */
public class MyImageView extends ImageView {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Calls in quick succession each start their own thread, so the image shown is whichever
     * download finishes last.
     */
    public void setImageURL(final String path) {
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(10000);
                    // Only a 200 response is decoded. Any other status leaves the current image
                    // unchanged, but the connection is still disconnected below.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = connection.getInputStream();
                        final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        // The bitmap is set through the main-looper handler because views may only
                        // be changed on the main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setImageBitmap(bitmap);
                            }
                        });
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    Log.e("MyImageView", "load " + path + " failed", e);
                }
            }
        }.start();
    }
}
