// Stand-in for Google Mobile Ads' com.google.android.gms.ads.formats.UnifiedNativeAd: the asset
// getters the ad binders read. AdManager serves no ads, so no instance is ever made.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {

    public abstract String getHeadline();

    public abstract String getCallToAction();

    public abstract NativeAd.Image getIcon();

    public abstract Double getStarRating();

    public abstract String getAdvertiser();
}
