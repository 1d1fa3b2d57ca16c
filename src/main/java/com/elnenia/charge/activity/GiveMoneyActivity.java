/*
 * Invite-friends screen that fetches the user's share QR code, shows it, and shares a poster built
 * from a background drawable plus that code to WeChat. fetchShareQrCode posts userid_locked and
 * sends the returned URL through messageHandler so Picasso loads it into the image view. Inside
 * the same callback it also downloads the image into qrBitmap. shareToWeChat composes the poster
 * and a thumbnail and sends them through the IWXAPI registered in onCreate; it returns early while
 * qrBitmap is null. A bottom payment popup with WeChat/Alipay choice is opened by JSInterface's
 * methods after each sets an amount.
 */
package com.elnenia.charge.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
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
import com.elnenia.charge.widget.Navbar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 赠送惊喜界面
 */

public class GiveMoneyActivity extends BaseActivity2 {
    private Navbar navbar;
    private TextView centreTitleText;
    private ImageView backImage;

    /**
     * Stored in msg.what on the URL message; handleMessage does not read what and treats every
     * message's obj as a URL string.
     */
    private static final int MSG_SHARE_URL = 1;
    private ImageView qrImageView;
    private ImageView shareButton;
    /**
     * Written inside the network callback and read on the share tap; it stays null until a
     * download decodes successfully.
     */
    private Bitmap qrBitmap;
    private IWXAPI wxApi;
    private String unionId;

