// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which is not served here.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

/** Label spacing and formatting of an axis. */
public abstract class AxisBase extends ComponentBase {

    private float granularity = 1f;
    private boolean granularityEnabled = false;
    private int labelCount = 6;
    private ValueFormatter valueFormatter;
    private float spaceMin = 0f;
    private float spaceMax = 0f;
    private boolean drawLabels = true;

    public void setGranularity(float granularity) {
        this.granularity = granularity;
        granularityEnabled = true;
    }

    public void setLabelCount(int count) {
        labelCount = Math.max(2, Math.min(25, count));
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setSpaceMin(float space) {
        spaceMin = space;
    }

    public void setSpaceMax(float space) {
        spaceMax = space;
    }

    public float getSpaceMin() {
        return spaceMin;
    }

    public float getSpaceMax() {
        return spaceMax;
    }

    /** Step between two labels over the given range: a round number, never below the granularity. */
    public float getLabelInterval(float range) {
        double raw = range / labelCount;
        if (raw <= 0) {
            return granularityEnabled ? granularity : 1f;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = Math.ceil(raw / magnitude) * magnitude;
        if (granularityEnabled && step < granularity) {
            step = granularity;
        }
        return (float) step;
    }

    public String getFormattedLabel(float value) {
        if (valueFormatter != null) {
            // Calls getFormattedValue directly, so a formatter that overrides only getAxisLabel
            // has no effect here, unlike MPAndroidChart, which asks getAxisLabel for axis labels.
            return valueFormatter.getFormattedValue(value);
        }
        return new DecimalFormat("0.##").format(value);
    }
}
