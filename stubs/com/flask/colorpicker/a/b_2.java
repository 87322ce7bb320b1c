// Stand-in for the colour picker library's ColorPickerDialogBuilder (com.flask.colorpicker.builder,
// obfuscated a.b), which is not served here. Builds an AlertDialog holding a ColorPickerView (and a
// lightness bar if asked); the positive button hands the picked colour to its listener.
package com.flask.colorpicker.a;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.e;

public class b_2 {
    private final Context context;
    private final AlertDialog.Builder builder;
    private final ColorPickerView pickerView;
    private boolean lightnessSlider;

    private b_2(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
        pickerView = new ColorPickerView(context);
    }

    /** with(Context) */
    public static b_2 a(Context context) {
        return new b_2(context);
    }

    /** setTitle(String) */
    public b_2 a(String title) {
        builder.setTitle(title);
        return this;
    }

    /** initialColor(int) */
    public b_2 b(int color) {
        pickerView.setColor(color);
        return this;
    }

    /** wheelType(WHEEL_TYPE): the flower wheel is the only one this stand-in draws. */
    public b_2 a(ColorPickerView.a_2 wheelType) {
        // The wheel type is ignored in this stub and the view keeps its own drawing, unlike the
        // library, which picks its wheel renderer from this argument.
        return this;
    }

    /** lightnessSliderOnly() */
    public b_2 c() {
        lightnessSlider = true;
        return this;
    }

    /** density(int) */
    public b_2 c(int density) {
        pickerView.setDensity(density);
        return this;
    }

    /** setOnColorSelectedListener(OnColorSelectedListener) */
    public b_2 a(e listener) {
        pickerView.setOnColorSelectedListener(listener);
        return this;
    }

    /** setPositiveButton(CharSequence, ColorPickerClickListener) */
    public b_2 a(CharSequence text, final a_2 listener) {
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int color = pickerView.getSelectedColor();
                // This stub always passes a one-element array holding only the selected colour,
                // while the library passes every colour held by its picker view.
                listener.a(dialog, color, new Integer[]{color});
            }
        });
        return this;
    }

    /** setNegativeButton(CharSequence, OnClickListener) */
    public b_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    /** build() */
    public AlertDialog d() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(pickerView);
        if (lightnessSlider) {
            SeekBar lightness = new SeekBar(context);
            lightness.setMax(100);
            lightness.setProgress(Math.round(pickerView.getLightness() * 100));
            lightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    pickerView.setLightness(progress / 100f);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(lightness);
        }
        builder.setView(layout);
        return builder.create();
    }
}
