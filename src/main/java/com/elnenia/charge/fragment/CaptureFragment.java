/*
 * Runs the QR scanning screen: it opens the camera onto a SurfaceView, hands preview decoding to a
 * CaptureActivityHandler, and receives each decoded text in handleDecode. That text, or a number
 * typed into the manual dialog, is posted with the stored userid_locked to the scan endpoint. The
 * reply's scan_status then either opens SelectDurationActivity or becomes one of the MSG_ codes.
 * Those codes go through messageHandler, so the error dialogs are shown on the Handler's thread
 * rather than inside the network callback. Camera setup waits for the surface: surfaceCreated or
 * onResume calls initCamera, and onPause stops decoding and closes the camera driver so the next
 * onResume reopens it.
 */
package com.elnenia.charge.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.elnenia.charge.R;
import com.elnenia.charge.activity.RemoteActivity;
import com.elnenia.charge.activity.SelectDurationActivity;
import com.elnenia.charge.base.BaseFragment;
import com.elnenia.charge.config.HttpConstant;
import com.elnenia.charge.scancode.CameraManager;
import com.elnenia.charge.scancode.CaptureActivityHandler;
import com.elnenia.charge.scancode.DecodeHandlerInterface;
import com.elnenia.charge.scancode.InactivityTimer;
import com.elnenia.charge.scancode.ViewfinderView;
import com.elnenia.charge.utils.NetUtils;
import com.elnenia.charge.utils.StringHelper;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫码页面：打开相机预览并解码二维码
 */
public class CaptureFragment extends BaseFragment implements SurfaceHolder.Callback, View.OnClickListener, DecodeHandlerInterface {
    /**
     * Action of the broadcast sent by sendScanResult, which carries the text under the "result"
     * extra.
     */
    public static final String SCAN_RESULT_ACTION = "com.zxing.fragment.ACTION_SCAN_RESULT";
    /**
     * Codes posted to messageHandler; queryScanStatus maps scan_status "2", "3", "4" and "5" to
     * 101, 104, 105 and 106.
     */
    public static final int MSG_PORT_BUSY = 101;//端口被占用
    public static final int MSG_DEVICE_UPGRADING = 104;//设备正在维护
    public static final int MSG_PORT_DAMAGED = 105;//端口损坏
    public static final int MSG_INVALID_CODE = 106;//非法二维码
    /**
     * Posted when the request fails, when the reply's result is not "success", or when the reply
     * cannot be parsed as JSON.
     */
    public static final int MSG_SCAN_FAILED = 103;//扫码失败
    /**
     * Vibration length in milliseconds for each decode.
     */
    private static final long VIBRATE_MILLIS = 200L;
    /**
     * Beep volume used for both the left and right channels in MediaPlayer.setVolume, on its 0 to
     * 1 scale.
     */
    private static final float BEEP_VOLUME = 0.10f;
    /**
     * Static, so every instance shares the value. Only surfaceCreated sets it true; onCreateView
     * and surfaceDestroyed clear it. onResume reads it to decide whether the camera can open now
     * or must wait for the surface callback.
     */
    private static boolean surfaceReady;
    /**
     * Drives preview decoding and is null while none runs. getHandler exposes it, and onPause and
     * setCameraActive quit it before dropping the reference.
     */
    private CaptureActivityHandler captureHandler;
    private ViewfinderView viewfinderView;
    /**
     * False when the ringer is not in normal mode, which stops the beep player from being both
     * created and started.
     */
    private boolean playBeep;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    private boolean vibrate;
    private String characterSet;
    private String lastQrText;
    private Vector<BarcodeFormat> decodeFormats;
    private Button backButton;
    private View rootView;
    private ImageView flashSwitch;
    private ImageView editNumView;
    private SurfaceHolder surfaceHolder;
    private SurfaceView previewView;
    public boolean decodeEnabled;
    Camera camera;
    Camera.Parameters cameraParameters;


