/*
 * Draws one dashed line through the middle of the view, horizontally or vertically. The
 * constructor converts the dp sizes in the nested AttributeSet to pixels, resolves its colour and
 * builds one stroke Paint with a DashPathEffect. onDraw only picks the axis and draws with that
 * Paint.
 */
package com.daldevel.section_course_flow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.daldevel.R;
import com.daldevel.util.Utility;

/**
 * Dashed divider line, drawn horizontally or vertically through the middle of the view
 */
public class CustomDividerView extends View {
    public static int ORIENTATION_HORIZONTAL = 0;
    public static int ORIENTATION_VERTICAL = 1;

    private final int mOrientation;
    private final Paint mPaint;

    public CustomDividerView(Context context, @NonNull AttributeSet attrs) {
        super(context);

        int dashGap = Utility.pxFromDp(context, attrs.mDashGap);
        int dashLength = Utility.pxFromDp(context, attrs.mDashLength);
        int dashThickness = Utility.pxFromDp(context, attrs.mDashThickness);
        int dashColor = ResourcesCompat.getColor(getResources(), attrs.mColorID, null);
        mOrientation = attrs.orientation;

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(dashColor);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dashThickness);
        // The interval array alternates on and off lengths, so the defaults of a 4 dp dash and a 5
        // dp gap repeat every 9 dp. A phase of 0 starts the line with a dash.
        p.setPathEffect(new DashPathEffect(new float[]{dashLength, dashGap}, 0));
        mPaint = p;

        setLayerType(View.LAYER_TYPE_SOFTWARE, mPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any orientation value other than ORIENTATION_HORIZONTAL takes the vertical branch.
        if (mOrientation == ORIENTATION_HORIZONTAL) {
            float y = getHeight() * .5f;
            canvas.drawLine(0, y, getWidth(), y, mPaint);
        } else {
            float x = getWidth() * .5f;
            canvas.drawLine(x, 0, x, getHeight(), mPaint);
        }
    }

    /**
     * The fields are package-private, so only code in this package can change the defaults before
     * passing the set to the constructor.
     */
    public static class AttributeSet {
        int mDashGap = 5;
        int mDashLength = 4;
        int mDashThickness = 3;
        int mColorID = R.color.very_light_pink;

        int orientation = ORIENTATION_VERTICAL;
    }
}
