package com.welmenix.jyenergya.other;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.hjq.bar.style.LightBarStyle;
import com.welmenix.jyenergya.R;

/** The app's title bars: light, with the side texts in the app's primary colour. */
public class TitleBarStyle extends LightBarStyle {

    @Override
    public int getChildColor(Context context) {
        return ContextCompat.getColor(context, R.color.colorPrimary);
    }
}
