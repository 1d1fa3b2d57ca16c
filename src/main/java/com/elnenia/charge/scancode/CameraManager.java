/*
 * Wraps the single android.hardware.Camera used for scanning. openDriver opens and configures it
 * once and attaches it to a surface, and startPreview and stopPreview keep the previewing flag in
 * step. requestPreviewFrame asks for exactly one frame to be sent to a handler, and each delivered
 * frame clears that request, so the decoder must ask again for the next one. setScanning pauses or
 * resumes delivery without losing a pending request. The preview, frame and torch methods leave
 * the camera alone while none is open, and isTorchOn then returns false.
 */
package com.elnenia.charge.scancode;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * 相机管理（android.hardware.Camera）：打开相机、预览、把预览帧交给解码线程、闪光灯。
 * 扫码页面创建时 init，之后各处用 get() 取同一个实例。
 */
public final class CameraManager {

    /**
     * Set once by init; get() returns null before that.
     */
    private static CameraManager cameraManager;

    private Camera camera;
    private boolean previewing;
    // 扫码页面是否在前台（MainActivity 切换标签时设置）；不在前台时不取预览帧
    private boolean scanning = true;
    /**
     * The preview size is read once when the camera opens and sent with each frame, because the
     * frame data stays in the sensor's orientation, not the rotated display's.
     */
    private int previewWidth;
    private int previewHeight;
    // 等待预览帧的 Handler 和消息
    private Handler previewHandler;
    private int previewMessage;

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (previewHandler != null) {
                // 预览帧（NV21）和它的宽高一起交给解码线程
                previewHandler.obtainMessage(previewMessage, previewWidth, previewHeight, data).sendToTarget();
                // Cleared after one delivery; the one-shot callback also fires only once, so the
                // next frame needs another requestPreviewFrame.
                previewHandler = null;
            }
        }
    };

    /**
     * 创建唯一的实例；已创建过时什么也不做
     */
    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager() {
    }

    /**
     * 打开相机（已打开时沿用），把预览显示到 holder 上
     *
     * @param holder       预览用的 SurfaceHolder
     * @param startPreview 为 true 时立即开始预览
     * @throws IOException 没有可用的相机，或不能显示到 holder 上
     */
    public void openDriver(SurfaceHolder holder, boolean startPreview) throws IOException {
        if (camera == null) {
            // Camera.open() opens the first back-facing camera and returns null when there is
            // none, which becomes the IOException below.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("没有可用的相机");
            }
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only when the camera supports it; otherwise the camera keeps
            // its default mode.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // 竖屏显示
            camera.setDisplayOrientation(90);
            // Read after the parameters are applied, so it is the size the camera will deliver.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
        }
        if (previewing) {
            // 扫码页隐藏后再显示时换了新的 Surface：停下预览换上，再接着取帧
            camera.stopPreview();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // Re-arms the one-shot callback for a request made before the surface changed, unless
            // scanning is paused.
            if (scanning && previewHandler != null) {
                camera.setOneShotPreviewCallback(previewCallback);
            }
        } else {
            // With startPreview false the surface is attached, but frames start only when
            // startPreview is called.
            camera.setPreviewDisplay(holder);
            if (startPreview) {
                startPreview();
            }
        }
    }

    /**
     * 释放相机，别的应用可以打开它；下次 openDriver 时重新打开
     */
    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // The callback is cleared before stopping so no frame from the ending preview reaches
            // the handler, and the pending request is dropped.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewHandler = null;
            previewing = false;
        }
    }

    /**
     * 请求下一帧预览：收到后以 message（arg1 宽，arg2 高，obj 数据）发给 handler。
     * 不在扫码时先记下，恢复扫码时再取。
     */
    public void requestPreviewFrame(Handler handler, int message) {
        // Ignored unless the preview is running, and the caller's handler then never hears back
        // for this request.
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = message;
            // While scanning is paused the request is only stored; setScanning(true) arms the
            // callback later.
            if (scanning) {
                camera.setOneShotPreviewCallback(previewCallback);
            }
        }
    }

    /**
     * 扫码页面显示（true）或隐藏（false）
     */
    public void setScanning(boolean scanning) {
        this.scanning = scanning;
        if (camera == null) {
            return;
        }
        if (!scanning) {
            // Disarms the callback but keeps previewHandler, so a pending request survives the
            // pause.
            camera.setOneShotPreviewCallback(null);
        } else if (previewing && previewHandler != null) {
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    public boolean isTorchOn() {
        // Reads the flash mode from the camera each time rather than caching it.
        return camera != null
                && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    public void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        // Starts from the camera's current parameters, so focus and other settings are kept when
        // only the flash mode changes.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }
}
