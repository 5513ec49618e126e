// Stand-in for the TitleBar library (com.hjq.bar): only the members this app calls.
package com.hjq.bar.style;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.hjq.bar.ITitleBarStyle;

/** A white bar with dark texts and a dark back arrow. */
public class LightBarStyle implements ITitleBarStyle {

    @Override
    public Drawable getBackground(Context context) {
        return new ColorDrawable(Color.WHITE);
    }

    @Override
    public Drawable getBackIcon(Context context) {
        Drawable icon = AppCompatResources.getDrawable(context, androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        if (icon == null) {
            return null;
        }
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, getTitleColor(context));
        return icon;
    }

    @Override
    public int getTitleColor(Context context) {
        return Color.parseColor("#222222");
    }

    @Override
    public int getChildColor(Context context) {
        return Color.parseColor("#666666");
    }
}
