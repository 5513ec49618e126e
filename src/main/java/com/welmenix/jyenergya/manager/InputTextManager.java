package com.welmenix.jyenergya.manager;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a screen's main view (usually its submit button) enabled only while every watched field
 * holds some text.
 */
public final class InputTextManager implements TextWatcher {

    private final View mMainView;
    private final List<TextView> mViews;

    private InputTextManager(View mainView, List<TextView> views) {
        mMainView = mainView;
        mViews = views;
    }

    public static Builder with(Activity activity) {
        return new Builder();
    }

    private void notifyChanged() {
        if (mMainView == null) {
            return;
        }
        for (TextView view : mViews) {
            if (TextUtils.isEmpty(view.getText())) {
                mMainView.setEnabled(false);
                return;
            }
        }
        mMainView.setEnabled(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        notifyChanged();
    }

    public static final class Builder {

        private final List<TextView> mViews = new ArrayList<>();
        private View mMainView;

        private Builder() {}

        public Builder addView(TextView view) {
            mViews.add(view);
            return this;
        }

        /** The view to enable; if called more than once, the last view given is the one. */
        public Builder setMain(View view) {
            mMainView = view;
            return this;
        }

        /** Starts watching the fields and sets the main view's state for the text they hold now. */
        public InputTextManager build() {
            InputTextManager manager = new InputTextManager(mMainView, mViews);
            for (TextView view : mViews) {
                view.addTextChangedListener(manager);
            }
            manager.notifyChanged();
            return manager;
        }
    }
}
