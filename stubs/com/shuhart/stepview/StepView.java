// Stand-in for the StepView library (com.shuhart.stepview): only the members this app calls.
package com.shuhart.stepview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of numbered steps joined by lines, each with its name below. Steps before the current one
 * are shown done (a tick), the current one is filled and its name bold, later ones are grey.
 */
public class StepView extends LinearLayout {

    private static final int ACCENT = Color.parseColor("#24AD9D");
    private static final int PENDING = Color.parseColor("#CCCCCC");
    private static final int TEXT = Color.parseColor("#999999");

    private final List<String> mSteps = new ArrayList<>();
    private int mCurrentStep;

    public StepView(Context context) {
        this(context, null);
    }

    public StepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setSteps(List<String> steps) {
        mSteps.clear();
        if (steps != null) {
            mSteps.addAll(steps);
        }
        mCurrentStep = Math.max(0, Math.min(mCurrentStep, mSteps.size() - 1));
        render(false);
    }

    /**
     * Makes the given step (counted from 0) the current one.
     */
    public void go(int step, boolean animate) {
        if (mSteps.isEmpty()) {
            return;
        }
        // A step outside the list is clamped here to the first or last step in this stub, unlike
        // the StepView library, which ignores a step out of range.
        mCurrentStep = Math.max(0, Math.min(step, mSteps.size() - 1));
        render(animate);
    }

    private void render(boolean animate) {
        removeAllViews();
        int circleSize = dp(24);
        int lineHeight = dp(2);
        for (int i = 0; i < mSteps.size(); i++) {
            boolean done = i < mCurrentStep;
            boolean current = i == mCurrentStep;

            LinearLayout column = new LinearLayout(getContext());
            column.setOrientation(VERTICAL);
            column.setGravity(Gravity.CENTER_HORIZONTAL);

            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(line(i > 0, i <= mCurrentStep), new LayoutParams(0, lineHeight, 1));

            TextView circle = new TextView(getContext());
            circle.setGravity(Gravity.CENTER);
            circle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            circle.setText(done ? "\u2713" : String.valueOf(i + 1));
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            if (done || current) {
                shape.setColor(ACCENT);
                circle.setTextColor(Color.WHITE);
            } else {
                shape.setColor(Color.WHITE);
                shape.setStroke(dp(1), PENDING);
                circle.setTextColor(PENDING);
            }
            circle.setBackground(shape);
            row.addView(circle, new LayoutParams(circleSize, circleSize));
            row.addView(line(i < mSteps.size() - 1, i < mCurrentStep), new LayoutParams(0, lineHeight, 1));
            column.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            TextView label = new TextView(getContext());
            label.setGravity(Gravity.CENTER);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            label.setText(mSteps.get(i));
            label.setTextColor(current ? ACCENT : TEXT);
            label.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            LayoutParams labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = dp(6);
            column.addView(label, labelParams);

            addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

            if (current && animate) {
                circle.setScaleX(0.6f);
                circle.setScaleY(0.6f);
                circle.animate().scaleX(1f).scaleY(1f).setDuration(250).start();
            }
        }
    }

    private View line(boolean visible, boolean reached) {
        View line = new View(getContext());
        line.setBackgroundColor(reached ? ACCENT : PENDING);
        line.setVisibility(visible ? VISIBLE : INVISIBLE);
        return line;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
