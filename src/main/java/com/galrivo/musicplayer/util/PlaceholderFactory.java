package com.galrivo.musicplayer.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Makes the coloured tile shown behind an item that has no art; the colour follows the item's name.
 */
public class PlaceholderFactory {

    private static final int[] COLORS = {
            0xFF1ABC9C, 0xFF3498DB, 0xFF9B59B6, 0xFFE67E22, 0xFFE74C3C, 0xFF34495E
    };

    private final float cornerRadius;

    public PlaceholderFactory(Context context) {
        this(context, 0);
    }

    public PlaceholderFactory(Context context, int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public Drawable getPlaceholder(String name) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(COLORS[PreferenceHelper.hashBucket(name, COLORS.length)]);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }
}
