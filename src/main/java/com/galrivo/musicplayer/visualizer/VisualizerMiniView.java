/*
 * Draws sixteen bars whose heights come from VisualizerView.level, applied to the latest waveform
 * passed to updateWaveform.
 */
package com.galrivo.musicplayer.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The lock screen's small visualizer: a row of bars rising from the bottom.
 */
public class VisualizerMiniView extends View {

    private static final int BAR_COUNT = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte[] waveform;

    public VisualizerMiniView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void updateWaveform(byte[] waveform) {
        this.waveform = waveform;
        // postInvalidate lets the waveform arrive from a thread other than the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barWidth = getWidth() / (float) BAR_COUNT;
        for (int i = 0; i < BAR_COUNT; i++) {
            // Bars are at least 1 pixel high, so silence or a null waveform still shows a thin
            // row. A level of 0.5 in a 40-pixel view gives a 20-pixel bar.
            float height = Math.max(1, VisualizerView.level(waveform, i, BAR_COUNT) * getHeight());
            canvas.drawRect(i * barWidth + 1, getHeight() - height, (i + 1) * barWidth - 1, getHeight(), paint);
        }
    }
}
