// Stand-in for MPAndroidChart (com.github.mikephil.charting): served only by JitPack, which this
// build does not use. Only the members this app calls.
package com.github.mikephil.charting.components;

/** A value axis; while enabled it is drawn as a line with its top value. */
public class YAxis extends ComponentBase {
}
