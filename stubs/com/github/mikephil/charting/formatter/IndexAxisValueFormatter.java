// Stand-in for MPAndroidChart (com.github.mikephil.charting): only the members this app calls.
package com.github.mikephil.charting.formatter;

/**
 * Labels an axis position with the string at that index (the value rounded to the nearest whole
 * number); positions outside the array get an empty label.
 */
public class IndexAxisValueFormatter extends ValueFormatter {
    private String[] values = new String[0];

    public IndexAxisValueFormatter(String[] values) {
        if (values != null) {
            this.values = values;
        }
    }

    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        if (index < 0 || index >= values.length) {
            return "";
        }
        String label = values[index];
        return label == null ? "" : label;
    }

    public String[] getValues() {
        return values;
    }
}
