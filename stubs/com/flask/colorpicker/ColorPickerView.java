// Stand-in for the colour picker library's ColorPickerView (com.flask.colorpicker), which is not served here.
// A small working picker: rings of colour dots (hue around, saturation outwards); a touch picks the colour
// under the finger, lifting the finger reports it to the OnColorSelectedListener.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    /** Wheel types; this stand-in draws the flower wheel only. */
    public enum a_2 {
        FLOWER
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] hsv = {0f, 0f, 1f};
    private int density = 10;
    private e listener;

    /**
     * Only a Context constructor exists, so unlike the library's view, which can be declared in
     * XML layouts, this one cannot be inflated, since layout inflation needs a (Context,
     * AttributeSet) constructor.
     */
    public ColorPickerView(Context context) {
        super(context);
    }

    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    public void setLightness(float lightness) {
        hsv[2] = lightness;
        invalidate();
    }

    public float getLightness() {
        return hsv[2];
    }

    public void setDensity(int density) {
        this.density = Math.max(2, density);
        invalidate();
    }

    public void setOnColorSelectedListener(e listener) {
        this.listener = listener;
    }

    public int getSelectedColor() {
        return Color.HSVToColor(hsv);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        if (size == 0) {
            size = (int) (240 * getResources().getDisplayMetrics().density);
        }
        setMeasuredDimension(size, size);
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f * (1f - 1f / density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        paint.setStyle(Paint.Style.FILL);
        for (int ring = 0; ring <= density; ring++) {
            int dots = Math.max(1, 6 * ring);
            float dotRadius = r / density * (0.3f + 0.2f * ring / density);
            for (int i = 0; i < dots; i++) {
                float hue = 360f * i / dots;
                paint.setColor(Color.HSVToColor(new float[]{hue, (float) ring / density, hsv[2]}));
                double angle = Math.toRadians(hue);
                canvas.drawCircle(cx + (float) Math.cos(angle) * r * ring / density,
                        cy + (float) Math.sin(angle) * r * ring / density, dotRadius, paint);
            }
        }
        double angle = Math.toRadians(hsv[0]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r / density / 6f);
        paint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(cx + (float) Math.cos(angle) * r * hsv[1], cy + (float) Math.sin(angle) * r * hsv[1],
                r / density * 0.6f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        hsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / radius());
        invalidate();
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.a(getSelectedColor());
        }
        return true;
    }
}
