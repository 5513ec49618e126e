// Stand-in for the TitleBar library (com.hjq.bar): only the members this app calls.
package com.hjq.bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hjq.bar.style.LightBarStyle;
import com.welmenix.jyenergya.R;

/**
 * A bar with a left part (back arrow, icon or text), a centred title and a right part (text or
 * icon). Clicks on the parts go to the {@link OnTitleBarListener}. Attributes (res/values/attrs.xml):
 * title, leftTitle, rightTitle, leftIcon, rightIcon, backButton (default true).
 */
public class TitleBar extends FrameLayout implements View.OnClickListener {

    private static ITitleBarStyle sDefaultStyle;

    private final TextView mLeftView;
    private final TextView mTitleView;
    private final TextView mRightView;
    private OnTitleBarListener mListener;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ITitleBarStyle style = sDefaultStyle != null ? sDefaultStyle : new LightBarStyle();
        int height = dp(48);
        int sidePadding = dp(16);

        mTitleView = new TextView(context);
        mTitleView.setGravity(Gravity.CENTER);
        mTitleView.setSingleLine();
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        mTitleView.setTextColor(style.getTitleColor(context));
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height, Gravity.CENTER);
        // Leaves room for the side parts so that a long title does not run under them.
        titleParams.leftMargin = titleParams.rightMargin = dp(80);
        addView(mTitleView, titleParams);

        mLeftView = newSideView(context, style, sidePadding);
        addView(mLeftView, new LayoutParams(LayoutParams.WRAP_CONTENT, height, Gravity.START | Gravity.CENTER_VERTICAL));
        mRightView = newSideView(context, style, sidePadding);
        addView(mRightView, new LayoutParams(LayoutParams.WRAP_CONTENT, height, Gravity.END | Gravity.CENTER_VERTICAL));

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);
        mTitleView.setText(array.getString(R.styleable.TitleBar_title));
        Drawable leftIcon = array.getDrawable(R.styleable.TitleBar_leftIcon);
        if (leftIcon == null && array.getBoolean(R.styleable.TitleBar_backButton, true)) {
            leftIcon = style.getBackIcon(context);
        }
        setSide(mLeftView, array.getString(R.styleable.TitleBar_leftTitle), leftIcon);
        setSide(mRightView, array.getString(R.styleable.TitleBar_rightTitle), array.getDrawable(R.styleable.TitleBar_rightIcon));
        array.recycle();

        if (getBackground() == null) {
            setBackground(style.getBackground(context));
        }
        mLeftView.setOnClickListener(this);
        mTitleView.setOnClickListener(this);
        mRightView.setOnClickListener(this);
    }

    /** The style every bar created from now on takes its looks from. */
    public static void setDefaultStyle(ITitleBarStyle style) {
        sDefaultStyle = style;
    }

    public void setOnTitleBarListener(OnTitleBarListener listener) {
        mListener = listener;
    }

    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    public CharSequence getTitle() {
        return mTitleView.getText();
    }

    @Override
    public void onClick(View view) {
        if (mListener == null) {
            return;
        }
        if (view == mLeftView) {
            mListener.onLeftClick(view);
        } else if (view == mTitleView) {
            mListener.onTitleClick(view);
        } else if (view == mRightView) {
            mListener.onRightClick(view);
        }
    }

    private TextView newSideView(Context context, ITitleBarStyle style, int padding) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setSingleLine();
        view.setPadding(padding, 0, padding, 0);
        view.setCompoundDrawablePadding(dp(4));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        view.setTextColor(style.getChildColor(context));
        return view;
    }

    /** Shows the text and icon of a side part; a part with neither is hidden. */
    private static void setSide(TextView view, CharSequence text, Drawable icon) {
        view.setText(text);
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        view.setVisibility(TextUtils.isEmpty(text) && icon == null ? GONE : VISIBLE);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
