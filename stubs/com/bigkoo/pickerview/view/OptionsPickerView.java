// Stand-in for the Android-PickerView library (com.bigkoo.pickerview): only the members this app calls.
package com.bigkoo.pickerview.view;

import android.view.LayoutInflater;
import android.view.View;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.contrarywind.interfaces.IPickerViewData;
import com.contrarywind.view.WheelView;
import com.welmenix.jyenergya.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker of one item from a list. It shows the builder's layout, which holds the wheels with
 * the ids options1, options2 and options3 (only the first is used; the others are hidden); an
 * item shows its IPickerViewData text, or else its toString(). returnData() hands the position of
 * the current item to the select listener.
 */
public class OptionsPickerView<T> extends BasePickerView {

    private final View mContentView;
    private final WheelView mWheel1;
    private final List<T> mItems = new ArrayList<>();

    public OptionsPickerView(PickerOptions options) {
        super(options);
        if (options.layoutRes == 0) {
            throw new IllegalStateException("The options picker needs its layout: setLayoutRes(...)");
        }
        mContentView = LayoutInflater.from(options.context).inflate(options.layoutRes, getDialogContainerLayout(), false);
        getDialogContainerLayout().addView(mContentView);
        mWheel1 = mContentView.findViewById(R.id.options1);
        if (mWheel1 == null) {
            throw new IllegalStateException("The picker layout has no WheelView with the id options1");
        }
        hide(mContentView.findViewById(R.id.options2));
        hide(mContentView.findViewById(R.id.options3));
        if (options.customListener != null) {
            options.customListener.customLayout(mContentView);
        }
    }

    public void setPicker(List<T> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        List<String> texts = new ArrayList<>();
        for (T item : mItems) {
            texts.add(item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item));
        }
        mWheel1.setItems(texts);
    }

    /**
     * Tells the select listener which item is current. Nothing happens while the list is empty.
     */
    public void returnData() {
        if (mOptions.optionsSelectListener != null && !mItems.isEmpty()) {
            mOptions.optionsSelectListener.onOptionsSelect(mWheel1.getCurrentItem(), 0, 0, mContentView);
        }
    }

    private static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
