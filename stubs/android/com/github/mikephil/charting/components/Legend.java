// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which is not served here.
package com.github.mikephil.charting.components;

/** One coloured square and the label for each data set, below the chart. */
public class Legend extends ComponentBase {

    public enum LegendForm {
        NONE, DEFAULT
    }

    private boolean wordWrapEnabled = false;

    public void setWordWrapEnabled(boolean enabled) {
        wordWrapEnabled = enabled;
    }

    public boolean isWordWrapEnabled() {
        return wordWrapEnabled;
    }
}
