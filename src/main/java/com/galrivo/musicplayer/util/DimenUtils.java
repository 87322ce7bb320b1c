/*
 * Converts between dp, sp and pixels using the display metrics of a given Context or of the system
 * resources, and reads an activity's display width in pixels. The class exposes only static
 * methods and blocks instantiation with a private constructor.
 */
package com.galrivo.musicplayer.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Utils used to convert dimension.
 */
public class DimenUtils {

    private DimenUtils() {
        // Do nothing
    }

    /**
     * Transform dp to pixel
     */
    public static int dpToPx(Context context, int dpValue) {
        // Rounds to nearest: at density 1.5, 5 dp becomes round(7.5) = 8 px.
        return Math.round(dpValue * getDensity(context));
    }

    /**
     * Transform pixel to dp
     */
    public static int pxToDp(Context context, int pxValue) {
        // Also rounded, so a round trip can drift: 8 px at density 1.5 gives round(5.33) = 5 dp.
        return Math.round(pxValue / getDensity(context));
    }

    /**
     * Transform sp to pixel
     */
    public static int spToPx(Context context, float spValue) {
        // Truncates instead of rounding, and sp follows the user's font scale as well as the
        // density.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, spValue,
                context.getResources().getDisplayMetrics());
    }

    // to get the screen density
    private static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int dimensionToPixels(int dimension, float value) {
        // dimension is a TypedValue.COMPLEX_UNIT_* code. No Context is needed because the system
        // resources' metrics are used rather than an activity's.
        return (int) TypedValue.applyDimension(dimension, value, Resources.getSystem().getDisplayMetrics());
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
}
