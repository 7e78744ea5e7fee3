// Stand-in for Google Mobile Ads' com.google.android.gms.ads.formats.NativeAd: only the nested
// Image asset type the ad binders read. No ad ever exists here, so nothing implements it.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
