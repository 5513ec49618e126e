// Stand-in for MPAndroidChart (com.github.mikephil.charting): only the members this app calls.
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.data.LineData;

/**
 * The chart that draws line data; handed to an IFillFormatter.
 */
public interface LineDataProvider {

    LineData getLineData();
}
