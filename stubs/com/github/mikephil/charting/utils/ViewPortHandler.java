// Stand-in for MPAndroidChart (com.github.mikephil.charting): only the members this app calls.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * The part of the chart the data is drawn in, and the horizontal zoom and scroll of it: data at
 * zoom 1 fills the content width; at zoom s it is s times as wide and scrolled by transX pixels.
 */
public class ViewPortHandler {
    private final RectF contentRect = new RectF();
    private float scaleX = 1f;
    private float minScaleX = 1f;
    private float maxScaleX = Float.MAX_VALUE;
    private float transX;

    /**
     * The smallest horizontal zoom allowed (at least 1).
     */
    public void setMinimumScaleX(float xScale) {
        minScaleX = Math.max(1f, xScale);
        setScaleX(scaleX);
    }

    /**
     * The largest horizontal zoom allowed; 0 means no limit.
     */
    public void setMaximumScaleX(float xScale) {
        maxScaleX = xScale == 0f ? Float.MAX_VALUE : xScale;
        setScaleX(scaleX);
    }

    public float getMinScaleX() {
        return minScaleX;
    }

    public float getMaxScaleX() {
        return maxScaleX;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getTransX() {
        return transX;
    }

    public RectF getContentRect() {
        return contentRect;
    }

    /**
     * Sets the data area of the chart.
     */
    public void restrainViewPort(float left, float top, float right, float bottom) {
        contentRect.set(left, top, Math.max(left + 1f, right), Math.max(top + 1f, bottom));
        translateX(0f);
    }

    /**
     * Back to zoom 1 and no scroll.
     */
    public void fitScreen() {
        scaleX = Math.max(1f, minScaleX);
        transX = 0f;
    }

    /**
     * Multiplies the zoom by factor (kept within the limits), keeping the point at pixel pivotX
     * where it is.
     */
    public void zoomX(float factor, float pivotX) {
        float old = scaleX;
        setScaleX(scaleX * factor);
        float applied = scaleX / old;
        float pivot = pivotX - contentRect.left;
        transX = pivot - (pivot - transX) * applied;
        translateX(0f);
    }

    /**
     * Scrolls by dx pixels, never past either end of the data.
     */
    public void translateX(float dx) {
        float minTrans = -contentRect.width() * (scaleX - 1f);
        transX = Math.max(minTrans, Math.min(0f, transX + dx));
    }

    private void setScaleX(float scale) {
        scaleX = Math.max(minScaleX, Math.min(maxScaleX, scale));
    }
}
