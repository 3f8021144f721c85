// Stand-in for MPAndroidChart (com.github.mikephil.charting): served only by JitPack, which this
// build does not use. Only the members this app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

/** The axis of x values: its labels, grid lines, axis line and side. */
public class XAxis extends ComponentBase {
    public enum XAxisPosition { TOP, BOTTOM }

    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private Typeface typeface;
    private int textColor = Color.BLACK;
    private XAxisPosition position = XAxisPosition.TOP;

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }
    public boolean isDrawGridLinesEnabled() { return drawGridLines; }
    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }
    public boolean isDrawAxisLineEnabled() { return drawAxisLine; }
    public void setTypeface(Typeface typeface) { this.typeface = typeface; }
    public Typeface getTypeface() { return typeface; }
    public void setTextColor(int color) { textColor = color; }
    public int getTextColor() { return textColor; }
    public void setPosition(XAxisPosition position) { this.position = position; }
    public XAxisPosition getPosition() { return position; }
}
