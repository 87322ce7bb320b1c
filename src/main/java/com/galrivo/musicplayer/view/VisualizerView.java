/*
 * Turns a byte waveform into a polyline. updateWaveform stores the array and redraws, and onDraw
 * spreads the samples evenly across the width, or draws a flat middle line when there are fewer
 * than two.
 */
package com.galrivo.musicplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the last captured waveform (unsigned 8-bit samples) as a line across the view.
 */
public class VisualizerView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte[] waveform;
    private float[] points;

    public VisualizerView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void updateWaveform(byte[] bytes) {
        waveform = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float middle = getHeight() / 2f;
        if (waveform == null || waveform.length < 2) {
            canvas.drawLine(0, middle, getWidth(), middle, paint);
            return;
        }
        // The array holds four floats per segment and is reused while the sample count stays the
        // same.
        if (points == null || points.length != (waveform.length - 1) * 4) {
            points = new float[(waveform.length - 1) * 4];
        }
        float step = getWidth() / (float) (waveform.length - 1);
        for (int i = 0; i < waveform.length - 1; i++) {
            points[i * 4] = i * step;
            // Adding 128 and casting back to byte recentres the unsigned sample. Sample 128
            // becomes 0 on the middle line, 255 becomes 127 near the top, and 0 becomes -128 at
            // the bottom.
            points[i * 4 + 1] = middle - (byte) (waveform[i] + 128) * middle / 128;
            points[i * 4 + 2] = (i + 1) * step;
            points[i * 4 + 3] = middle - (byte) (waveform[i + 1] + 128) * middle / 128;
        }
        canvas.drawLines(points, paint);
    }
}
