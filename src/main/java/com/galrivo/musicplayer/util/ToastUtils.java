/*
 * Shows a toast from a string or a string resource, with the bg_toast drawable as its background;
 * duration is passed straight to Toast.makeText.
 */
package com.galrivo.musicplayer.util;

import android.content.Context;
import android.widget.Toast;

import com.zigmabu.mp3musical.R;

public class ToastUtils {

    public static void showToast(Context context, String message, int duration) {
        Toast toast = Toast.makeText(context, message, duration);
        toast.getView().setBackgroundResource(R.drawable.bg_toast);
        toast.show();
    }

    public static void showToastById(Context context, int resId, int duration) {
        Toast toast = Toast.makeText(context, resId, duration);
        toast.getView().setBackgroundResource(R.drawable.bg_toast);
        toast.show();
    }
}
