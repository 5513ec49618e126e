package com.welmenix.jyenergya.other;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.scwang.smart.refresh.footer.BallPulseFooter;
import com.welmenix.jyenergya.R;

/** The load-more footer: pulsing balls in the app's primary colour. */
public class SmartBallPulseFooter extends BallPulseFooter {

    public SmartBallPulseFooter(Context context) {
        super(context);
        setAnimatingColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }
}
