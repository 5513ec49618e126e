// Stand-in for MPAndroidChart (com.github.mikephil.charting): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Draws each data set as a line through its entries (in list order), optionally dashed, with
 * circles on the points and the area down to the fill line filled with the set's drawable.
 */
public class LineChart extends BarLineChartBase<LineData> implements LineDataProvider {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public LineData getLineData() {
        return mData;
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (ILineDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            Path line = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                float[] p = entryToPixel(set.getEntryForIndex(i));
                if (i == 0) {
                    line.moveTo(p[0], p[1]);
                } else {
                    line.lineTo(p[0], p[1]);
                }
            }
            if (set.isDrawFilledEnabled()) {
                drawFill(canvas, set, line);
            }
            renderPaint.setStyle(Paint.Style.STROKE);
            renderPaint.setColor(set.getColor());
            // Stroke width 1.5 dp and, further down, circle radius 3 dp are fixed in this stub,
            // whereas the library takes both from the data set.
            renderPaint.setStrokeWidth(dp(1.5f));
            renderPaint.setPathEffect(set.isDashedLineEnabled() ? set.getDashPathEffect() : null);
            canvas.drawPath(line, renderPaint);
            renderPaint.setPathEffect(null);
            if (set.isDrawCirclesEnabled()) {
                renderPaint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    float[] p = entryToPixel(set.getEntryForIndex(i));
                    canvas.drawCircle(p[0], p[1], dp(3f), renderPaint);
                }
            }
        }
    }

    /**
     * Fills between the line and the fill line: the y the set's fill formatter gives, else 0 kept
     * within the left axis range.
     */
    private void drawFill(Canvas canvas, ILineDataSet set, Path line) {
        float fillY;
        if (set.getFillFormatter() != null) {
            fillY = set.getFillFormatter().getFillLinePosition(set, this);
        } else {
            fillY = Math.max(getAxisLeft().getAxisMinimum(), Math.min(getAxisLeft().getAxisMaximum(), 0f));
        }
        float fillPx = yToPixel(fillY);
        Path fill = new Path(line);
        Entry first = set.getEntryForIndex(0);
        Entry last = set.getEntryForIndex(set.getEntryCount() - 1);
        fill.lineTo(xToPixel(last.getX()), fillPx);
        fill.lineTo(xToPixel(first.getX()), fillPx);
        fill.close();
        Drawable drawable = set.getFillDrawable();
        if (drawable != null) {
            RectF content = viewPortHandler.getContentRect();
            int saveId = canvas.save();
            canvas.clipPath(fill);
            drawable.setBounds(new Rect((int) content.left, (int) content.top, (int) content.right, (int) content.bottom));
            drawable.draw(canvas);
            canvas.restoreToCount(saveId);
        } else {
            renderPaint.setStyle(Paint.Style.FILL);
            // Without a drawable this stub fills in the line colour at alpha 85, where the library
            // uses the set's own fill colour and fill alpha.
            renderPaint.setColor(set.getColor());
            renderPaint.setAlpha(85);
            canvas.drawPath(fill, renderPaint);
            renderPaint.setAlpha(255);
        }
    }

    @Override
    protected void drawValues(Canvas canvas) {
        RectF content = viewPortHandler.getContentRect();
        for (ILineDataSet set : mData.getDataSets()) {
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            valuePaint.setTextSize(dp(set.getValueTextSize()));
            // Values are tinted with the line colour here; the library uses the set's value text
            // colour.
            valuePaint.setColor(set.getColor());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float[] p = entryToPixel(e);
                if (p[0] < content.left || p[0] > content.right) {
                    continue;
                }
                canvas.drawText(formatValue(e.getY()), p[0], p[1] - dp(5f), valuePaint);
            }
        }
    }

    /**
     * A vertical line through each selected point.
     */
    @Override
    protected void drawHighlights(Canvas canvas) {
        if (!valuesToHighlight()) {
            return;
        }
        RectF content = viewPortHandler.getContentRect();
        renderPaint.setStyle(Paint.Style.STROKE);
        // Only a vertical line in a fixed colour is drawn, whereas the library uses the set's
        // highlight colour and by default adds a horizontal line too.
        renderPaint.setColor(Color.rgb(255, 187, 115));
        renderPaint.setStrokeWidth(dp(1f));
        for (Highlight h : getHighlighted()) {
            float x = xToPixel(h.getX());
            canvas.drawLine(x, content.top, x, content.bottom, renderPaint);
        }
    }
}
