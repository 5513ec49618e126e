// Stand-in for MPAndroidChart (com.github.mikephil.charting): only the members this app calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

/**
 * A bar data set as the bar chart reads it.
 */
public interface IBarDataSet extends IDataSet<BarEntry> {
}
