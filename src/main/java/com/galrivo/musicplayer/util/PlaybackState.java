package com.galrivo.musicplayer.util;

import com.galrivo.musicplayer.model.AudioFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaybackState {
    public static boolean isLoading = false;
    public static List<AudioFile> playlist = new ArrayList<>(); // Current playing list
    public static List<Integer> shuffleOrder = new ArrayList<>(); // Current index of list while shuffle mode is turned on

    public static long currentSongId = -1;
    public static long savedSongId = -1;
    public static int currentIndex = -1;


    public static int repeatMode = AppConstants.REPEAT_MODE_OFF;
    public static String lastError = null;
    public static boolean isPrepared = false;
    public static boolean isPlaying = true;
    public static boolean shuffleEnabled = false;

    public static boolean repeatEnabled = false;
    public static boolean isSleepTimerOn = false;
    public static boolean isNotificationShown = false;
    public static boolean playbackActive = false;

    public static void rebuildShuffleOrder() {
        if (shuffleEnabled) {
            shuffleOrder.clear();
            for (int i = 0; i < playlist.size(); i++) {
                shuffleOrder.add(i);
            }
            Collections.shuffle(shuffleOrder);

            // If playing the song, remove it from shuffled lists.
            if (currentIndex != -1) shuffleOrder.remove((Integer) currentIndex);
        } else {
            shuffleOrder.clear();
        }
    }
}