    /**
     * Amount shown in the payment popup, set by a JSInterface method just before the popup is
     * built.
     */
    String moneyAmount = "";
    private IWXAPI wxPayApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_give_money);
        unionId = getPreferenceString("settings", "unionid");
        qrImageView = (ImageView) findViewById(R.id.imageView);
        shareButton = (ImageView) findViewById(R.id.imageView2);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareToWeChat(0);
            }
        });
        navbar = getNavbar();
        centreTitleText = navbar.getNavbarCentreTv();//中间标题
        centreTitleText.setText("邀请好友");
        // The API object is created and the app id registered before any sendReq call in
        // shareToWeChat.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        // Both animations start at once on the same button, each running a one-second scale pass
        // repeated 5000 times.
        startGrowAnimation();
        startShrinkAnimation();
        fetchShareQrCode();
    }

    public static final int MSG_QR_LOADED = 101;
    public static final int MSG_QR_FAILED = 102;

    /**
     * Created on the main thread, so showQrCode runs there; Picasso's into() must be called on the
     * main thread.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showQrCode((String) msg.obj);
        }
    };

    /**
     * Draws the QR code on top of the background. The output has the background's size and config,
     * and the QR is scaled to 17/10 with integer math. It is centred horizontally and placed at
     * 4/9 of the leftover height. Example: a 1000-tall background and a 200-tall QR give a
     * 340-tall QR at y = (1000-340)*4/9 = 293.
     */
    private Bitmap composePoster(Bitmap backPanel, Bitmap qrPanel) {
        Bitmap result = Bitmap.createBitmap(backPanel.getWidth(), backPanel.getHeight(), backPanel.getConfig());
        Bitmap qrBackPanel = Bitmap.createScaledBitmap(qrPanel, qrPanel.getWidth() * 17 / 10, qrPanel.getHeight() * 17 / 10, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        int titleBgWidth = backPanel.getWidth();
        int titleBgHeight = backPanel.getHeight();
        int w = qrBackPanel.getWidth();
        int h = qrBackPanel.getHeight();
        int x = (titleBgWidth - w) / 2;
        int y = (titleBgHeight - h) * 4 / 9;
        // The background goes first at the origin, unscaled via the identity Matrix, so the QR
        // drawn next lies over it.
        canvas.drawBitmap(backPanel, new Matrix(), null);
        canvas.drawBitmap(qrBackPanel, x, y, paint);
        return result;
    }

    /**
     * Crops the top-left square whose side is the smaller of width and height, then PNG-encodes
     * it. needRecycle frees the source once it has been drawn. For the 120x120 thumbnail passed by
     * shareToWeChat, the whole image is kept.
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap, boolean needRecycle) {
        int wid = 0, hei = 0;
        if (bitmap.getHeight() > bitmap.getWidth()) {
            wid = bitmap.getWidth();
            hei = bitmap.getWidth();
        } else {
            wid = bitmap.getHeight();
            hei = bitmap.getHeight();
        }
        // RGB_565 has no alpha channel, so transparent pixels come out opaque.
        Bitmap thumbBmp = Bitmap.createBitmap(wid, hei, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(thumbBmp);
        canvas.drawBitmap(bitmap, new Rect(0, 0, wid, hei),
                new Rect(0, 0, wid, hei), null);
        if (needRecycle) {
            bitmap.recycle();
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality value 10.
        thumbBmp.compress(Bitmap.CompressFormat.PNG, 10, output);
        thumbBmp.recycle();
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (bitmap.getHeight() > bitmap.getWidth()) {
                wid = bitmap.getWidth();
                hei = bitmap.getWidth();
            } else {
                wid = bitmap.getHeight();
                hei = bitmap.getHeight();
            }
        }
        return result;
    }

    private void shareToWeChat(int scene) {
        // 二维码尚未下载完成
        if (qrBitmap == null) {
            return;
        }
        // Decoded fresh on each share and recycled once composePoster has copied it into the new
        // poster bitmap.
        Bitmap backPanel = BitmapFactory.decodeResource(getResources(), R.mipmap.fxdt2);
        Bitmap completeShareBmp = composePoster(backPanel, qrBitmap);
        WXImageObject imageObj = new WXImageObject(completeShareBmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObj;
        // The 120x120 thumbnail is recycled inside bitmapToPngBytes because needRecycle is true.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(completeShareBmp, 120, 120, true);
        backPanel.recycle();
        msg.thumbData = bitmapToPngBytes(thumbBmp, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction string that tags this
        // request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Scene 0 shares to a chat session and any other value to the timeline; the share button
        // passes 0.
        req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }

    public void showQrCode(String url) {
        Picasso.with(getApplicationContext()).load(url).into(qrImageView);
    }

    private void startGrowAnimation() {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(shareButton, "scaleX", 0.9f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(shareButton, "scaleY", 0.9f, 1.0f);
        // With a 1000 ms duration and 5000 repeats, each pass lasts about 5001 seconds in total.
        scaleX.setRepeatCount(5000);
        scaleX.setDuration(1000);
        scaleY.setRepeatCount(5000);
        scaleY.setDuration(1000);
        AnimatorSet set = new AnimatorSet();
        set.play(scaleX).with(scaleY);
        set.start();
    }

    private void startShrinkAnimation() {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(shareButton, "scaleX", 1.0f, 0.9f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(shareButton, "scaleY", 1.0f, 0.9f);
        scaleX.setRepeatCount(5000);
        scaleX.setDuration(1000);
        scaleY.setRepeatCount(5000);
        scaleY.setDuration(1000);
        AnimatorSet set = new AnimatorSet();
        set.play(scaleX).with(scaleY);
        set.start();
    }

    public void finishAc(View v) {
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    private View payDialogView;
    private PopupWindow payPopup;

    /**
     * Builds a new popup on every call and stores it in payPopup; showPopupAtBottom must come
     * after this, since it uses that field.
     */
    private void showPayDialog() {
        payDialogView = LayoutInflater.from(this).inflate(
                R.layout.bottom_payway_dialog, null, false);
        payPopup = new PopupWindow(payDialogView, ViewGroup.LayoutParams.MATCH_PARENT, //popupwindow的宽度和高度
                ViewGroup.LayoutParams.MATCH_PARENT);
        // A background drawable is set along with setOutsideTouchable(true) so a touch outside the
        // window can dismiss the popup.
        payPopup.setBackgroundDrawable(new BitmapDrawable());
        payPopup.setOutsideTouchable(true);
        payPopup.setTouchable(true);
        payPopup.setAnimationStyle(R.style.MyPopWindowAnim);

        final RelativeLayout rlWechatPay = (RelativeLayout) payDialogView.findViewById(R.id.rl_wechat_pay);
        final RelativeLayout rlAliPay = (RelativeLayout) payDialogView.findViewById(R.id.rl_ali_pay);
        ImageView ivClosePay = (ImageView) payDialogView.findViewById(R.id.iv_close_pay);
        final ImageView ivPayWehat = (ImageView) payDialogView.findViewById(R.id.iv_pop_wechat);
        final ImageView ivPayAli = (ImageView) payDialogView.findViewById(R.id.iv_pop_ali);
        TextView tvConfirmePay = (TextView) payDialogView.findViewById(R.id.tv_confirme_pay);
        TextView tvMemberMoney = (TextView) payDialogView.findViewById(R.id.tv_member_money);
        // Shows the amount in parentheses after the ¥ sign, for example (¥100).
        tvMemberMoney.setText("(" + "\u00A5" + moneyAmount + ")");
        ivClosePay.setOnClickListener(new View.OnClickListener() {// 关闭当前支付view
            @Override
            public void onClick(View view) {
                payPopup.dismiss();
            }
        });
        rlWechatPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two pay rows select their own icon and clear the other, so exactly one
                // method shows as chosen after a tap.
                ivPayWehat.setSelected(true);
                ivPayAli.setSelected(false);
            }
        });
        rlAliPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivPayWehat.setSelected(false);
                ivPayAli.setSelected(true);
            }
        });
        tvConfirmePay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    private void showPopupAtBottom() {
        // 设置好参数之后再show
        payPopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    private void fetchShareQrCode() {
        Map<String, String> param = new ConcurrentSkipListMap<String, String>();
        param.put("userid_locked", getPreferenceString("settings", "userid_locked"));
        NetUtils.getInstance().postDataAsync("https://api.charge.example/index.php/index2/login/share_code", param, new NetUtils.MyNetCall() {

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                String json = response.body().string();
                Log.i("code27", json + "-------------获取分享二维码----------------");
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // A missing "url" key throws JSONException, so neither the image view nor
                    // qrBitmap is set.
                    String url = jsonObject.getString("url");
                    // The URL goes to the main thread before the download below, so Picasso can
                    // load the view while this thread fetches the bitmap itself.
                    Message message = new Message();
                    message.obj = url;
                    message.what = MSG_SHARE_URL;
                    messageHandler.sendMessage(message);
                    try {
                        // A blocking download inside the callback. decodeStream returns null for
                        // undecodable data, which leaves sharing disabled; stream and URL errors
                        // are only logged.
                        InputStream stream = new URL(url).openStream();
                        qrBitmap = BitmapFactory.decodeStream(stream);
                        stream.close();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private final class JSInterface {

        @JavascriptInterface
        public void test_first() {
            GiveMoneyActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The four methods differ only in the amount they set: 100, 200, 300 and 500.
                    moneyAmount = "100";
                    showPayDialog();
                    showPopupAtBottom();
                }
            });
        }

        @JavascriptInterface
        public void test_second() {
            GiveMoneyActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    moneyAmount = "200";
                    showPayDialog();
                    showPopupAtBottom();
                }
            });

        }

        @JavascriptInterface
        public void test_third() {
            GiveMoneyActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    moneyAmount = "300";
                    showPayDialog();
                    showPopupAtBottom();
                }
            });
        }

        @JavascriptInterface
        public void test_four() {
            GiveMoneyActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    moneyAmount = "500";
                    showPayDialog();
                    showPopupAtBottom();
                }
            });
        }
    }
}
