/*
 * Draws a ring progress indicator. setProgress clamps and stores the value, then invalidates the
 * view. On each draw, onDraw sizes the ring from the padded area, centres a square in it, and
 * draws the rim circle and then the bar arc on top. Stroke widths are set in onDraw rather than in
 * init because they depend on the current size.
 */
package com.daldevel.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.daldevel.R;

/**
 * A progress ring: a full circle in the rim colour with an arc in the bar colour over it, drawn
 * clockwise from twelve o'clock for the percentage set (0 to 100).
 */
public class CircularProgressView extends View {

    /**
     * Ring thickness as a share of the smaller side of the view.
     */
    private static final float STROKE_RATIO = 0.1f;

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();

    /**
     * Kept within 0 to 100 by setProgress.
     */
    private float mProgress = 0f;

    public CircularProgressView(Context context) {
        super(context);
        init(context);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setColor(ContextCompat.getColor(context, R.color.review_divider_color));

        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);
        mBarPaint.setColor(ContextCompat.getColor(context, R.color.app_theme_color));
    }

    /**
     * Values outside 0 to 100 are clamped.
     */
    public void setProgress(float progress) {
        // For example, 130 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    public void setProgress(int progress) {
        setProgress((float) progress);
    }

    public void setBarColor(int color) {
        mBarPaint.setColor(color);
        invalidate();
    }

    public void setRimColor(int color) {
        mRimPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The ring fits the smaller padded side so it stays circular in a view that is not square.
        float size = Math.min(width, height);
        if (size <= 0) {
            return;
        }

        // At least one pixel; a 200 px square gives a 20 px stroke.
        float stroke = Math.max(1f, size * STROKE_RATIO);
        mRimPaint.setStrokeWidth(stroke);
        mBarPaint.setStrokeWidth(stroke);

        // Inset by half the stroke because a stroke is drawn centred on its path; without the
        // inset, the outer half of the ring would be cut off. For a 300 by 200 view with no
        // padding: size 200 and stroke 20 give left 60 and top 10, so the bounds are 60, 10, 240,
        // 190.
        float left = getPaddingLeft() + (width - size) / 2f + stroke / 2f;
        float top = getPaddingTop() + (height - size) / 2f + stroke / 2f;
        mArcBounds.set(left, top, left + size - stroke, top + size - stroke);

        canvas.drawArc(mArcBounds, 0, 360, false, mRimPaint);
        if (mProgress > 0) {
            // -90 degrees is twelve o'clock, so 25 sweeps 90 degrees to three o'clock. Nothing is
            // drawn at 0, so the round cap leaves no dot.
            canvas.drawArc(mArcBounds, -90, 360 * mProgress / 100f, false, mBarPaint);
        }
    }
}
