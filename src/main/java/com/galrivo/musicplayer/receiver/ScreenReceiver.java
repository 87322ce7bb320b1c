/*
 * On screen-off, starts LockService with ACTION_OPEN_LOCK_SCREEN when PlaybackState shows a song
 * playing and the lock screen preference is set.
 */
package com.galrivo.musicplayer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galrivo.musicplayer.service.LockService;
import com.galrivo.musicplayer.util.PlaybackState;
import com.galrivo.musicplayer.util.PreferenceHelper;

/**
 * Shows the lock screen overlay when the screen goes off while music plays and the lock screen is enabled.
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) return;
        // Counts as playing only when playback is not paused and currentIndex points inside the
        // playlist. An empty playlist, or an index of -1, gives false.
        boolean playing = !PlaybackState.isPaused && PlaybackState.currentIndex >= 0
                && PlaybackState.currentIndex < PlaybackState.playlist.size();
        // The preference defaults to false, so the overlay stays off until it is enabled.
        if (playing && PreferenceHelper.getDefaultPreferences(context).getBoolean("pref_enable_lock_screen", false)) {
            Intent lock = new Intent(context, LockService.class);
            lock.setAction(LockService.ACTION_OPEN_LOCK_SCREEN);
            context.startService(lock);
        }
    }
}
