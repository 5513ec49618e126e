// Stand-in for MPAndroidChart (com.github.mikephil.charting): only the members this app calls.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * What a chart shows at the selected entry.
 */
public interface IMarker {

    /**
     * Where the marker's top-left corner goes relative to the entry's point.
     */
    MPPointF getOffset();

    /**
     * Called when an entry is selected, before the marker is drawn for it.
     */
    void refreshContent(Entry e, Highlight highlight);

    /**
     * Draws the marker for the entry drawn at (posX, posY).
     */
    void draw(Canvas canvas, float posX, float posY);
}
