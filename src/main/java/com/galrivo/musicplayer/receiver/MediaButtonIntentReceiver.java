/*
 * Turns media button broadcasts into PlaybackController calls. Play, pause, next and previous keys
 * map straight across. The headset and play/pause keys are counted over a CLICK_DELAY window, so
 * one press toggles playback and several presses skip.
 */
package com.galrivo.musicplayer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.galrivo.musicplayer.player.PlaybackController;
import com.galrivo.musicplayer.util.PlaybackState;

/**
 * Media buttons where the media session does not take them: one headset press toggles play/pause,
 * two or more quick presses skip to the next song.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    private static final long CLICK_DELAY = 500;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Static because each broadcast is handled by a new receiver object. It is touched only on the
     * main thread, by onReceive and the handler.
     */
    private static int clickCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only ACTION_DOWN is counted, so a press and its release count once.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return;
        final Context appContext = context.getApplicationContext();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Only the first press posts the check; later presses within CLICK_DELAY just
                // raise the count. Example: two presses 200 ms apart leave clickCount at 2 when
                // the check runs, so it skips. A single press toggles according to isPaused.
                if (++clickCount == 1) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (clickCount >= 2)
                                PlaybackController.playNext(appContext);
                            else if (PlaybackState.isPaused)
                                PlaybackController.play(appContext);
                            else
                                PlaybackController.pause(appContext);
                            // Reset after acting, so the next press starts a new window.
                            clickCount = 0;
                        }
                    }, CLICK_DELAY);
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                PlaybackController.play(appContext);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                PlaybackController.pause(appContext);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                PlaybackController.playNext(appContext);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                PlaybackController.playPrevious(appContext);
                break;
            default:
                // Unhandled keys return before the abort, leaving the broadcast to other
                // receivers.
                return;
        }
        // abortBroadcast applies only to ordered broadcasts, hence the check.
        if (isOrderedBroadcast())
            abortBroadcast();
    }
}
