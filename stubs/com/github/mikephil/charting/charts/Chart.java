// Stand-in for MPAndroidChart (com.github.mikephil.charting): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A view that draws the data it is given. Holds the data, the x axis, the selected entry and the
 * marker shown at it; subclasses lay out and draw the data.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    protected T mData;
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    protected final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private IMarker marker;
    private boolean touchEnabled = true;
    private OnChartValueSelectedListener selectionListener;
    private OnChartGestureListener gestureListener;
    private Highlight[] indicesToHighlight;
    /** Length of the y animation asked for, in ms. The stand-in draws the end state at once. */
    private int animationDurationY;
    private final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        infoPaint.setColor(Color.rgb(247, 189, 51));
        infoPaint.setTextAlign(Paint.Align.CENTER);
        infoPaint.setTextSize(dp(12f));
    }

    /**
     * Replaces the data (clearing the selection) and redraws.
     */
    public void setData(T data) {
        mData = data;
        indicesToHighlight = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    /**
     * With touch off the chart ignores taps and drags.
     */
    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.selectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        this.gestureListener = listener;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return gestureListener;
    }

    /**
     * The marker drawn at the selected entry.
     */
    public void setMarker(IMarker marker) {
        this.marker = marker;
    }

    public IMarker getMarker() {
        return marker;
    }

    /**
     * Asks for the data to grow in from the bottom over durationMillis. The stand-in keeps the
     * value and draws the finished chart.
     */
    public void animateY(int durationMillis) {
        animationDurationY = durationMillis;
        invalidate();
    }

    /**
     * Selects the entry the highlight points at (null or an unknown entry clears the selection),
     * lets the marker refresh its content for it and, if callListener, tells the selection
     * listener.
     */
    public void highlightValue(Highlight h, boolean callListener) {
        Entry e = null;
        if (h != null && mData != null) {
            e = mData.getEntryForHighlight(h);
        }
        if (e == null) {
            h = null;
            indicesToHighlight = null;
        } else {
            float[] pos = getMarkerPosition(h);
            h.setDraw(pos[0], pos[1]);
            indicesToHighlight = new Highlight[]{h};
            if (marker != null) {
                marker.refreshContent(e, h);
            }
        }
        if (callListener && selectionListener != null) {
            if (h == null) {
                selectionListener.onNothingSelected();
            } else {
                selectionListener.onValueSelected(e, h);
            }
        }
        invalidate();
    }

    /**
     * The selected entries, or null when nothing is selected.
     */
    public Highlight[] getHighlighted() {
        return indicesToHighlight;
    }

    protected boolean valuesToHighlight() {
        return indicesToHighlight != null && indicesToHighlight.length > 0;
    }

    /**
     * Pixel position of the highlighted entry on the chart.
     */
    protected abstract float[] getMarkerPosition(Highlight h);

    /**
     * Draws the marker at each selected entry that is in view.
     */
    protected void drawMarkers(Canvas canvas) {
        if (marker == null || !valuesToHighlight() || mData == null) {
            return;
        }
        for (Highlight h : indicesToHighlight) {
            if (mData.getEntryForHighlight(h) == null) {
                continue;
            }
            float[] pos = getMarkerPosition(h);
            h.setDraw(pos[0], pos[1]);
            if (!viewPortHandler.getContentRect().contains(pos[0], Math.max(pos[1], viewPortHandler.getContentRect().top))) {
                continue;
            }
            marker.draw(canvas, pos[0], pos[1]);
        }
    }

    /**
     * Draws the "no data" text; returns true when there is no data to draw.
     */
    protected boolean drawNoData(Canvas canvas) {
        if (mData != null) {
            return false;
        }
        canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, infoPaint);
        return true;
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
