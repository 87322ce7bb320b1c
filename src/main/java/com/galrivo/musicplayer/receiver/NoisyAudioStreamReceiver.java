/*
 * Sends a pause to PlaybackService through PlaybackController when ACTION_AUDIO_BECOMING_NOISY
 * arrives.
 */
package com.galrivo.musicplayer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.galrivo.musicplayer.player.PlaybackController;
import com.galrivo.musicplayer.util.PlaybackState;

/**
 * Pauses the music when the headphones are unplugged.
 */
public class NoisyAudioStreamReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // No pause intent is sent when PlaybackState already shows playback paused.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && !PlaybackState.isPaused)
            PlaybackController.pause(context);
    }
}
