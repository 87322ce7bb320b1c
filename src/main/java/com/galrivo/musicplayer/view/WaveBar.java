/*
 * Animates by redrawing itself. setPlaying stores the state and triggers onDraw, which, while
 * playing, advances the phase and schedules the next frame 100 ms later. The loop therefore stops
 * on its own after setPlaying(false).
 */
package com.galrivo.musicplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Three small equalizer bars on the playing song: they bounce while it plays and rest when paused.
 */
public class WaveBar extends View {

    private static final int BAR_COUNT = 3;
    private static final long FRAME_DELAY_MS = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean playing = false;
    private float phase = 0;

    public WaveBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFF4081);
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The width splits into five equal slots, with bars in slots 0, 2 and 4 and gaps between.
        float barWidth = getWidth() / (BAR_COUNT * 2f - 1);
        for (int i = 0; i < BAR_COUNT; i++) {
            // Levels run from 0.25 to 1 of the height, and each bar is offset by 1.3 radians so
            // they move out of step.
            float level = playing ? 0.25f + 0.75f * Math.abs((float) Math.sin(phase + i * 1.3f)) : 0.25f;
            float left = i * 2 * barWidth;
            canvas.drawRect(left, getHeight() * (1 - level), left + barWidth, getHeight(), paint);
        }
        if (playing) {
            phase += 0.35f;
            postInvalidateDelayed(FRAME_DELAY_MS);
        }
    }
}
