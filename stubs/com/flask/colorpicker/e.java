// Stand-in for the colour picker library's OnColorSelectedListener (com.flask.colorpicker, obfuscated e),
// which is not served here.
package com.flask.colorpicker;

public interface e {
    void a(int selectedColor);
}