    /**
     * Turns each MSG_ code into an error dialog; any other code is ignored.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PORT_BUSY:
                    showErrorDialog("此端口被占用,请选择其他端口充电");
                    break;
                case MSG_PORT_DAMAGED:
                    showErrorDialog("端口损坏,请选择其他端口充电");
                    break;
                case MSG_INVALID_CODE:
                    showErrorDialog("非法二维码");
                    break;
                case MSG_DEVICE_UPGRADING:
                    showErrorDialog("设备正在升级维护中...");
                    break;
                case MSG_SCAN_FAILED:
                    showErrorDialog("扫描失败,请重新扫描");
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        // Inflated with a null parent, so the root element's layout params are not resolved
        // against the container.
        rootView = inflater.inflate(R.layout.camera_fragment, null);
        // Initialises the shared CameraManager that every later CameraManager.get() call in this
        // fragment uses.
        CameraManager.init(getActivity());

        viewfinderView = (ViewfinderView) rootView.findViewById(R.id.viewfinder_view);
        flashSwitch = (ImageView) rootView.findViewById(R.id.iv_flash_swich);
        flashSwitch.setOnClickListener(this);
        editNumView = (ImageView) rootView.findViewById(R.id.iv_edit_num);
        editNumView.setOnClickListener(this);

        // Reset so that onResume waits for surfaceCreated instead of opening the camera before a
        // surface exists.
        surfaceReady = false;
        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        //surfaceView控制预览的显示类，返回与当前视图相关的SurfaceHolder，控制其内部surface的大小和调整格式，监视改变surface，并且移除已经存在的surface
        previewView = (SurfaceView) rootView.findViewById(R.id.preview_view);
        surfaceHolder = previewView.getHolder();
        // If the surface already exists, the camera opens at once; otherwise surfaceCreated opens
        // it once the surface is ready.
        if (surfaceReady) {
            initCamera(surfaceHolder);
        } else {
            // 直接接收相机原始数据的surface需设置此缓存类型
            surfaceHolder.addCallback(CaptureFragment.this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // Both values are reset to null before initCamera may build a new CaptureActivityHandler
        // from them.
        decodeFormats = null;//解码的参考格式，可以不设置
        characterSet = null;

        playBeep = true;
        // A silent or vibrate ringer mode disables the beep for this resume, but vibration stays
        // on in every mode.
        AudioManager audioService = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        vibrate = true;
        // Resets the icon to the off state on each resume; after that, updateFlashIcon reads the
        // real state from CameraManager.
        flashSwitch.setImageResource(R.mipmap.flashlight_close);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 摧毁解码线程
        if (captureHandler != null) {
            // The handler is quit before the preview and driver are shut, and is nulled so that
            // initCamera builds a fresh one next time.
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        CameraManager.get().stopPreview();
        // 释放相机，onResume 时重新打开
        CameraManager.get().closeDriver();
        // This is the only place previewEnabled is assigned. After the first pause, every later
        // initCamera passes false to openDriver.
        previewEnabled = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    /**
     * 扫码结果的处理类
     *
     * @param result The contents of the barcode.
     * @param barcode 解码时的图像
     */
    @Override
    public void handleDecode(Result result, Bitmap barcode) {
        //播放声音
        playBeepAndVibrate();
        // An empty text only shows a toast; any other text, whatever its content, is sent to the
        // server to be checked.
        String result_text = result.getText();

        if (result_text.equals("")) {
            Toast.makeText(getActivity(), "Scan failed!", Toast.LENGTH_SHORT).show();
        } else {
            queryScanStatus(result_text);
        }
    }

    public void sendScanResult(String msg) {
        Intent intent = new Intent();
        intent.setAction(SCAN_RESULT_ACTION);
        intent.putExtra("result", msg);
        getActivity().sendBroadcast(intent);
    }

    /**
     * 初始化相机
     *
     * @param surfaceHolder SurfaceHolder
     */

    private void initCamera(SurfaceHolder surfaceHolder) {
        // Any IOException or RuntimeException from openDriver returns silently, leaving
        // captureHandler as it was, so a null handler stays null and no decoding starts.
        try {
            CameraManager.get().openDriver(surfaceHolder, previewEnabled);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        // A handler that already exists is reused, so repeated calls from resumeScanning or
        // setCameraActive do not create a second one.
        if (captureHandler == null) {
            captureHandler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guard so that the camera is opened once per surface lifetime.
        if (!surfaceReady) {
            surfaceReady = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Tells the next onResume that it must wait for surfaceCreated again.
        surfaceReady = false;
    }

    /**
     * The DecodeHandlerInterface methods here give the decoding side the overlay view and the
     * current handler; getHandler returns null while no handler exists.
     */
    @Override
    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }


    @Override
    public Handler getHandler() {
        return captureHandler;
    }

    @Override
    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }


    /**
     * Creates the beep player once, and only while beeping is allowed. If the raw beep resource
     * fails to load, mediaPlayer stays null, and playBeepAndVibrate then plays no sound.
     */
    private void initBeepSound() {
        if (playBeep && mediaPlayer == null) {
            // Makes the volume keys on this screen adjust the music stream that the beep plays on.
            getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepCompletionListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The descriptor is closed once setDataSource has taken it. prepare runs here so
                // that start() can play at once on a decode.
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    private void playBeepAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_MILLIS);
        }
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };


    /**
     * Shows the returned intent's "result" extra as a long toast; data and its extras must not be
     * null.
     */
    @Override
    public void onActivityResult(int requestCode, Intent data) {
        Toast.makeText(getActivity(), data.getExtras().getString("result"), Toast.LENGTH_LONG).show();
    }

