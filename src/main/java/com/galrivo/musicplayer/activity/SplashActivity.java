package com.galrivo.musicplayer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens MainActivity with the action it was started with (the widget's
 * "action_expanded_panel" shows the player) and finishes.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        if (getIntent() != null) {
            intent.setAction(getIntent().getAction());
        }
        startActivity(intent);
        finish();
    }
}
