// Stand-in for MPAndroidChart (com.github.mikephil.charting): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;

import java.text.DecimalFormat;

/**
 * A chart with an x axis and a left and right y axis: works out the axis ranges from the data,
 * draws the grid, the axis labels (x labels from the x axis' formatter), the legend (one colour
 * square and label per data set), the data (subclasses), the selection and the marker.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean doubleTapToZoomEnabled = true;
    private ChartTouchListener touchListener;
    protected final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint axisLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint renderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat valueFormat = new DecimalFormat("###,###,##0.##");

    public BarLineChartBase(Context context) {
        super(context);
        init();
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        touchListener = new ChartTouchListener(this);
        gridPaint.setColor(Color.rgb(220, 220, 220));
        gridPaint.setStrokeWidth(dp(0.7f));
        axisLinePaint.setColor(Color.GRAY);
        axisLinePaint.setStrokeWidth(dp(1f));
        valuePaint.setTextAlign(Paint.Align.CENTER);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * Whether a double tap zooms in.
     */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
        this.doubleTapToZoomEnabled = enabled;
    }

    public boolean isDoubleTapToZoomEnabled() {
        return doubleTapToZoomEnabled;
    }

    /**
     * Resets zoom and scroll so that the whole x range shows.
     */
    public void fitScreen() {
        viewPortHandler.fitScreen();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isTouchEnabled() || mData == null) {
            return false;
        }
        return touchListener.onTouch(this, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawNoData(canvas)) {
            return;
        }
        prepare();
        drawGridAndAxisLines(canvas);
        int saveId = canvas.save();
        canvas.clipRect(viewPortHandler.getContentRect());
        drawData(canvas);
        drawHighlights(canvas);
        canvas.restoreToCount(saveId);
        drawValues(canvas);
        drawXLabels(canvas);
        drawYLabels(canvas, axisLeft, true);
        drawYLabels(canvas, axisRight, false);
        drawLegend(canvas);
        drawMarkers(canvas);
    }

    /** Draws the entries of all data sets inside the content area. */
    protected abstract void drawData(Canvas canvas);

    /** Draws the value labels of the data sets that show them. */
    protected abstract void drawValues(Canvas canvas);

    /** Draws the look of the selected entries. */
    protected abstract void drawHighlights(Canvas canvas);

    /** How far the x range reaches beyond the first and last entry (e.g. half a bar). */
    protected float getXRangeExtra() {
        return 0f;
    }

    /**
     * Lays the chart out for its current data and size: axis ranges, then the content area.
     */
    protected void prepare() {
        if (mData == null) {
            return;
        }
        calcMinMax();
        calculateOffsets();
    }

    /**
     * Works out the axis ranges from the data and the bounds the app set.
     */
    protected void calcMinMax() {
        boolean empty = mData.getEntryCount() == 0;
        float xMin = empty ? 0f : mData.getXMin() - getXRangeExtra();
        float xMax = empty ? 0f : mData.getXMax() + getXRangeExtra();
        float yMin = empty ? 0f : mData.getYMin();
        float yMax = empty ? 0f : mData.getYMax();
        getXAxis().calculate(xMin, xMax);
        axisLeft.calculate(yMin, yMax);
        axisRight.calculate(yMin, yMax);
    }

    /**
     * Sets the content area: the view less room for the y labels, the x labels and the legend.
     */
    protected void calculateOffsets() {
        float pad = dp(8f);
        float left = pad;
        float right = pad;
        if (axisLeft.isEnabled()) {
            left += maxLabelWidth(axisLeft) + dp(4f);
        }
        if (axisRight.isEnabled()) {
            right += maxLabelWidth(axisRight) + dp(4f);
        }
        XAxis xAxis = getXAxis();
        float xLabelHeight = xAxis.isEnabled() ? textHeight(xAxis) + dp(6f) : 0f;
        float top = pad + (xAxis.getPosition() == XAxis.XAxisPosition.TOP ? xLabelHeight : 0f);
        float bottom = getHeight() - pad - legendHeight()
                - (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? xLabelHeight : 0f);
        viewPortHandler.restrainViewPort(left, top, getWidth() - right, bottom);
    }

    /** Pixel x of an x value, with the zoom and scroll applied. */
    public float xToPixel(float x) {
        RectF content = viewPortHandler.getContentRect();
        XAxis xAxis = getXAxis();
        float range = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        return content.left + viewPortHandler.getTransX()
                + (x - xAxis.getAxisMinimum()) / range * content.width() * viewPortHandler.getScaleX();
    }

    /** Pixel y of a y value on the left axis. */
    public float yToPixel(float y) {
        RectF content = viewPortHandler.getContentRect();
        float range = axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum();
        return content.bottom - (y - axisLeft.getAxisMinimum()) / range * content.height();
    }

    /** Pixel position of an entry's point. */
    protected float[] entryToPixel(Entry e) {
        return new float[]{xToPixel(e.getX()), yToPixel(e.getY())};
    }

    @Override
    protected float[] getMarkerPosition(Highlight h) {
        prepare();
        return new float[]{xToPixel(h.getX()), yToPixel(h.getY())};
    }

    /**
     * The entry nearest to a touch point (nearest in x, then in y) among all data sets, or null
     * when the point is outside the content area or nothing is drawn.
     */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null || mData.getEntryCount() == 0) {
            return null;
        }
        prepare();
        if (!viewPortHandler.getContentRect().contains(x, y)) {
            return null;
        }
        Highlight best = null;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float[] pos = entryToPixel(e);
                float dx = Math.abs(pos[0] - x);
                float dy = Math.abs(pos[1] - y);
                if (dx < bestDx || dx == bestDx && dy < bestDy) {
                    bestDx = dx;
                    bestDy = dy;
                    best = new Highlight(e.getX(), e.getY(), s);
                }
            }
        }
        return best;
    }

    private void drawGridAndAxisLines(Canvas canvas) {
        RectF content = viewPortHandler.getContentRect();
        XAxis xAxis = getXAxis();
        if (xAxis.isEnabled()) {
            for (float v : xAxis.getEntries()) {
                float px = xToPixel(v);
                if (px >= content.left && px <= content.right) {
                    canvas.drawLine(px, content.top, px, content.bottom, gridPaint);
                }
            }
            float lineY = xAxis.getPosition() == XAxis.XAxisPosition.TOP ? content.top : content.bottom;
            canvas.drawLine(content.left, lineY, content.right, lineY, axisLinePaint);
        }
        YAxis gridAxis = axisLeft.isEnabled() ? axisLeft : axisRight;
        if (gridAxis.isEnabled()) {
            for (float v : axisLeft.getEntries()) {
                float py = yToPixel(v);
                canvas.drawLine(content.left, py, content.right, py, gridPaint);
            }
        }
        if (axisLeft.isEnabled()) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, axisLinePaint);
        }
        if (axisRight.isEnabled()) {
            canvas.drawLine(content.right, content.top, content.right, content.bottom, axisLinePaint);
        }
    }

    private void drawXLabels(Canvas canvas) {
        XAxis xAxis = getXAxis();
        if (!xAxis.isEnabled()) {
            return;
        }
        RectF content = viewPortHandler.getContentRect();
        applyTextStyle(labelPaint, xAxis);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        float[] entries = xAxis.getEntries();
        float step = entries.length > 1 ? entries[1] - entries[0] : xAxis.getGranularity();
        float shift = xAxis.isCenterAxisLabelsEnabled() ? step / 2f : 0f;
        float baseline = xAxis.getPosition() == XAxis.XAxisPosition.TOP
                ? content.top - dp(4f)
                : content.bottom + textHeight(xAxis) + dp(2f);
        float lastRight = -Float.MAX_VALUE;
        for (int i = 0; i < entries.length; i++) {
            float px = xToPixel(entries[i] + shift);
            if (px < content.left - 1f || px > content.right + 1f) {
                continue;
            }
            String label = xAxis.getFormattedLabel(i);
            if (label == null || label.isEmpty()) {
                continue;
            }
            float half = labelPaint.measureText(label) / 2f;
            // Labels that would run into the previous one are left out.
            if (px - half < lastRight + dp(2f)) {
                continue;
            }
            canvas.drawText(label, px, baseline, labelPaint);
            lastRight = px + half;
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        RectF content = viewPortHandler.getContentRect();
        applyTextStyle(labelPaint, axis);
        labelPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float x = left ? content.left - dp(4f) : content.right + dp(4f);
        float[] entries = axis.getEntries();
        for (int i = 0; i < entries.length; i++) {
            float py = yToPixel(entries[i]);
            if (py < content.top - 1f || py > content.bottom + 1f) {
                continue;
            }
            canvas.drawText(axis.getFormattedLabel(i), x, py + textHeight(axis) / 3f, labelPaint);
        }
    }

    private void drawLegend(Canvas canvas) {
        float textSize = dp(10f);
        labelPaint.setTextSize(textSize);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        float form = dp(8f);
        float x = viewPortHandler.getContentRect().left;
        float baseline = getHeight() - dp(8f);
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(s);
            String label = set.getLabel();
            if (label == null) {
                continue;
            }
            renderPaint.setStyle(Paint.Style.FILL);
            renderPaint.setColor(set.getColor());
            canvas.drawRect(x, baseline - form, x + form, baseline, renderPaint);
            x += form + dp(4f);
            canvas.drawText(label, x, baseline, labelPaint);
            x += labelPaint.measureText(label) + dp(12f);
        }
    }

    private float legendHeight() {
        return mData != null && mData.getDataSetCount() > 0 ? dp(10f) + dp(8f) : 0f;
    }

    private float maxLabelWidth(AxisBase axis) {
        applyTextStyle(labelPaint, axis);
        float max = 0f;
        float[] entries = axis.getEntries();
        for (int i = 0; i < entries.length; i++) {
            max = Math.max(max, labelPaint.measureText(axis.getFormattedLabel(i)));
        }
        return max;
    }

    private float textHeight(AxisBase axis) {
        return dp(axis.getTextSize());
    }

    private void applyTextStyle(Paint paint, AxisBase axis) {
        paint.setTextSize(dp(axis.getTextSize()));
        paint.setColor(axis.getTextColor());
    }

    /** The text of a value label. */
    protected String formatValue(float value) {
        return valueFormat.format(value);
    }
}