    @Override
    public void launchUrl(String uri) {
        // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET removes the viewer from the task when the task is
        // reset.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_flash_swich://闪光灯的开关
                // Flips the torch, then reads the state back, so the icon follows what
                // CameraManager reports rather than the requested state.
                CameraManager.get().setTorch(!CameraManager.get().isTorchOn());
                updateFlashIcon();
                break;
            case R.id.iv_edit_num:
                Intent intent = new Intent();
                intent.setClass(getActivity(), RemoteActivity.class);
                // Starts RemoteActivity with no extras.
                startActivity(intent);
                break;
        }
    }

    private void updateFlashIcon() {
        if (CameraManager.get().isTorchOn())
            flashSwitch.setImageResource(R.mipmap.flashlight_open);
        else
            flashSwitch.setImageResource(R.mipmap.flashlight_close);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Passed to CameraManager.openDriver; it is true until the first onPause.
     */
    private boolean previewEnabled = true;

    /**
     * Shows the overlay again, reopens the camera on the preview holder, and restarts preview and
     * decoding only if a handler now exists. If openDriver failed and no handler was created,
     * nothing restarts.
     */
    public void resumeScanning() {
        viewfinderView.setVisibility(View.VISIBLE);
        SurfaceView surfaceView = (SurfaceView) rootView.findViewById(R.id.preview_view);
        initCamera(surfaceView.getHolder());
        if (captureHandler != null) {
            captureHandler.restartPreviewAndDecode();
        }
    }

    /**
     * Manual fallback: an empty entry only shows a toast, and anything else goes through the same
     * queryScanStatus path as a decoded code.
     */
    private void showManualInputDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_custom, null);
        final EditText edt_input = (EditText) layout.findViewById(R.id.edt_input);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("温馨提示").setIcon(R.mipmap.logo)
                .setView(layout).setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String inputNum = edt_input.getText().toString();
                if (StringHelper.isEmpty(inputNum)) {
                    showShortToast("请输入设备端口号码");
                } else {
                    queryScanStatus(inputNum);
                }

            }
        });
        builder.show();

    }

    /**
     * Posts qrcode and userid_locked to the scan endpoint. scan_status "1" opens
     * SelectDurationActivity with the code in the "qrcode" extra, and "2" to "5" post the matching
     * error code. Any other status, such as "0", does nothing beyond closing the loading dialog.
     */
    private void queryScanStatus(final String qrcode) {
        showLoadingDialog("");
        // A sorted map, so it iterates in key order (str before userid_locked).
        // ConcurrentSkipListMap rejects null values, so a null userid_locked preference would
        // throw here.
        Map<String, String> params = new ConcurrentSkipListMap<>();
        String userid_locked = getPreferenceString("settings", "userid_locked");

        params.put("userid_locked", userid_locked);
        params.put("str", qrcode);

        NetUtils.getInstance().postDataAsync(HttpConstant.API_INDEX_URL + "/scan/scan", params, new NetUtils.MyNetCall() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The loading dialog is closed on every outcome, before any message is posted.
                dismissLoadingDialog();
                messageHandler.sendEmptyMessage(MSG_SCAN_FAILED);
            }

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                // An OkHttp response body can be read only once, so the text is kept in res for
                // both logging and parsing.
                String res = response.body().string();
                Log.i("code37", res + "===============777777777777==============");
                try {
                    JSONObject object = new JSONObject(res);
                    // getString throws JSONException when result or scan_status is missing, and
                    // that case also ends in MSG_SCAN_FAILED.
                    String result = object.getString("result");
                    Log.i("code38", result + "===============777777777777==============");
                    if (result.equals("success")) {

                        String scan_status = object.getString("scan_status");

                        Log.i("code39", scan_status + "---------------77777777-----------");
                        if (scan_status.equals("2")) {
                            messageHandler.sendEmptyMessage(MSG_PORT_BUSY);
                        }

                        if (scan_status.equals("3")) {
                            messageHandler.sendEmptyMessage(MSG_DEVICE_UPGRADING);
                        }
                        if (scan_status.equals("4")) {
                            messageHandler.sendEmptyMessage(MSG_PORT_DAMAGED);
                        }
                        if (scan_status.equals("5")) {
                            messageHandler.sendEmptyMessage(MSG_INVALID_CODE);
                        }
                        if (scan_status.equals("1")) {
                            Intent intent = new Intent(getActivity(), SelectDurationActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("qrcode", qrcode);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }

                    } else {
                        messageHandler.sendEmptyMessage(MSG_SCAN_FAILED);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    messageHandler.sendEmptyMessage(MSG_SCAN_FAILED);
                }
            }
        });
    }

    /**
     * True turns the torch on and reopens the camera, but only if onResume has already fetched a
     * holder. False turns the torch off and quits the handler without closing the camera driver;
     * if no handler exists, the torch is left as it is.
     */
    public void setCameraActive(boolean isActive) {

        if (isActive) {
            if (surfaceHolder != null) {
                CameraManager.get().setTorch(true);
                initCamera(surfaceHolder);
            }

        } else {
            // 摧毁解码线程
            if (captureHandler != null) {
                CameraManager.get().setTorch(false);
                captureHandler.quitSynchronously();
                captureHandler = null;

            }
        }

    }
}
