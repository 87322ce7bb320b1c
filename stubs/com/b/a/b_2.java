// Stand-in for the cross-promotion library's interstitial ad builder (obfuscated com.b.a.b), which is not served here.
// No ad network exists here: showing logs that no interstitial is available and shows nothing.
package com.b.a;

import android.app.Activity;
import android.util.Log;

public class b_2 {
    private final Activity activity;
    private String adUnitId;
    private boolean showWhenLoaded;

    private b_2(Activity activity) {
        this.activity = activity;
    }

    public static b_2 a(Activity activity) {
        return new b_2(activity);
    }

    public b_2 a(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public b_2 b(boolean showWhenLoaded) {
        this.showWhenLoaded = showWhenLoaded;
        return this;
    }

    public void a() {
        Log.i("Interstitial", "no ad network: no interstitial " + adUnitId + " for "
                + activity.getClass().getSimpleName() + " (show when loaded: " + showWhenLoaded + ")");
    }
}
