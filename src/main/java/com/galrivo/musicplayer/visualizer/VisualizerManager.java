/*
 * Keeps one shared Visualizer, created by setup or setAudioSessionId when none exists or the
 * session id changes, and forwards each captured waveform to at most one full view and one mini
 * view. A capture is replaced by null while the music stream volume is 0. stop and release also
 * push null, so both views fall back to their empty drawing. release frees the capture, and a
 * later setAudioSessionId creates a new one.
 */
package com.galrivo.musicplayer.visualizer;

import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.util.Log;

/**
 * Captures the waveform of the player's audio session with one android.media.audiofx.Visualizer
 * and hands each capture to the attached views (the visualizer page and the lock screen).
 * The waveform goes flat while stopped or while the music stream is muted.
 */
public class VisualizerManager {

    private static final String TAG = "VisualizerManager";

    private static VisualizerManager instance;

    private Visualizer visualizer;
    private int audioSessionId;
    private AudioManager audioManager;
    private VisualizerView fullView;
    private VisualizerMiniView miniView;

    public static synchronized VisualizerManager getInstance() {
        if (instance == null) {
            instance = new VisualizerManager();
        }
        return instance;
    }

    public void setup(AudioManager audioManager, int audioSessionId) {
        this.audioManager = audioManager;
        setAudioSessionId(audioSessionId);
    }

    /**
     * Captures the given session (a new Visualizer when the session changes) and enables the capture.
     */
    public void setAudioSessionId(int audioSessionId) {
        if (visualizer == null || this.audioSessionId != audioSessionId) {
            release();
            // The id is stored before the attempt, but on failure visualizer stays null, so a
            // later call with the same id tries again.
            this.audioSessionId = audioSessionId;
            try {
                visualizer = new Visualizer(audioSessionId);
                // Uses the largest capture size the device allows, at half the maximum capture
                // rate, with waveform capture on and FFT capture off.
                visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
                visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                    @Override
                    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                        boolean muted = audioManager != null
                                && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
                        sendWaveform(muted ? null : waveform);
                    }

                    @Override
                    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                    }
                }, Visualizer.getMaxCaptureRate() / 2, true, false);
            } catch (RuntimeException e) {
                Log.w(TAG, "No visualizer for session " + audioSessionId, e);
                if (visualizer != null) {
                    visualizer.release();
                    visualizer = null;
                }
                return;
            }
        }
        // Reached on every successful call, so an existing visualizer for the same session is just
        // re-enabled after stop.
        visualizer.setEnabled(true);
    }

    public void attach(VisualizerView view) {
        // Only one view of each kind is held; attaching another replaces it.
        fullView = view;
    }

    public void attachView(VisualizerMiniView view) {
        miniView = view;
    }

    public void stop() {
        if (visualizer != null) {
            visualizer.setEnabled(false);
        }
        sendWaveform(null);
    }

    public void release() {
        stop();
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }

    private void sendWaveform(byte[] waveform) {
        if (fullView != null) {
            fullView.updateWaveform(waveform);
        }
        if (miniView != null) {
            miniView.updateWaveform(waveform);
        }
    }
}
