/*
 * Runs a scan loop across two threads: this main-looper handler asks CameraManager for a preview
 * frame, passing decodeHandler and DECODE, and decodeHandler runs on its own HandlerThread,
 * decodes with one shared MultiFormatReader and posts the outcome back here. A failed frame at
 * once leads to a request for the next one. A success stops the loop and hands the Result to the
 * activity until restartPreviewAndDecode is called again. The state field gates those restarts,
 * and quitSynchronously ends the thread and drops any outcomes still queued.
 */
package com.elnenia.charge.scancode;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * 扫码的消息处理（主线程）：在解码线程上用 zxing 解码相机预览帧，
 * 成功时在主线程调用 handleDecode，失败时再取下一帧。
 */
public final class CaptureActivityHandler extends Handler {

    /**
     * DECODE is only handled by decodeHandler on the decode thread; DECODE_SUCCEEDED and
     * DECODE_FAILED are only sent to this handler on the main looper.
     */
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    /**
     * SUCCESS means waiting for a restart, PREVIEW means a frame has been requested, and DONE is
     * set once quitSynchronously runs.
     */
    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final DecodeHandlerInterface activity;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private final MultiFormatReader multiFormatReader;
    private State state;

    /**
     * @param decodeFormats 要识别的码制，为 null 时识别 zxing 支持的全部码制
     * @param characterSet  字符集，为 null 时由 zxing 判断
     */
    public CaptureActivityHandler(DecodeHandlerInterface activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // An empty vector is treated like null, so no POSSIBLE_FORMATS hint is set and the reader
        // tries all of its formats.
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);

        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        // decodeHandler only acts on messages whose what is DECODE, taking the frame bytes from
        // obj and the width and height from arg1 and arg2.
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };

        // Starting in SUCCESS lets the guard in restartPreviewAndDecode pass on this first call,
        // which moves the state to PREVIEW and requests the first frame.
        state = State.SUCCESS;
        // 开始预览并解码
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case DECODE_SUCCEEDED:
                // No new frame is requested here; scanning resumes only when
                // restartPreviewAndDecode is called and finds SUCCESS.
                state = State.SUCCESS;
                activity.handleDecode((Result) message.obj, null);
                break;
            case DECODE_FAILED:
                // 没有识别出来，取下一帧
                state = State.PREVIEW;
                CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
                break;
        }
    }

    /**
     * 停止预览和解码线程，等解码线程结束后返回
     */
    public void quitSynchronously() {
        state = State.DONE;
        CameraManager.get().stopPreview();
        decodeThread.quit();
        try {
            // Joining waits until the decode thread's looper has stopped, so any outcome a running
            // decode posts is already queued before the removeMessages calls below discard it.
            decodeThread.join();
        } catch (InterruptedException e) {
            // continue
        }
        // 丢掉还没处理的结果
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }

    /**
     * 解码成功后重新开始取帧解码
     */
    public void restartPreviewAndDecode() {
        // The guard means a second frame is not requested while one is pending (PREVIEW) or after
        // quitting (DONE).
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
            activity.drawViewfinder();
        }
    }

    /**
     * 在解码线程上解码一帧 NV21 数据（前 width*height 字节是亮度）
     */
    private void decode(byte[] data, int width, int height) {
        Result rawResult = null;
        // The crop covers the whole frame, so only the first width*height bytes are read as
        // luminance.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            rawResult = multiFormatReader.decodeWithState(bitmap);
        } catch (ReaderException re) {
            // 没有识别出来
        } finally {
            // Resetting in finally clears the reader's state after every frame, whether it decoded
            // or threw.
            multiFormatReader.reset();
        }
        if (rawResult != null) {
            obtainMessage(DECODE_SUCCEEDED, rawResult).sendToTarget();
        } else {
            obtainMessage(DECODE_FAILED).sendToTarget();
        }
    }
}
