/*
 * Shows a share screen for an activity's QR code and lets the user send it to a WeChat chat. On
 * creation it hides the shared navbar, wires the close and send buttons, registers with the WeChat
 * SDK, and posts the stored locked user id to a share endpoint. A reply with code "2" supplies a
 * QR image URL, a title and a JSON array of rule lines. The QR is downloaded into shareBitmap on
 * the callback thread and also shown through Picasso, and the texts are set on the UI thread.
 * Sending draws shareBitmap onto a bundled background image and sends the result as an image
 * message with a 100x100 PNG thumbnail.
 */
package com.elnenia.charge.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.utils.NetUtils;
import com.elnenia.charge.utils.ToastUtil;
import com.elnenia.charge.widget.Navbar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySharingActivity extends BaseActivity2 {
    private Navbar navbar;
    private TextView titleText;
    private TextView ruleText;
    private TextView sendText;
    private ImageView qrCodeImage;
    /**
     * Decoded QR image from the share reply; it stays null until fetchShareData succeeds, and
     * shareToWeChat does nothing while it is null.
     */
    private Bitmap shareBitmap;
    private ImageView closeImage;
    private IWXAPI wxApi;
    /**
     * Built up one rule line at a time, each followed by a newline; it is appended to and never
     * cleared.
     */
    private String ruleContent = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharing);
        initViews();
    }

    private void initViews() {
        titleText = findViewById(R.id.text);
        ruleText = findViewById(R.id.rule);
        sendText = findViewById(R.id.send);
        qrCodeImage  = findViewById(R.id.qcode);

        navbar = getNavbar();
        // The layout has its own close icon, so the shared navbar is hidden.
        navbar.setVisibility(View.GONE);
        closeImage = findViewById(R.id.iv3);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //微信
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",true);
        // Registration must happen before sendReq in shareToWeChat; the same app id is passed to
        // both SDK calls.
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flag 0 picks the chat-session scene; any other value would post to the timeline
                // instead.
                shareToWeChat(0);
            }
        });

        //获取分享数据
        fetchShareData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        // The key event still reaches the base class after finish() is called.
        return super.onKeyDown(keyCode, event);
    }

    //bitmap合并（二维码和背景图）
    private Bitmap overlayBitmap(Bitmap background, Bitmap qRcode) {
        // The output matches the background's size and config; the background is drawn first with
        // an identity matrix so the QR ends up on top.
        Bitmap bitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
        // Integer math scales each side by 17/15 and truncates, e.g. a 300 px side becomes 340.
        qRcode = Bitmap.createScaledBitmap(qRcode, qRcode.getWidth() * 17 / 15, qRcode.getHeight() * 17 / 15, true); // 缩放一下qRcode的大小
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int width = background.getWidth();
        int height = background.getHeight();
        int qWidth = qRcode.getWidth();
        int qHeight = qRcode.getHeight();
        int x = (width - qWidth) / 2; //这是中心位置
        // Example with a 750x1334 background and a 340 px QR: x = (750-340)/2 = 205, y =
        // (1334-340)*10/11 = 9940/11 = 903 after truncation.
        int y = (height - qHeight) * 10 / 11; // 放在下面1/11位置
        canvas.drawBitmap(background, new Matrix(), null);
        canvas.drawBitmap(qRcode, x, y, paint);
        return bitmap;
    }

    //微信分享时调用，把bitmap裁成正方形后转成PNG格式的byte[]
    public static byte[] bitmapToPngBytes(Bitmap bitmap, boolean needRecycle) {
        // The side is the shorter dimension, and matching source and destination rects keep only
        // the top-left square; a 100x100 thumbnail is kept whole.
        int side;
        if (bitmap.getHeight() > bitmap.getWidth()) {
            side = bitmap.getWidth();
        } else side = bitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(side, side, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(result);
        while (true) {
            canvas.drawBitmap(bitmap, new Rect(0, 0, side, side), new Rect(0, 0, side, side), null);
            // When needRecycle is true the source is freed right after drawing, so the caller must
            // not use it again.
            if (needRecycle) {
                bitmap.recycle();
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // RGB_565 drops alpha, and PNG is lossless, so Android ignores the quality value 10.
            result.compress(Bitmap.CompressFormat.PNG, 10, output);
            result.recycle();
            byte[] buffer = output.toByteArray();
            try {
                // Closing a ByteArrayOutputStream does not throw, so the first pass returns the
                // bytes.
                output.close();
                return buffer;
            } catch (Exception e) {
                e.printStackTrace();
                side = bitmap.getHeight();
            }
        }
    }

    //分享
    private void shareToWeChat(int flag) {
        // 二维码还未加载完成时不分享
        if (shareBitmap == null) {
            return;
        }
        // The background is decoded on every share and recycled once the thumbnail has been made
        // from the composite.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.buy_s); //这个是背景
        Bitmap newBmp = overlayBitmap(bmp, shareBitmap);// modify canvas 调用上面方法，做合并

        WXImageObject imgObj = new WXImageObject(newBmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // 设置缩略图
        Bitmap thumbBmp = Bitmap.createScaledBitmap(newBmp, 100, 100, true);
        bmp.recycle();//回收背景位图
        msg.thumbData = bitmapToPngBytes(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline; // flag==0为好友
        wxApi.sendReq(req);
    }

    public void loadQrCode(String imgUrl) {
        // Picasso fetches the URL again just for display; this is separate from the shareBitmap
        // download.
        Picasso.with(getApplicationContext())
                .load(imgUrl)
                .into(qrCodeImage);
    }

    private void fetchShareData() {
        showLoadingDialog("");
        Map<String, String> params = new ConcurrentSkipListMap<>();
        // The value is read from the "settings" preferences under the key userid_locked.
        params.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        NetUtils.getInstance().postDataAsync("https://api.example/index.php/index2/buycar/share_car_code", params, new NetUtils.MyNetCall() {
            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                // The dialog is dismissed before parsing, so it closes on both success and error
                // codes.
                dismissLoadingDialog();
                String data = response.body().string();
                Log.i("code27", data + "--------------------活动规则--------------------");
                try {
                    JSONObject object = new JSONObject(data);
                    String code = object.getString("code");
                    // Only code "2" counts as success; any other code shows the server's msg as a
                    // toast.
                    if ("2".equals(code)) {
                        final String url = object.getString("url");
                        final String top = object.getString("top");
                        // "content" holds a JSON array stored as a string, so it is parsed a
                        // second time.
                        JSONArray jsonArray = new JSONArray(object.getString("content"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String info = String.valueOf(jsonArray.get(i));
                            ruleContent += info + "\n";
                        }
                        // This blocking download runs on the network callback thread; an
                        // IOException leaves onSuccess before the texts are set.
                        InputStream in = new URL(url).openStream();
                        shareBitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        // View updates have to run on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadQrCode(url);
                                titleText.setText(top);
                                ruleText.setText(ruleContent);
                            }
                        });
                    } else {
                        ToastUtil.showToast(object.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // On failure only the dialog is dismissed; shareBitmap stays null, so sending does
                // nothing.
                dismissLoadingDialog();
            }
        });
    }
}
