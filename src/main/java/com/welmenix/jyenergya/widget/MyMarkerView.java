package com.welmenix.jyenergya.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.welmenix.jyenergya.R;

import java.text.DecimalFormat;

/**
 * The bubble a line chart shows over the tapped point: the point's y value in the layout's
 * tvContent, with up to two decimals (e.g. 12.5 or 230).
 */
@SuppressLint("ViewConstructor")
public class MyMarkerView extends MarkerView {
    private final TextView tvContent;
    private final DecimalFormat format = new DecimalFormat("0.##");

    /**
     * layoutResource must hold a TextView with the id tvContent, as custom_marker_view does.
     */
    public MyMarkerView(Context context, @LayoutRes int layoutResource) {
        super(context, layoutResource);
        tvContent = findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        tvContent.setText(format.format(e.getY()));
        // The base class lays the marker out again for the new text.
        super.refreshContent(e, highlight);
    }

    /**
     * Centres the bubble horizontally over the point and puts it just above it.
     */
    @Override
    public MPPointF getOffset() {
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
