// Stand-in for MPAndroidChart (com.github.mikephil.charting): served only by JitPack, which this
// build does not use. Only the members this app calls.
package com.github.mikephil.charting.components;

/** The data set labels with their colours, drawn under the chart while enabled. */
public class Legend extends ComponentBase {
}
