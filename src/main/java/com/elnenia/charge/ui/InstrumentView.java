/*
 * Gauge view that draws a full grey track and a teal arc over it, whose length follows a progress
 * value clamped to 0-100. Both arcs share one oval, computed in onDraw from the view size, and
 * setProgress triggers a redraw.
 */
package com.elnenia.charge.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 仪表盘：一段 270° 的灰色底弧，上面按进度（0-100）画出主题色的弧
 */
public class InstrumentView extends View {

    /**
     * Android measures angles clockwise from three o'clock, so the arc runs from lower left at
     * 135° to lower right at 45°, leaving a 90° gap at the bottom.
     */
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;

    private int progress;
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public InstrumentView(Context context) {
        this(context, null);
    }

    public InstrumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 10 * getResources().getDisplayMetrics().density;
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setStrokeWidth(stroke);
        backPaint.setStrokeCap(Paint.Cap.ROUND);
        backPaint.setColor(Color.rgb(230, 230, 230));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.rgb(13, 162, 151));
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped, so 150 draws as 100 and -5 as 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the round-capped stroke inside the view. For example,
        // a 200x300 view at density 2 gets a 20 px stroke and the oval 10,60 to 190,240.
        float half = backPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + half;
        float top = (getHeight() - size) / 2 + half;
        oval.set(left, top, left + size - 2 * half, top + size - 2 * half);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, backPaint);
        // The float constant makes the sweep fractional: progress 40 gives 270 * 40 / 100 = 108°.
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE * progress / 100, false, progressPaint);
    }
}
