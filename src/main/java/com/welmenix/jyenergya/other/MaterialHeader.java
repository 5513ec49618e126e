package com.welmenix.jyenergya.other;

import android.content.Context;

import androidx.annotation.ColorInt;

/** The pull-to-refresh header: the material circle, whose colour setter returns this class. */
public class MaterialHeader extends com.scwang.smart.refresh.header.MaterialHeader {

    public MaterialHeader(Context context) {
        super(context);
    }

    @Override
    public MaterialHeader setColorSchemeColors(@ColorInt int... colors) {
        super.setColorSchemeColors(colors);
        return this;
    }
}
