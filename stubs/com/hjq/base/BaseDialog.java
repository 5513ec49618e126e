// Stand-in for the base library (com.hjq.base): only the members this app calls.
package com.hjq.base;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatDialog;

/** A dialog built by a {@link Builder} from a layout. */
public class BaseDialog extends AppCompatDialog {

    public BaseDialog(Context context) {
        super(context);
    }

    /** Holds the content view of the dialog to come; subclasses add their own setters. */
    public static class Builder<B extends Builder<?>> {

        private final Context mContext;
        private View mContentView;
        private BaseDialog mDialog;

        public Builder(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }

        @SuppressWarnings("unchecked")
        public B setContentView(@LayoutRes int layoutId) {
            // A throw-away parent gives the root its layout parameters without attaching it.
            mContentView = LayoutInflater.from(mContext).inflate(layoutId, new FrameLayout(mContext), false);
            return (B) this;
        }

        public <V extends View> V findViewById(@IdRes int id) {
            return mContentView.findViewById(id);
        }

        /** Shows the dialog, creating it on the first call; a finishing activity gets none. */
        public BaseDialog show() {
            if (mContext instanceof Activity && (((Activity) mContext).isFinishing() || ((Activity) mContext).isDestroyed())) {
                return mDialog;
            }
            if (mDialog == null) {
                mDialog = new BaseDialog(mContext);
                // Keeps the size the layout asks for instead of filling the window.
                mDialog.setContentView(mContentView, mContentView.getLayoutParams());
            }
            mDialog.show();
            return mDialog;
        }

        public BaseDialog getDialog() {
            return mDialog;
        }

        public void dismiss() {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }
    }
}
