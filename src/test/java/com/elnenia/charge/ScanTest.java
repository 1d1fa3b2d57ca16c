package com.elnenia.charge;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elnenia.charge.activity.SelectDurationActivity;
import com.elnenia.charge.scancode.CameraManager;
import com.elnenia.charge.server.ChargeServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The scan tab: camera preview frames decoded by zxing, the decoded port code asked of scan/scan. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest extends AppTestBase {

    /** The surface comes up, the camera previews, and the next frame holds a QR code of the text. */
    private static void showCode(MainActivity main, String text) throws Exception {
        SurfaceView preview = main.findViewById(R.id.preview_view);
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21: the luminance plane (white, the code's dark modules black), then the chroma plane (grey)
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        int left = (size.width - qr.getWidth()) / 2;
        int top = (size.height - qr.getHeight()) / 2;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void scanningAFreePortOpensSelectDuration() throws Exception {
        signIn("u1001", "unionid-alice");
        MainActivity main = launch(MainActivity.class, null);
        showCode(main, "10010001");
        ChargeServer.Request scan = waitForRequest("scan/scan");
        assertEquals("10010001", scan.get("str"));
        assertEquals("u1001", scan.get("userid_locked"));
        Intent next = nextStarted();
        assertEquals(SelectDurationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("10010001", next.getStringExtra("qrcode"));
    }

    /** Each answer other than a free port shows its dialog; scanning starts again when the user comes back. */
    @Test
    public void portsThatCannotChargeShowTheirDialogs() throws Exception {
        signIn("u1001", "unionid-alice");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        String[][] cases = {{"u1001", "10010002", "此端口被占用,请选择其他端口充电"}, {"u1001", "10010004", "设备正在升级维护中..."},
                {"u1001", "10010003", "端口损坏,请选择其他端口充电"}, {"u1001", "http://example.com/x", "非法二维码"},
                {"u9999", "10010001", "扫描失败,请重新扫描"}};
        for (String[] c : cases) {
            signIn(c[0], "unionid-alice");
            server.received.clear();
            showCode(controller.get(), c[1]);
            assertEquals(c[1], waitForRequest("scan/scan").get("str"));
            assertEquals(c[2], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            controller.pause().resume();
        }
        assertEquals(null, nextStarted());
    }
}
