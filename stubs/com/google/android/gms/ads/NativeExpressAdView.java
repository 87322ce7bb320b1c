// Stand-in for Google Mobile Ads' com.google.android.gms.ads.NativeExpressAdView (the SDK is not served here).
// A layout can hold it; it never shows an ad (see BaseAdView).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class NativeExpressAdView extends BaseAdView {
    public NativeExpressAdView(Context context) {
        super(context, null);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
