package com.galrivo.musicplayer.activity;

import android.content.DialogInterface;

class MainActivity$8 implements DialogInterface.OnClickListener {
    final MainActivity activity;

    MainActivity$8(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
