// Stand-in for the Android-PickerView wheel library (com.contrarywind): only the members this app calls.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of texts with the current one between two lines in the middle. Dragging
 * scrolls it, letting go (or tapping a row) settles on the nearest row, which becomes the current
 * item and is reported to the listener.
 */
public class WheelView extends View {

    /** Told when the user settles the wheel on another item. */
    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    private static final int CENTER_COLOR = Color.parseColor("#2A2A2A");
    private static final int OUTER_COLOR = Color.parseColor("#A8A8A8");
    private static final int DIVIDER_COLOR = Color.parseColor("#D5D5D5");

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDividerPaint = new Paint();
    private final List<String> mItems = new ArrayList<>();
    private final int mTouchSlop;
    private OnItemSelectedListener mListener;
    private int mCurrentItem;
    private int mVisibleCount = 5;
    private float mLineSpacingMultiplier = 2f;
    private boolean mAlphaGradient;
    /** How far the list is scrolled: 0 puts item 0 in the middle. */
    private float mScroll;
    private float mDownY;
    private float mLastY;
    private VelocityTracker mVelocityTracker;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics()));
        mDividerPaint.setColor(DIVIDER_COLOR);
        mDividerPaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setItems(List<String> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        mCurrentItem = Math.max(0, Math.min(mCurrentItem, mItems.size() - 1));
        mScroll = mCurrentItem * itemHeight();
        requestLayout();
        invalidate();
    }

    /** Moves the wheel to the item without telling the listener. */
    public void setCurrentItem(int index) {
        mCurrentItem = Math.max(0, Math.min(index, mItems.size() - 1));
        mScroll = mCurrentItem * itemHeight();
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    public void setItemsVisibleCount(int count) {
        mVisibleCount = Math.max(3, count % 2 == 0 ? count + 1 : count);
        requestLayout();
    }

    public void setLineSpacingMultiplier(float multiplier) {
        mLineSpacingMultiplier = Math.max(1f, Math.min(4f, multiplier));
        mScroll = mCurrentItem * itemHeight();
        requestLayout();
    }

    public void setAlphaGradient(boolean gradient) {
        mAlphaGradient = gradient;
        invalidate();
    }

    private float itemHeight() {
        return mTextPaint.getTextSize() * mLineSpacingMultiplier;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (String item : mItems) {
            widest = Math.max(widest, mTextPaint.measureText(item));
        }
        int width = (int) widest + getPaddingLeft() + getPaddingRight() + (int) mTextPaint.getTextSize();
        int height = (int) (itemHeight() * mVisibleCount) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float rowHeight = itemHeight();
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        canvas.drawLine(0, centerY - rowHeight / 2, getWidth(), centerY - rowHeight / 2, mDividerPaint);
        canvas.drawLine(0, centerY + rowHeight / 2, getWidth(), centerY + rowHeight / 2, mDividerPaint);
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        float half = mVisibleCount / 2f + 0.5f;
        for (int i = 0; i < mItems.size(); i++) {
            float y = centerY + i * rowHeight - mScroll;
            if (y < -rowHeight || y > getHeight() + rowHeight) {
                continue;
            }
            float distance = Math.abs(y - centerY) / rowHeight;
            mTextPaint.setColor(distance < 0.5f ? CENTER_COLOR : OUTER_COLOR);
            if (mAlphaGradient) {
                mTextPaint.setAlpha((int) (255 * Math.max(0.15f, 1f - distance / half)));
            }
            canvas.drawText(mItems.get(i), centerX, y - (metrics.ascent + metrics.descent) / 2, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mItems.isEmpty()) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        float rowHeight = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = event.getY();
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                mScroll -= event.getY() - mLastY;
                mScroll = Math.max(-rowHeight / 2, Math.min(mScroll, (mItems.size() - 1) * rowHeight + rowHeight / 2));
                mLastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int target;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(event.getY() - mDownY) < mTouchSlop) {
                    target = Math.round((mScroll + event.getY() - getHeight() / 2f) / rowHeight);
                    performClick();
                } else {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    target = Math.round((mScroll - mVelocityTracker.getYVelocity() * 0.2f) / rowHeight);
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                int before = mCurrentItem;
                setCurrentItem(target);
                if (mCurrentItem != before && mListener != null) {
                    mListener.onItemSelected(mCurrentItem);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
