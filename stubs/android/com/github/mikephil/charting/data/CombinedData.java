// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which is not served here.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** Line and scatter data on one chart; the scatter shapes are drawn over the lines. */
public class CombinedData extends ChartData<IDataSet<? extends Entry>> {

    private LineData lineData;
    private ScatterData scatterData;

    public void setData(LineData data) {
        lineData = data;
    }

    public void setData(ScatterData data) {
        scatterData = data;
    }

    @Override
    public List<IDataSet<? extends Entry>> getDataSets() {
        List<IDataSet<? extends Entry>> sets = new ArrayList<>();
        if (lineData != null) {
            sets.addAll(lineData.getDataSets());
        }
        if (scatterData != null) {
            sets.addAll(scatterData.getDataSets());
        }
        return sets;
    }
}
