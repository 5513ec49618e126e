// Stand-in for MPAndroidChart (com.github.mikephil.charting): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Draws each entry as a bar of the data's bar width centred on its x, from 0 to its y, with its
 * value above it (for sets that draw values). groupBars places the series side by side.
 */
public class BarChart extends BarLineChartBase<BarData> {
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Groups the bars of the data already set: see BarData.groupBars.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (mData == null) {
            throw new IllegalStateException("Set the chart's data before grouping its bars.");
        }
        mData.groupBars(fromX, groupSpace, barSpace);
        invalidate();
    }

    /**
     * Draws a grey column over the full height behind each bar.
     */
    public void setDrawBarShadow(boolean enabled) {
        this.drawBarShadow = enabled;
    }

    /**
     * Puts the value labels above the bars (true) or just inside their tops (false).
     */
    public void setDrawValueAboveBar(boolean enabled) {
        this.drawValueAboveBar = enabled;
    }

    @Override
    protected float getXRangeExtra() {
        return mData.getBarWidth() / 2f;
    }

    @Override
    protected float[] entryToPixel(Entry e) {
        return new float[]{xToPixel(e.getX()), yToPixel(Math.max(e.getY(), 0f))};
    }

    @Override
    protected float[] getMarkerPosition(Highlight h) {
        prepare();
        return new float[]{xToPixel(h.getX()), yToPixel(Math.max(h.getY(), 0f))};
    }

    private RectF barRect(BarEntry e) {
        float half = mData.getBarWidth() / 2f;
        float top = yToPixel(Math.max(e.getY(), 0f));
        float bottom = yToPixel(Math.min(e.getY(), 0f));
        return new RectF(xToPixel(e.getX() - half), top, xToPixel(e.getX() + half), bottom);
    }

    @Override
    protected void drawData(Canvas canvas) {
        RectF content = viewPortHandler.getContentRect();
        renderPaint.setStyle(Paint.Style.FILL);
        for (IBarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                RectF bar = barRect(set.getEntryForIndex(i));
                // The shadow is always this grey in this stub, while the library uses the data
                // set's bar shadow colour.
                if (drawBarShadow) {
                    renderPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(bar.left, content.top, bar.right, content.bottom, renderPaint);
                }
                renderPaint.setColor(set.getColor());
                canvas.drawRect(bar, renderPaint);
            }
        }
    }

    @Override
    protected void drawValues(Canvas canvas) {
        RectF content = viewPortHandler.getContentRect();
        for (IBarDataSet set : mData.getDataSets()) {
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            float textSize = dp(set.getValueTextSize());
            valuePaint.setTextSize(textSize);
            // Value labels are black or white here whatever the data set says, while the library
            // draws them in the data set's value text colour.
            valuePaint.setColor(drawValueAboveBar ? Color.BLACK : Color.WHITE);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                RectF bar = barRect(e);
                if (bar.centerX() < content.left || bar.centerX() > content.right) {
                    continue;
                }
                float y = drawValueAboveBar ? bar.top - dp(3f) : bar.top + textSize + dp(2f);
                canvas.drawText(formatValue(e.getY()), bar.centerX(), y, valuePaint);
            }
        }
    }

    /**
     * Darkens each selected bar.
     */
    @Override
    protected void drawHighlights(Canvas canvas) {
        if (!valuesToHighlight()) {
            return;
        }
        renderPaint.setStyle(Paint.Style.FILL);
        // This stub uses a fixed dark overlay, while the library fills the bar with the data set's
        // highlight colour at its highlight alpha.
        renderPaint.setColor(Color.argb(120, 0, 0, 0));
        for (Highlight h : getHighlighted()) {
            Entry e = mData.getEntryForHighlight(h);
            if (e instanceof BarEntry) {
                canvas.drawRect(barRect((BarEntry) e), renderPaint);
            }
        }
    }
}
