// Stand-in for DecoView (com.hookedonplay.decoviewlib): served only by JitPack, which this build
// does not use. Only the members this app calls. Draws each series as a ring arc starting at the
// top: the arc covers (value - min) / (max - min) of the circle, clockwise for a positive share
// and anticlockwise for a negative one. Events animate a series to a new value.
package com.hookedonplay.decoviewlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.ArrayList;
import java.util.List;

public class DecoView extends View {
    private final List<Series> series = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private static class Series {
        final SeriesItem item;
        float value;
        boolean visible;
        ValueAnimator animator;

        Series(SeriesItem item) {
            this.item = item;
            value = item.getInitialValue();
            visible = item.getInitialVisibility();
        }
    }

    public DecoView(Context context) {
        this(context, null);
    }

    public DecoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    /** Adds a ring and returns its index for DecoEvent.Builder.setIndex. */
    public int addSeries(SeriesItem item) {
        series.add(new Series(item));
        invalidate();
        return series.size() - 1;
    }

    public void addEvent(DecoEvent event) {
        postDelayed(() -> run(event), event.getDelay());
    }

    /**
     * In this stub, every event moves the series to its end position and shows it. In DecoView, an
     * event's type decides what it does, such as showing, hiding or moving a series.
     */
    private void run(DecoEvent event) {
        if (event.getIndex() < 0 || event.getIndex() >= series.size()) {
            return;
        }
        Series s = series.get(event.getIndex());
        if (s.animator != null) {
            s.animator.cancel();
        }
        s.visible = true;
        ValueAnimator animator = ValueAnimator.ofFloat(s.value, event.getEndPosition());
        animator.setDuration(event.getDuration() >= 0 ? event.getDuration() : s.item.getSpinDuration());
        animator.setInterpolator(event.getInterpolator() != null ? event.getInterpolator()
                : new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(a -> {
            s.value = (float) a.getAnimatedValue();
            invalidate();
        });
        s.animator = animator;
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        for (Series s : series) {
            if (s.animator != null) {
                s.animator.cancel();
            }
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float widest = 0f;
        for (Series s : series) {
            widest = Math.max(widest, s.item.getLineWidth());
        }
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h) - widest;
        if (size <= 0) {
            return;
        }
        float left = getPaddingLeft() + (w - size) / 2f;
        float top = getPaddingTop() + (h - size) / 2f;
        oval.set(left, top, left + size, top + size);
        for (Series s : series) {
            float range = s.item.getMaxValue() - s.item.getMinValue();
            if (!s.visible || range == 0f) {
                continue;
            }
            float sweep = 360f * (s.value - s.item.getMinValue()) / range;
            sweep = Math.max(-360f, Math.min(360f, sweep));
            paint.setColor(s.item.getColor());
            paint.setStrokeWidth(s.item.getLineWidth());
            canvas.drawArc(oval, -90f, sweep, false, paint);
        }
    }
}
