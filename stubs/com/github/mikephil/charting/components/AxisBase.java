// Stand-in for MPAndroidChart (com.github.mikephil.charting): only the members this app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * An axis: its range (set by the app or worked out from the data when the chart draws), the
 * spacing of its labels and how they are written.
 */
public abstract class AxisBase extends ComponentBase {
    private ValueFormatter valueFormatter;
    private float granularity = 1f;
    private boolean granularityEnabled;
    private boolean centerAxisLabels;
    private int labelCount = 6;
    private boolean customAxisMin;
    private boolean customAxisMax;
    private float customMin;
    private float customMax;
    protected float axisMinimum;
    protected float axisMaximum;
    /** Label positions of the last calculation. */
    private float[] entries = new float[0];
    private int decimals;

    /**
     * Labels are placed at multiples of at least this step.
     */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
        this.granularityEnabled = true;
    }

    public float getGranularity() {
        return granularity;
    }

    /**
     * Draws each label halfway to the next label position instead of on it.
     */
    public void setCenterAxisLabels(boolean enabled) {
        this.centerAxisLabels = enabled;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return centerAxisLabels;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    /**
     * The formatter set by the app, else one that writes the number with the decimals the label
     * spacing needs.
     */
    public ValueFormatter getValueFormatter() {
        if (valueFormatter == null) {
            return new DefaultAxisValueFormatter(decimals);
        }
        return valueFormatter;
    }

    public void setAxisMinimum(float min) {
        customAxisMin = true;
        customMin = min;
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        customAxisMax = true;
        customMax = max;
        axisMaximum = max;
    }

    public boolean isAxisMinCustom() {
        return customAxisMin;
    }

    public boolean isAxisMaxCustom() {
        return customAxisMax;
    }

    /**
     * The lowest value of the axis: the one set by the app, else the one worked out from the data
     * the last time the chart laid itself out.
     */
    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /**
     * Works out the range from the data's extremes (where the app set no bound) and the label
     * positions. Called by the chart before it draws.
     */
    public void calculate(float dataMin, float dataMax) {
        float min = customAxisMin ? customMin : dataMin - spaceBelow(dataMin, dataMax);
        float max = customAxisMax ? customMax : dataMax + spaceAbove(dataMin, dataMax);
        if (max <= min) {
            // An empty range gets one unit on each side that the app left free.
            if (!customAxisMin && !customAxisMax) {
                min -= 1f;
                max += 1f;
            } else if (!customAxisMin) {
                min = max - 1f;
            } else {
                max = min + 1f;
            }
        }
        axisMinimum = min;
        axisMaximum = max;
        computeEntries(min, max);
    }

    /** Room left below the lowest value when the minimum is worked out. */
    protected float spaceBelow(float dataMin, float dataMax) {
        return 0f;
    }

    /** Room left above the highest value when the maximum is worked out. */
    protected float spaceAbove(float dataMin, float dataMax) {
        return 0f;
    }

    private void computeEntries(float min, float max) {
        double range = max - min;
        double interval = niceInterval(range / labelCount);
        if (granularityEnabled && interval < granularity) {
            interval = granularity;
        }
        double first = Math.ceil(min / interval) * interval;
        if (centerAxisLabels) {
            // Centred labels belong to the slot that starts at or before the minimum.
            first = Math.floor(min / interval) * interval;
        }
        int n = 0;
        for (double v = first; v <= max + interval * 1e-6; v += interval) {
            n++;
        }
        entries = new float[n];
        for (int i = 0; i < n; i++) {
            entries[i] = (float) (first + i * interval);
        }
        decimals = interval >= 1 ? 0 : (int) Math.ceil(-Math.log10(interval));
    }

    /** The smallest step of the form 1, 2 or 5 times a power of ten that is at least raw. */
    private static double niceInterval(double raw) {
        if (raw <= 0 || Double.isNaN(raw) || Double.isInfinite(raw)) {
            return 1;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double fraction = raw / magnitude;
        double nice = fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10;
        return nice * magnitude;
    }

    /**
     * The label positions of the last calculation (before centring).
     */
    public float[] getEntries() {
        return entries;
    }

    /**
     * The text of the label at index in getEntries().
     */
    public String getFormattedLabel(int index) {
        return getValueFormatter().getAxisLabel(entries[index], this);
    }
}
