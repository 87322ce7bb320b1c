package com.galrivo.musicplayer.activity;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;

class MainActivity$7 extends AdListener {
    final MainActivity activity;
    final NativeExpressAdView view;

    MainActivity$7(MainActivity mainActivity, NativeExpressAdView adView) {
        activity = mainActivity;
        view = adView;
    }

    @Override
    public void a() {
        super.a();
        this.view.setVisibility(View.VISIBLE);
    }
}
