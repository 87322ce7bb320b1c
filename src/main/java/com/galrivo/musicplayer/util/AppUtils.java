/*
 * Static helpers that work on the media database's audio rows (delete, move and rename, set as
 * ringtone, share), keep one wallpaper picture in the app's private files, load and blur pictures,
 * turn playback times into text and progress, and launch store, email and settings screens.
 * queryColumn is the single lookup behind queryPath and shareAudioFile, and it reads only the
 * first matching row. No state is kept between calls apart from constants, so the methods can be
 * called in any order.
 */
package com.galrivo.musicplayer.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import b.a.a.d;
import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.model.AudioFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AppUtils {

    /**
     * Both loadWallpaper and saveWallpaper use this name under getFilesDir, so each save replaces
     * the one stored picture.
     */
    private static final String WALLPAPER_FILE = "wallpaper.jpg";
    private static final String PUBLISHER = "Galrivo";

    public static SharedPreferences getDefaultPreferences(Context context) {
        return PreferenceHelper.getDefaultPreferences(context);
    }

    /** Deletes the song's file, if still there, and its media row. */
    public static void deleteTrack(Context context, long songId) {
        ContentResolver resolver = context.getContentResolver();
        // The path is read before the row is deleted, because once the row is gone there is
        // nothing left to look the path up in.
        String path = queryPath(resolver, songId);
        if (path != null) new File(path).delete();
        // The id is passed as a bound argument to the "=?" selection, not joined into the SQL
        // text.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + "=?",
                new String[]{String.valueOf(songId)});
    }

    /**
     * Moves the song's file to song.getFilePath() unless the caller already did, and writes the
     * new title and path into its media row; if the move fails, the row is left as it is.
     */
    public static void updateTrack(Context context, AudioFile song) {
        ContentResolver resolver = context.getContentResolver();
        File newFile = new File(song.getFilePath());
        // The old path comes from the row itself, so this lookup must happen before the row is
        // updated below.
        String oldPath = queryPath(resolver, song.getId());
        // An existing target is taken to mean the file was already moved; otherwise renameTo does
        // the move, and a false result stops here before the row is touched. Example: for a row at
        // /Music/a.mp3 and a new path of /Music/b.mp3 that does not exist yet, the file is renamed
        // and the row then gets DATA /Music/b.mp3.
        if (oldPath != null && !newFile.exists() && !new File(oldPath).renameTo(newFile))
            return;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, song.getName());
        values.put(MediaStore.Audio.Media.DATA, newFile.getPath());
        // DISPLAY_NAME holds only the last part of the path, e.g. "b.mp3".
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, newFile.getName());
        resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Media._ID + "=?",
                new String[]{String.valueOf(song.getId())});
    }

    private static String queryPath(ContentResolver resolver, long songId) {
        return queryColumn(resolver, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID, String.valueOf(songId));
    }

    /** The column of the first media row whose other column holds the value; null if there is none. */
    private static String queryColumn(ContentResolver resolver, String column, String where, String value) {
        // The projection has one column, which is why the value is read from index 0.
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{column}, where + "=?", new String[]{value}, null);
        // A query can return null instead of a cursor; this is treated the same as finding no row.
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // Closing in finally releases the cursor even if moveToFirst or getString throws.
            cursor.close();
        }
    }

    /** Makes the song the phone's default ringtone. */
    public static void setAsRingtone(Context context, AudioFile song) {
        ContentValues values = new ContentValues();
        // The row is marked IS_RINGTONE before it is made the default.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(song.getId())});
        // The content URI of the row is the audio collection URI with the song id appended as its
        // last segment.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
        try {
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            ToastUtils.showToast(context, context.getString(R.string.msg_set_as_ringtone, song.getName()), Toast.LENGTH_SHORT);
        } catch (SecurityException e) {
            // Android 6+: the user has to let the app modify system settings first
            ToastUtils.showToastById(context, R.string.msg_allow_write_settings, Toast.LENGTH_LONG);
            // Opens the write-settings page for this package so the user can grant the permission;
            // the ringtone is not set on this call.
            context.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + context.getPackageName())));
        }
    }

    /** Shares the song's entry in the media database, not its file, which Android 7+ does not let out. */
    public static void shareAudioFile(Context context, String path) {
        // A reverse lookup: it finds the _ID of the row whose DATA equals the path exactly, so a
        // path written differently finds nothing.
        String id = queryColumn(context.getContentResolver(), MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, path);
        // With no matching row the method returns without showing anything.
        if (id == null) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        // Grants the receiving app read access to the content URI for this send.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.label_share)));
    }

    public static Bitmap loadWallpaper(Context context) {
        File file = new File(context.getFilesDir(), WALLPAPER_FILE);
        // decodeFile returns null when the file cannot be decoded, so callers must handle null in
        // both cases.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public static void saveWallpaper(Context context, Bitmap bitmap) throws IOException {
        // A null picture is reported as an IOException, so callers deal with one kind of failure.
        if (bitmap == null) throw new IOException("no picture to save");
        OutputStream out = new FileOutputStream(new File(context.getFilesDir(), WALLPAPER_FILE));
        try {
            // JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    /** The picture file scaled to the screen height, blurred on request; null if it cannot be read. */
    public static Bitmap loadPicture(Context context, String path, boolean blur) {
        if (path == null) return null;
        // The target size is the screen height in pixels.
        Bitmap bitmap = new BitmapLoader(context).loadScaled(path, context.getResources().getDisplayMetrics().heightPixels);
        if (bitmap == null || !blur) return bitmap;
        // Blur by shrinking to a tenth and stretching back with filtering
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 10),
                Math.max(1, bitmap.getHeight() / 10), true);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    /** m:ss of a time in milliseconds. */
    public static String formatDuration(long millis) {
        // Integer division truncates: 125999 ms gives 125 s, shown as "2:05". Minutes never roll
        // into hours, so 3725000 ms gives "62:05".
        long seconds = millis / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /** How far (0..100) position is into duration. */
    public static int calcPercent(long position, long duration) {
        // A duration of 0 or less gives 0 instead of dividing by zero. The product is computed in
        // long, and the result is not clamped. Example: 30000 of 120000 gives 25.
        return duration > 0 ? (int) (position * 100 / duration) : 0;
    }

    /** The position in ms that a progress of percent (0..100) stands for. */
    public static int percentOfDuration(int percent, int duration) {
        // The calculation is done in long before dividing, so percent times duration cannot
        // overflow int.
        return PreferenceHelper.percentOfDuration(percent, duration);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager or no active network both count as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that exception is the false case.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openInMarket(Context context, String packageName) {
        // The same query is given once for the market: scheme and once for the web store, where it
        // needs an "apps/" prefix.
        openMarket(context, "details?id=" + packageName, "apps/details?id=" + packageName);
    }

    public static void openMarketSearch(Context context) {
        openMarket(context, "search?q=pub:" + PUBLISHER, "search?q=pub:" + PUBLISHER);
    }

    private static void openMarket(Context context, String marketPath, String webPath) {
        try {
            // ActivityNotFoundException means no app handles market: links, so the store's web
            // page is opened in a browser.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + marketPath)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/" + webPath)));
        }
    }

    public static void sendFeedbackEmail(Context context, String subject, String email) {
        // ACTION_SENDTO with a mailto: URI offers only apps that handle mailto links; the address
        // is the whole URI.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A toast is shown in place of the exception when no app can send the email.
            ToastUtils.showToastById(context, R.string.msg_no_email_app, Toast.LENGTH_SHORT);
        }
    }

    public static void hideCurrentFocusKeyboard(Activity activity) {
        // A null activity, or one with no focused view, leaves the keyboard as it is.
        View view = activity == null ? null : activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The focused view's window token tells the input method which window to hide the
            // keyboard from.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** The exit dialog shown on back at home: confirming calls listener.a(which). */
    public static void showExitDialog(Activity activity, final d listener) {
        // Cancel has a null listener, so it only dismisses the dialog.
        new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                .setMessage(R.string.msg_exit)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirm callback is skipped when listener is null; which is the
                        // dialog's positive-button id.
                        if (listener != null) listener.a(which);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }
}
