// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which is not served here.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;

/**
 * Declares only seven getters, while MPAndroidChart's IDataSet also declares many more, such as
 * getYMin, getYMax and addEntry.
 */
public interface IDataSet<T extends Entry> {

    int getEntryCount();

    T getEntryForIndex(int index);

    String getLabel();

    int getColor();

    Legend.LegendForm getForm();

    boolean isDrawValuesEnabled();

    boolean isHighlightEnabled();
}
