package com.welmenix.jyenergya.page.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.hjq.base.BaseDialog;
import com.welmenix.jyenergya.R;

/**
 * Shows an agreement text in a scrolling box with a close and an agree button. Only agreeing is
 * reported; closing just dismisses the dialog.
 */
public final class AgreementDialog {

    private AgreementDialog() {}

    public static final class Builder extends BaseDialog.Builder<Builder> {

        private final TextView mContentView;
        private String mContent;
        private OnListener mListener;

        public Builder(Context context) {
            super(context);
            setContentView(R.layout.dialog_agreement);
            mContentView = findViewById(R.id.tv_agreement_content);
            View closeView = findViewById(R.id.tv_agreement_close);
            closeView.setOnClickListener(view -> dismiss());
            View agreeView = findViewById(R.id.tv_agreement_agree);
            agreeView.setOnClickListener(view -> {
                dismiss();
                if (mListener != null) {
                    mListener.onConfirm(getDialog(), mContent);
                }
            });
        }

        /** The text to show; null shows an empty box. */
        public Builder setContent(String content) {
            mContent = content;
            mContentView.setText(content);
            return this;
        }

        public Builder setListener(OnListener listener) {
            mListener = listener;
            return this;
        }
    }

    public interface OnListener {

        void onConfirm(BaseDialog dialog, String content);
    }
}
