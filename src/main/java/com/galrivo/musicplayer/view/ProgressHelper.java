package com.galrivo.musicplayer.view;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressHelper {

    /**
     * Shows a spinning, not cancelable progress dialog with the message and returns it for dismissing.
     */
    public static ProgressDialog showProgress(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
