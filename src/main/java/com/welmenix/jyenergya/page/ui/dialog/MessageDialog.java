/*
 * Builds a two-button message dialog: the Builder inflates the layout, keeps its four text views,
 * and its setters fill them; both buttons route to the Builder's onClick, which dismisses and
 * reports to OnListener.
 */
package com.welmenix.jyenergya.page.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.hjq.base.BaseDialog;
import com.welmenix.jyenergya.R;

/** A dialog with an optional title, a message and cancel / confirm buttons. */
public final class MessageDialog {

    private MessageDialog() {}

    public static final class Builder extends BaseDialog.Builder<Builder> implements View.OnClickListener {

        private final TextView mTitleView;
        private final TextView mMessageView;
        private final TextView mCancelView;
        private final TextView mConfirmView;
        private OnListener mListener;

        public Builder(Context context) {
            super(context);
            setContentView(R.layout.dialog_message);
            mTitleView = findViewById(R.id.tv_message_title);
            mMessageView = findViewById(R.id.tv_message_message);
            mCancelView = findViewById(R.id.tv_message_cancel);
            mConfirmView = findViewById(R.id.tv_message_confirm);
            // Both buttons share this Builder as listener, so onClick tells them apart by view
            // identity.
            mCancelView.setOnClickListener(this);
            mConfirmView.setOnClickListener(this);
        }

        /** The title shows only once set. */
        public Builder setTitle(@StringRes int id) {
            mTitleView.setText(id);
            mTitleView.setVisibility(View.VISIBLE);
            return this;
        }

        public Builder setMessage(@StringRes int id) {
            mMessageView.setText(id);
            return this;
        }

        public Builder setMessage(CharSequence text) {
            mMessageView.setText(text);
            return this;
        }

        public Builder setConfirm(CharSequence text) {
            mConfirmView.setText(text);
            return this;
        }

        public Builder setCancel(CharSequence text) {
            mCancelView.setText(text);
            return this;
        }

        public Builder setListener(OnListener listener) {
            mListener = listener;
            return this;
        }

        /** Either button closes the dialog, then tells the listener which one it was. */
        @Override
        public void onClick(View view) {
            // Dismissing comes first, so the dialog is already closed when the listener runs, and
            // it closes even with no listener set.
            dismiss();
            if (mListener == null) {
                return;
            }
            if (view == mConfirmView) {
                mListener.onConfirm(getDialog());
            } else {
                mListener.onCancel(getDialog());
            }
        }
    }

    public interface OnListener {

        void onConfirm(BaseDialog dialog);

        /**
         * onCancel defaults to doing nothing, so a caller can implement only onConfirm, e.g. as a
         * lambda, since OnListener then has one abstract method.
         */
        default void onCancel(BaseDialog dialog) {}
    }
}
