package com.galrivo.musicplayer.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The visualizer page: bars, mirrored about the middle, as loud as each slice of the last waveform.
 */
public class VisualizerView extends View {

    private static final int BAR_COUNT = 32;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte[] waveform;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    /** Takes its waveform from VisualizerManager from now on. */
    public void start() {
        VisualizerManager.getInstance().attach(this);
        invalidate();
    }

    public void updateWaveform(byte[] waveform) {
        this.waveform = waveform;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barWidth = getWidth() / (float) BAR_COUNT;
        float middle = getHeight() / 2f;
        for (int i = 0; i < BAR_COUNT; i++) {
            float half = Math.max(1, level(waveform, i, BAR_COUNT) * middle);
            canvas.drawRect(i * barWidth + 1, middle - half, (i + 1) * barWidth - 1, middle + half, paint);
        }
    }

    /**
     * Mean loudness (0..1) of slice `bar` of `bars` of an unsigned 8-bit waveform; 0 without one.
     */
    static float level(byte[] waveform, int bar, int bars) {
        if (waveform == null || waveform.length < bars) {
            return 0;
        }
        int size = waveform.length / bars;
        int sum = 0;
        for (int i = bar * size; i < (bar + 1) * size; i++) {
            sum += Math.abs((waveform[i] & 0xFF) - 128);
        }
        return sum / (128f * size);
    }
}
