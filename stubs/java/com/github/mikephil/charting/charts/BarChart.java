// Stand-in for MPAndroidChart (com.github.mikephil.charting): served only by JitPack, which this
// build does not use. Only the members this app calls. Draws the data sets as vertical bars from
// zero, with the x axis (labels, grid lines, axis line), the y axes as lines, the legend and the
// description, each only while enabled.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * When enabled, this stub takes each touch and does nothing with it. In MPAndroidChart, an enabled
 * chart passes touches to its listener, which by default drags, zooms and highlights bars.
 */
public class BarChart extends View {
    private BarData data;
    private boolean touchEnabled = true;
    private boolean fitBars = false;
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                context.getResources().getDisplayMetrics()));
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    /** Whether the chart takes touches; when false they pass to the views behind it. */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** Widens the x range by half a bar on each side so the outer bars are drawn whole. */
    public void setFitBars(boolean enabled) {
        fitBars = enabled;
        invalidate();
    }

    public Description getDescription() { return description; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Legend getLegend() { return legend; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEnabled || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textHeight = textPaint.getFontSpacing();
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();

        boolean empty = true;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = 0f, maxY = 0f;
        if (data != null) {
            for (BarDataSet set : data.getDataSets()) {
                for (BarEntry e : set.getEntries()) {
                    empty = false;
                    minX = Math.min(minX, e.getX());
                    maxX = Math.max(maxX, e.getX());
                    minY = Math.min(minY, e.getY());
                    maxY = Math.max(maxY, e.getY());
                }
            }
        }
        if (empty) {
            textPaint.setColor(Color.DKGRAY);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", (left + right) / 2f, (top + bottom) / 2f, textPaint);
            return;
        }

        if (legend.isEnabled() || (description.isEnabled() && !description.getText().isEmpty())) {
            bottom -= textHeight;
        }
        if (xAxis.isEnabled()) {
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) bottom -= textHeight; else top += textHeight;
        }
        boolean drawValues = false;
        for (BarDataSet set : data.getDataSets()) drawValues |= set.isDrawValuesEnabled();
        if (drawValues || axisLeft.isEnabled() || axisRight.isEnabled()) top += textHeight;
        if (right <= left || bottom <= top) return;

        float half = data.getBarWidth() / 2f;
        float fromX = fitBars ? minX - half : minX, toX = fitBars ? maxX + half : maxX;
        if (toX <= fromX) { fromX -= 0.5f; toX += 0.5f; }
        if (maxY <= minY) maxY = minY + 1f;
        float sx = (right - left) / (toX - fromX), sy = (bottom - top) / (maxY - minY);
        float zeroY = bottom - (0f - minY) * sy;

        // x axis grid lines and labels
        if (xAxis.isEnabled()) {
            float raw = (toX - fromX) / 5f;
            float step = raw >= 1f ? (float) Math.ceil(raw) : raw;
            textPaint.setColor(xAxis.getTextColor());
            textPaint.setTypeface(xAxis.getTypeface());
            textPaint.setTextAlign(Paint.Align.CENTER);
            float labelY = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                    ? bottom + textHeight - textPaint.descent() : top - textPaint.descent();
            paint.setColor(Color.LTGRAY);
            paint.setStrokeWidth(1f);
            for (float x = (float) Math.ceil(fromX / step) * step; x <= toX; x += step) {
                float px = left + (x - fromX) * sx;
                if (xAxis.isDrawGridLinesEnabled()) canvas.drawLine(px, top, px, bottom, paint);
                canvas.drawText(x == Math.rint(x) ? String.valueOf((long) x) : String.format("%.1f", x), px, labelY, textPaint);
            }
            if (xAxis.isDrawAxisLineEnabled()) {
                paint.setColor(Color.GRAY);
                float ay = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? bottom : top;
                canvas.drawLine(left, ay, right, ay, paint);
            }
        }

        // bars and their values
        textPaint.setTypeface(null);
        textPaint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        for (BarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntries().size(); i++) {
                BarEntry e = set.getEntries().get(i);
                float x0 = left + (e.getX() - half - fromX) * sx, x1 = left + (e.getX() + half - fromX) * sx;
                float y = bottom - (e.getY() - minY) * sy;
                paint.setColor(set.getColor(i));
                canvas.drawRect(x0, Math.min(y, zeroY), x1, Math.max(y, zeroY), paint);
                if (set.isDrawValuesEnabled()) {
                    textPaint.setColor(Color.DKGRAY);
                    float v = e.getY();
                    canvas.drawText(v == Math.rint(v) ? String.valueOf((long) v) : String.format("%.1f", v),
                            (x0 + x1) / 2f, Math.min(y, zeroY) - textPaint.descent(), textPaint);
                }
            }
        }

        // y axes: a line on their side with the top value
        paint.setColor(Color.GRAY);
        textPaint.setColor(Color.DKGRAY);
        String maxLabel = maxY == Math.rint(maxY) ? String.valueOf((long) maxY) : String.format("%.1f", maxY);
        // Here each enabled y axis is only a line with the largest value written at its top. The
        // library's y axes label several values along the axis and draw horizontal grid lines by
        // default.
        if (axisLeft.isEnabled()) {
            canvas.drawLine(left, top, left, bottom, paint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(maxLabel, left, top - textPaint.descent(), textPaint);
        }
        if (axisRight.isEnabled()) {
            canvas.drawLine(right, top, right, bottom, paint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(maxLabel, right, top - textPaint.descent(), textPaint);
        }

        // legend (bottom left) and description (bottom right)
        float lineY = getHeight() - getPaddingBottom() - textPaint.descent();
        if (legend.isEnabled()) {
            float x = getPaddingLeft();
            textPaint.setTextAlign(Paint.Align.LEFT);
            for (BarDataSet set : data.getDataSets()) {
                paint.setColor(set.getColor(0));
                float box = textPaint.getTextSize() * 0.8f;
                canvas.drawRect(x, lineY - box, x + box, lineY, paint);
                x += box * 1.5f;
                String label = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(label, x, lineY, textPaint);
                x += textPaint.measureText(label) + box;
            }
        }
        if (description.isEnabled() && !description.getText().isEmpty()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - getPaddingRight(), lineY, textPaint);
        }
    }
}
