package com.galrivo.musicplayer.player;

import android.content.Context;
import android.content.Intent;

import com.galrivo.musicplayer.service.PlaybackService;
import com.galrivo.musicplayer.util.AppConstants;

/**
 * Sends PlaybackService the intents its handleIntent reads. The queue itself lives in PlaybackState.
 */
public class PlaybackController {

    /** Plays PlaybackState's current song, or resumes it when paused. */
    public static void play(Context context) {
        send(context, new Intent(context, PlaybackService.class).setAction(AppConstants.ACTION_PLAY));
    }

    /** Starts PlaybackState's list (id songListId) in shuffled order, at a random song. */
    public static void play(Context context, long songListId) {
        playShuffle(context, songListId);
    }

    public static void pause(Context context) {
        send(context, new Intent(context, PlaybackService.class).setAction(AppConstants.ACTION_PAUSE));
    }

    public static void playNext(Context context) {
        send(context, new Intent(context, PlaybackService.class).setAction(AppConstants.ACTION_NEXT));
    }

    public static void playPrevious(Context context) {
        send(context, new Intent(context, PlaybackService.class).setAction(AppConstants.ACTION_PREVIOUS));
    }

    public static void playShuffle(Context context, long songListId) {
        playShuffleInFolder(context, songListId, null);
    }

    /** Shuffled play of a list; folderPath is the folder a folder list (type 8) was made from. */
    public static void playShuffleInFolder(Context context, long songListId, String folderPath) {
        Intent intent = new Intent(context, PlaybackService.class).setAction(AppConstants.ACTION_PLAY_SHUFFLE);
        intent.putExtra("song_list_id", songListId);
        intent.putExtra("path_folder", folderPath);
        send(context, intent);
    }

    private static void send(Context context, Intent intent) {
        if (context != null)
            context.startService(intent);
    }
}
