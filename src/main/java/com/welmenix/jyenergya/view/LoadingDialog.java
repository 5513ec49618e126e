/*
 * Wraps a non-cancelable, untitled dialog that shows a spinning icon with a message. The
 * constructor builds the dialog and starts the rotation once. showLoading and hideLoading post
 * their work to the main thread, so callers on any thread can use them; showLoading fills in the
 * text and shows the dialog only if it is not already showing and its activity is still alive.
 */
package com.welmenix.jyenergya.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmenix.jyenergya.R;

public class LoadingDialog {

    private Dialog loadingDialog;
    /**
     * Bound to the main looper: every show and hide runs on the UI thread, in the order the
     * requests were posted.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());


    public LoadingDialog(Context context) {

        // A dialog needs an activity window to attach to, so any other context is rejected up
        // front.
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("Context must be an instance of Activity");
        }

        loadingDialog = new Dialog(context);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(R.layout.loading_dialog);


        // load animation
        ImageView ivReFresh = loadingDialog.findViewById(R.id.ivReFresh);
        // A pivot at half its own width and height spins the icon about its center, one full turn
        // per 1000 ms, repeating forever at constant speed.
        RotateAnimation rotateAnimation = new RotateAnimation(
                0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        ivReFresh.startAnimation(rotateAnimation);


        ImageView closeButton = loadingDialog.findViewById(R.id.close_button);
        closeButton.setOnClickListener(v -> hideLoading());
    }

    public void showLoading(final String message) {
        mainHandler.post(() -> {
            if (loadingDialog != null) {
                Context context = loadingDialog.getContext();
                // Once the activity is finishing or destroyed, the dialog has no live window to
                // show in, so the request is dropped.
                if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
                    return;
                }
                if (!loadingDialog.isShowing()) {
                    TextView loadingText = loadingDialog.findViewById(R.id.loading_text);
                    // A null message falls back to the default text.
                    loadingText.setText(message != null ? message : "Loading...");

                    // The window token can still be gone after the checks above; the error is
                    // printed and the dialog stays hidden.
                    try {
                        loadingDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void hideLoading() {
        mainHandler.post(() -> {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        });
    }
}
