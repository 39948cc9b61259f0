// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which is not served here.
package com.github.mikephil.charting.components;

/** The horizontal axis; its labels are drawn below the chart. */
public class XAxis extends AxisBase {
}
