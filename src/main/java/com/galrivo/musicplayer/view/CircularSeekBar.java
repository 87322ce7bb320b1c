/*
 * Draws a circular seek control and turns touches on it into progress values. onDraw paints a
 * faint full ring, a white arc from the top whose sweep is the progress share of 360 degrees, and
 * a thumb at the arc's end. onTouchEvent starts a drag only near the ring and feeds each position
 * through updateFromAngle into updateProgress, which clamps, stores, redraws and notifies the
 * listener. A drag opens with onStartTrackingTouch and ends with onStopTrackingTouch, with
 * onProgressChanged calls between.
 */
package com.galrivo.musicplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ring that shows the progress (0..100, a percent of the song) from the top, clockwise,
 * and that the user drags round to choose a new progress.
 */
public class CircularSeekBar extends View {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }

    private static final int MAX = 100;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    /**
     * radius() also insets the ring by this amount, so the 8 dp thumb stays inside the view.
     */
    private final float thumbRadius;

    private int progress = 0;
    /**
     * True only between an accepted ACTION_DOWN and the following up or cancel; moves are ignored
     * outside it.
     */
    private boolean tracking = false;
    private OnSeekBarChangeListener listener;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 8 * density;

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        ringPaint.setColor(0x55FFFFFF);

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(3 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.WHITE);

        thumbPaint.setColor(Color.WHITE);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    private void updateProgress(int value, boolean fromUser) {
        // Values are clamped to 0..100, and an unchanged value returns early, so the listener
        // hears only real changes. setProgress reports these with fromUser false.
        value = Math.max(0, Math.min(MAX, value));
        if (value == progress) {
            return;
        }
        progress = value;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f - thumbRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = radius();
        ringRect.set(cx - r, cy - r, cx + r, cy + r);

        float sweep = 360f * progress / MAX;
        canvas.drawCircle(cx, cy, r, ringPaint);
        canvas.drawArc(ringRect, -90, sweep, false, progressPaint);

        double angle = Math.toRadians(sweep);
        // Example: progress 25 gives a sweep of 90 degrees, so the thumb sits at (cx + r, cy), the
        // end of the arc on the right.
        canvas.drawCircle(cx + (float) (r * Math.sin(angle)), cy - (float) (r * Math.cos(angle)),
                thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float distance = (float) Math.hypot(dx, dy);
                // Touches farther than two thumb radii from the ring return false, leaving the
                // gesture to other views.
                if (Math.abs(distance - radius()) > 2 * thumbRadius) {
                    return false;
                }
                tracking = true;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag once it has begun.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateFromAngle(dx, dy);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    updateFromAngle(dx, dy);
                }
                return tracking;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    tracking = false;
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                }
                return true;
        }
        return false;
    }

    /** Angle from the top of the ring, clockwise, as a progress. */
    private void updateFromAngle(float dx, float dy) {
        // atan2(dx, -dy) measures clockwise from straight up. A touch right of the centre gives
        // pi/2, or 25, and one below gives pi, or 50. One to the left gives -pi/2, shifted to
        // 3pi/2, or 75. Crossing the top jumps between 100 and 0.
        double angle = Math.atan2(dx, -dy);
        if (angle < 0) {
            angle += 2 * Math.PI;
        }
        updateProgress((int) Math.round(angle / (2 * Math.PI) * MAX), true);
    }
}
