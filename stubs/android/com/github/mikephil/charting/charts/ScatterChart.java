// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which is not served here.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.ScatterData;

public class ScatterChart extends Chart<ScatterData> {

    /** The shape drawn at each entry of a scatter data set. */
    public enum ScatterShape {
        SQUARE, TRIANGLE
    }

    public ScatterChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
