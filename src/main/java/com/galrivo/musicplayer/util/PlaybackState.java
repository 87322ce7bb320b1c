/*
 * Holds the player's shared state as mutable static fields read and written from anywhere in the
 * app: the current playlist and index, pause, preparation and notification flags, and shuffle and
 * repeat settings. NotificationHelper reads playlist, currentIndex and isPaused to build its
 * notification. rebuildShuffleOrder turns shuffleOrder into a random permutation of playlist
 * positions that leaves out the current one. The result reflects the playlist and index as they
 * stand at the time of the call.
 */
package com.galrivo.musicplayer.util;

import com.galrivo.musicplayer.model.AudioFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaybackState {
    public static boolean isLoading = false;
    public static List<AudioFile> playlist = new ArrayList<>(); // Current playing list
    public static List<Integer> shuffleOrder = new ArrayList<>(); // Current index of list while shuffle mode is turned on

    public static long songListId = -1;
    public static long playingSongId = -1;
    /**
     * -1 means no current song. NotificationHelper indexes playlist with this value directly.
     */
    public static int currentIndex = -1;


    public static int songListType = AppConstants.REPEAT_MODE_OFF;
    public static String folderPath = null;
    public static boolean isPrepared = false;
    public static boolean isPaused = true;
    public static boolean shuffleEnabled = false;

    public static boolean repeatOne = false;
    public static boolean repeatAll = false;
    public static boolean isNotificationShown = false;
    public static boolean playbackActive = false;

    /**
     * For a playlist of 4 with currentIndex 2, the result is a shuffle of 0 to 3 with 2 removed,
     * leaving three entries. With shuffle off, the list is just emptied.
     */
    public static void rebuildShuffleOrder() {
        if (shuffleEnabled) {
            shuffleOrder.clear();
            for (int i = 0; i < playlist.size(); i++) {
                shuffleOrder.add(i);
            }
            // Collections.shuffle draws from its own default random source, so each rebuild gives
            // a new order. The Integer cast in the removal below selects remove(Object), which
            // drops the value currentIndex rather than the element at that position.
            Collections.shuffle(shuffleOrder);

            // If playing the song, remove it from shuffled lists.
            if (currentIndex != -1) shuffleOrder.remove((Integer) currentIndex);
        } else {
            shuffleOrder.clear();
        }
    }
}
