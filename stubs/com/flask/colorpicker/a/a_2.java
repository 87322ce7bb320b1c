// Stand-in for the colour picker library's ColorPickerClickListener (com.flask.colorpicker.builder,
// obfuscated a.a), which is not served here.
package com.flask.colorpicker.a;

import android.content.DialogInterface;

public interface a_2 {
    void a(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
