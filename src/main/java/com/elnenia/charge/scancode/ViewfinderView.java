/*
 * Draws a centred square viewfinder over the camera preview and recomputes its geometry from the
 * current view size on every draw. The laser is animated by having each onDraw schedule a redraw
 * of just the frame area about 20 ms later. laserTop is the only state kept between draws.
 */
package com.elnenia.charge.scancode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.elnenia.charge.R;

/**
 * 盖在相机预览上的取景框：框外半透明遮罩，框线，框内上下移动的扫描线
 */
public final class ViewfinderView extends View {

    private static final long ANIMATION_DELAY = 20L;
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = 0xFFFFFFFF;
    private static final int LASER_STEP = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int laserColor;
    private final float density;
    private final Rect frame = new Rect();
    private int laserTop = -1;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        laserColor = getResources().getColor(R.color.viewfinder_laser);
        density = getResources().getDisplayMetrics().density;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // 居中的正方形取景框，边长为较短边的 5/8
        int side = Math.min(width, height) * 5 / 8;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        frame.set(left, top, left + side, top + side);

        // 框外遮罩
        paint.setColor(MASK_COLOR);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        // 框线
        int line = Math.max(1, (int) (2 * density));
        paint.setColor(FRAME_COLOR);
        canvas.drawRect(frame.left, frame.top, frame.right, frame.top + line, paint);
        canvas.drawRect(frame.left, frame.bottom - line, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + line, frame.bottom, paint);
        canvas.drawRect(frame.right - line, frame.top, frame.right, frame.bottom, paint);

        // 扫描线，每次下移一点，到底后回到顶部
        if (laserTop < frame.top || laserTop > frame.bottom - line * 2) {
            laserTop = frame.top + line;
        } else {
            laserTop += LASER_STEP;
        }
        paint.setColor(laserColor);
        canvas.drawRect(frame.left + line * 2, laserTop, frame.right - line * 2, laserTop + line, paint);

        // Only the frame rectangle is marked dirty, and each draw queues the next, so the laser
        // keeps moving for as long as the view keeps drawing.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }

    /**
     * 重画取景框
     */
    public void drawViewfinder() {
        invalidate();
    }
}
