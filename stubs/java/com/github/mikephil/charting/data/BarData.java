// Stand-in for MPAndroidChart (com.github.mikephil.charting): served only by JitPack, which this
// build does not use. Only the members this app calls.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

/** The data sets a BarChart draws, and the width of each bar in x units. */
public class BarData {
    private final List<BarDataSet> dataSets;
    private float barWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public float getBarWidth() { return barWidth; }
    public List<BarDataSet> getDataSets() { return dataSets; }
}
