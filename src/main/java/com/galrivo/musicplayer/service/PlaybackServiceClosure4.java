package com.galrivo.musicplayer.service;

import android.media.audiofx.Visualizer;

import com.galrivo.musicplayer.fragment.EqualizerFragment;

class PlaybackServiceClosure4 implements Visualizer.OnDataCaptureListener {

    final PlaybackService service;

    PlaybackServiceClosure4(PlaybackService playbackService) {
        this.service = playbackService;
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int i) {
        if (EqualizerFragment.visualizerHandler != null)
            EqualizerFragment.visualizerHandler.sendMessage(EqualizerFragment.visualizerHandler.obtainMessage(EqualizerFragment.MSG_VISUALIZER_DATA, bytes));
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int i) {

    }
}
