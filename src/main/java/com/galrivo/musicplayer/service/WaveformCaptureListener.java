/*
 * Forwards each waveform the Visualizer captures to the equalizer screen by posting it as a
 * message on EqualizerFragment's static handler; FFT captures do nothing.
 */
package com.galrivo.musicplayer.service;

import android.media.audiofx.Visualizer;

import com.galrivo.musicplayer.fragment.EqualizerFragment;

class WaveformCaptureListener implements Visualizer.OnDataCaptureListener {

    final PlaybackService service;

    WaveformCaptureListener(PlaybackService playbackService) {
        this.service = playbackService;
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
        // The handler is a static field that can be null, so a capture that arrives while it is
        // unset is dropped.
        if (EqualizerFragment.visualizerHandler != null)
            EqualizerFragment.visualizerHandler.sendMessage(EqualizerFragment.visualizerHandler.obtainMessage(EqualizerFragment.MSG_VISUALIZER_DATA, waveform));
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {

    }
}
