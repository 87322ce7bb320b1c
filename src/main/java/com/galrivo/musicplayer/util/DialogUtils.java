/*
 * Builds the app's alert dialogs, all styled with AppCompatAlertDialogStyle. showConfirmDialog and
 * showMessageDialog share one builder from messageDialog, and the confirm one adds a Cancel
 * button. showInputDialog trims and checks the typed text before passing it on.
 * showSleepTimerDialog reads and writes the sleep timer preferences and tells PlaybackService when
 * a timer should start or stop.
 */
package com.galrivo.musicplayer.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.service.PlaybackService;

public class DialogUtils {

    /**
     * Upper end of the sleep timer picker, so the timer ranges over 0 to 180 minutes.
     */
    private static final int MAX_SLEEP_MINUTES = 180;

    /**
     * Called only when OK is pressed; Cancel or dismissing the dialog calls nothing.
     */
    public interface ConfirmListener {
        void onConfirm();
    }

    public interface InputCallback {
        void onInput(String text);
    }

    /** OK / Cancel; OK calls the listener. */
    public static void showConfirmDialog(Context context, String title, String message, final ConfirmListener listener) {
        messageDialog(context, title, message, listener)
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    /** A message with an OK button; OK calls the listener, which may be null. */
    public static void showMessageDialog(Context context, String title, String message, final ConfirmListener listener) {
        messageDialog(context, title, message, listener).show();
    }

    /**
     * Shared by both message dialogs; returning the builder lets the caller add a Cancel button
     * before show().
     */
    private static AlertDialog.Builder messageDialog(Context context, String title, String message, final ConfirmListener listener) {
        return new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onConfirm();
                    }
                });
    }

    /** Asks for a text; an empty one is refused with emptyMessage, any other goes to the callback. */
    public static void showInputDialog(final Context context, String title, final String emptyMessage, final InputCallback callback) {
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding spaces are trimmed, so a text of only spaces counts as
                        // empty. The dialog closes on OK in either case, so after the toast the
                        // user has to open it again.
                        String text = input.getText().toString().trim();
                        if (text.isEmpty())
                            ToastUtils.showToast(context, emptyMessage, Toast.LENGTH_SHORT);
                        else if (callback != null)
                            callback.onInput(text);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    /**
     * The user picks the minutes after which PlaybackService stops playing; 0 cancels the timer.
     */
    public static void showSleepTimerDialog(final Context context) {
        final SharedPreferences prefs = PreferenceHelper.getDefaultPreferences(context);
        final boolean timerOn = prefs.getBoolean("pref_enable_timer", false);
        final NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(MAX_SLEEP_MINUTES);
        // Minutes stored while the timer is off are ignored, and the picker starts at 0 instead.
        picker.setValue(timerOn ? prefs.getInt("pref_time_countdown", 0) : 0);
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle("Sleep timer (minutes, 0 = off)")
                .setView(picker)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int minutes = picker.getValue();
                        // The preferences alone carry the chosen minutes and the on/off flag,
                        // since the intent below has no extras. A choice of 0 stores the timer as
                        // off.
                        prefs.edit()
                                .putInt("pref_time_countdown", minutes)
                                .putBoolean("pref_enable_timer", minutes > 0)
                                .apply();
                        // With no timer running there is nothing for 0 to cancel
                        if (minutes > 0 || timerOn) {
                            // Example: with the timer off, picking 30 stores 30 and on, then sends
                            // ACTION_TIME_COUNTDOWN, while picking 0 stores off and sends nothing.
                            Intent intent = new Intent(context, PlaybackService.class);
                            intent.setAction(AppConstants.ACTION_TIME_COUNTDOWN);
                            context.startService(intent);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }
}
