// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView (the SDK is not served here).
// A layout can hold it; it never shows an ad (see BaseAdView).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
