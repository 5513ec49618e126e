// Stand-in for the widget library (com.hjq.widget): only the members this app calls.
package com.hjq.widget.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welmenix.jyenergya.R;

/**
 * A settings row: a text on the left, a text on the right and a thin line below. The layout
 * attributes bar_leftText and bar_rightText set the two texts.
 */
public class SettingBar extends FrameLayout {

    private final TextView mLeftView;
    private final TextView mRightView;

    public SettingBar(Context context) {
        this(context, null);
    }

    public SettingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        int horizontal = dp(16);
        int vertical = dp(14);

        mLeftView = new TextView(context);
        mLeftView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mLeftView.setTextColor(Color.parseColor("#333333"));
        mLeftView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        mLeftView.setPadding(horizontal, vertical, horizontal, vertical);
        addView(mLeftView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.CENTER_VERTICAL));

        mRightView = new TextView(context);
        mRightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mRightView.setTextColor(Color.parseColor("#999999"));
        mRightView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        mRightView.setPadding(horizontal, vertical, horizontal, vertical);
        addView(mRightView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL));

        View line = new View(context);
        line.setBackgroundColor(Color.parseColor("#ECECEC"));
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 1, Gravity.BOTTOM));

        // This stub reads only the two text attributes; the library's SettingBar also reads
        // others, such as bar_leftDrawable and bar_lineVisible, and those are silently ignored
        // here.
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SettingBar);
            if (array.hasValue(R.styleable.SettingBar_bar_leftText)) {
                setLeftText(array.getText(R.styleable.SettingBar_bar_leftText));
            }
            if (array.hasValue(R.styleable.SettingBar_bar_rightText)) {
                setRightText(array.getText(R.styleable.SettingBar_bar_rightText));
            }
            array.recycle();
        }
    }

    public SettingBar setLeftText(CharSequence text) {
        mLeftView.setText(text);
        return this;
    }

    public SettingBar setRightText(CharSequence text) {
        mRightView.setText(text);
        return this;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
