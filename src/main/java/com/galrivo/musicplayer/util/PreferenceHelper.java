package com.galrivo.musicplayer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper {

    // Folder path -> number of songs in it, rewritten by MediaHelper on each full song query
    private static final String MUSIC_FOLDERS = "music_folders";

    public static SharedPreferences getDefaultPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getMusicPreferences(Context context) {
        return context.getSharedPreferences(MUSIC_FOLDERS, Context.MODE_PRIVATE);
    }

    /**
     * A stable index in [0, count) for a text, used to pick one of several default arts.
     */
    public static int hashBucket(String text, int count) {
        if (text == null || count <= 0) return 0;
        return (text.hashCode() & 0x7fffffff) % count;
    }

    /**
     * The position in ms that a seek bar progress (0..100) stands for.
     */
    public static int percentOfDuration(int percent, int duration) {
        return (int) ((long) percent * duration / 100);
    }
}
