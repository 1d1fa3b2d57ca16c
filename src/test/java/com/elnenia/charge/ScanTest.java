/*
 * Drives the scan tab end to end. A helper pushes a made-up NV21 camera frame that holds a QR code
 * through the preview callback, and the tests check the scan/scan request the app sends and what
 * it opens or shows for each answer. A second path types a community code on RemoteActivity, which
 * asks scan/get_community for a port list; picking a row again ends in scan/scan. Tests clear
 * server.received before each step so that waitForRequest and server.last see only that step's
 * request. They read the camera through CameraManager's private field to check torch mode and
 * release.
 */
package com.elnenia.charge;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.content.DialogInterface;

import com.elnenia.charge.activity.RemoteActivity;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scan tab: camera preview frames decoded by zxing, the decoded port code asked of scan/scan. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest extends AppTestBase {

    /** The surface comes up, the camera previews, and the next frame holds a QR code of the text. */
    private static void showCode(MainActivity main, String text) throws Exception {
        // the scan tab is the one shown (other tests' tabs leave the camera manager not scanning)
        main.findViewById(R.id.ll_scan_charge).performClick();
        SurfaceView preview = main.findViewById(R.id.preview_view);
        SurfaceHolder holder = preview.getHolder();
        // The shadow's fake holder only records the app's callbacks. Calling surfaceCreated on
        // each one runs what a real surface creation would, so the camera read next is set up for
        // preview.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Read by reflection because the field is private. The preview size sets the frame's
        // dimensions below.
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is drawn at 300 by 300 pixels. The preview must be at least that large in each
        // direction, or the offsets below go negative and indexing leaves the luminance plane.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21: the luminance plane (white, the code's dark modules black), then the chroma plane (grey)
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        // Centres the code: a width of 640 and a code width of 300 give left = 170.
        int left = (size.width - qr.getWidth()) / 2;
        int top = (size.height - qr.getHeight()) / 2;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    // Row-major index into the luminance plane only. Chroma stays neutral, so the
                    // frame reads as plain greyscale.
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        // Hands the frame to the preview callback registered on the camera, as a real camera
        // would, which starts the decode.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void scanningAFreePortOpensSelectDuration() throws Exception {
        // Cleared first so that waitForRequest returns this scan, not one left by an earlier test.
        server.received.clear();
        signIn("u1001", "unionid-alice");
        MainActivity main = launch(MainActivity.class, null);
        showCode(main, "10010001");
        ChargeServer.Request scan = waitForRequest("scan/scan");
        assertEquals("10010001", scan.get("str"));
        // The request carries the signed-in user's id as well as the decoded text.
        assertEquals("u1001", scan.get("userid_locked"));
        Intent next = nextStarted();
        // A free port goes straight to SelectDurationActivity, with the scanned code as its qrcode
        // extra.
        assertEquals(SelectDurationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("10010001", next.getStringExtra("qrcode"));

        // the flashlight button turns the torch on, then off
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        // Each click toggles the mode on the same camera's parameters, so two clicks bring it back
        // to off.
        main.findViewById(R.id.iv_flash_swich).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        main.findViewById(R.id.iv_flash_swich).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    /** Each answer other than a free port shows its dialog; the camera is let go while the user is away, and scanning starts again on return. */
    @Test
    public void portsThatCannotChargeShowTheirDialogs() throws Exception {
        signIn("u1001", "unionid-alice");
        // Built with a controller rather than launch, so the test can pause and resume the same
        // activity between cases.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Each row holds the user to sign in as, the text in the QR code and the expected dialog
        // message. The last row scans the free port 10010001 as an unknown user, so the answer
        // depends on the user as well as the port.
        String[][] cases = {{"u1001", "10010002", "此端口被占用,请选择其他端口充电"}, {"u1001", "10010004", "设备正在升级维护中..."},
                {"u1001", "10010003", "端口损坏,请选择其他端口充电"}, {"u1001", "http://example.com/x", "非法二维码"},
                {"u9999", "10010001", "扫描失败,请重新扫描"}};
        for (String[] c : cases) {
            // Signed in again each round because the last case switches user.
            signIn(c[0], "unionid-alice");
            server.received.clear();
            showCode(controller.get(), c[1]);
            assertEquals(c[1], waitForRequest("scan/scan").get("str"));
            assertEquals(c[2], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Dismissed so the next case's dialog is not stacked over this one.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            // Read before pausing, because pause must release this camera. After resume, showCode
            // reads the field anew.
            Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
            controller.pause();
            assertTrue(shadowOf(camera).isReleased());
            // Resume lets scanning start again, which the next case's frame needs.
            controller.resume();
        }
        // None of these answers opens another screen.
        assertEquals(null, nextStarted());
    }

    /** The first view under root showing the text (NumberView's keys have no ids). */
    static View withText(View root, String text) {
        // Depth-first, parent before children, so the first match in layout order wins. Returns
        // null when nothing under root shows the text.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        // The instanceof test in the loop condition ends the search at once for views that are not
        // groups.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The scan tab's edit icon opens RemoteActivity; the user types the community code there. */
    private static RemoteActivity openRemote() {
        signIn("u1001", "unionid-alice");
        MainActivity main = launch(MainActivity.class, null);
        // The edit icon starts RemoteActivity, and that same intent is launched here so the
        // activity gets what the tab passed.
        main.findViewById(R.id.iv_edit_num).performClick();
        return launch(RemoteActivity.class, nextStarted());
    }

    /**
     * Clicks the keypad key for each digit of the code in turn, then waits for the
     * scan/get_community request the typing leads to.
     */
    private static void typeCommunity(RemoteActivity remote, String code) throws Exception {
        server.received.clear();
        ViewGroup numbers = remote.findViewById(R.id.numberView);
        for (char digit : code.toCharArray()) {
            // the first row shows the digits typed, the keypad is below it
            for (int row = 1; row < numbers.getChildCount(); row++) {
                // Every row below the first is searched, and every key that shows the digit is
                // clicked.
                View key = withText(numbers.getChildAt(row), String.valueOf(digit));
                if (key != null) {
                    key.performClick();
                }
            }
        }
        // The code sent must be exactly the digits typed, in order.
        assertEquals(code, waitForRequest("scan/get_community").get("code"));
    }

    /** Taps the row as a user does: scrolled into view first, then confirmed in the dialog. */
    private static void openRow(ListView list, int position) throws Exception {
        // Scrolls the row into view so that it has a child view to click.
        list.setSelection(position);
        // Lets the list lay out its rows after the scroll.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Child views are indexed from the first visible row: position 4 with first visible
        // position 2 is child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        // The row click asks for confirmation, and the positive button sends the scan.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        server.received.clear();
        waitForRequest("scan/scan");
    }

    @Test
    public void typingACommunityCodeOpensThePickedPort() throws Exception {
        RemoteActivity remote = openRemote();
        typeCommunity(remote, "1001");
        ListView list = remote.findViewById(R.id.list);
        // Community 1001 lists five ports, rows 0 to 4 for 10010001 to 10010005.
        assertEquals(5, list.getCount());
        openRow(list, 4);
        // The last row opens the port whose code ends in 5.
        assertEquals("10010005", server.last("scan/scan").get("str"));
        Intent next = nextStarted();
        assertEquals(SelectDurationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("10010005", next.getStringExtra("qrcode"));
    }

    @Test
    public void unknownCommunityAndBusyPortShowTheirMessages() throws Exception {
        RemoteActivity remote = openRemote();
        typeCommunity(remote, "9999");
        // An unknown community gives this toast.
        assertEquals("请输入正确的端口号！", latestToast());
        // Four deletions remove the four digits typed, so the next code is not appended to them.
        for (int i = 0; i < 4; i++) {
            withText(remote.findViewById(R.id.numberView), "删除").performClick();
        }
        typeCommunity(remote, "1001");
        // Row 1 is port 10010002, which scan/scan answers as busy. On this path the answer shows
        // as a toast, not a dialog.
        openRow((ListView) remote.findViewById(R.id.list), 1);
        assertEquals("10010002", server.last("scan/scan").get("str"));
        assertEquals("此端口被占用,请选择其他端口充电", latestToast());
        // The busy port opens nothing.
        assertEquals(null, nextStarted());
    }
}
