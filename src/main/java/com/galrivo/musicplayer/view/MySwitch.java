/*
 * A SwitchCompat with two pass-through constructors and no behaviour of its own, usable from code
 * or from layout XML.
 */
package com.galrivo.musicplayer.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * The equalizer's on/off switch.
 */
public class MySwitch extends SwitchCompat {

    public MySwitch(Context context) {
        super(context);
    }

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
