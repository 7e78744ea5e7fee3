// Stand-in for the maker's banner loader (com.goodapp.core.AdBannerLoader): load() adds no
// banner, so the container stays empty.
package com.goodapp.core;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdBannerLoader {

    private final Activity activity;
    private final FrameLayout container;
    private String adUnitId;

    private AdBannerLoader(Activity activity, FrameLayout container) {
        this.activity = activity;
        this.container = container;
    }

    public static AdBannerLoader with(Activity activity, FrameLayout container) {
        return new AdBannerLoader(activity, container);
    }

    public AdBannerLoader setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    // No ad is requested and no view is added to the container.
    public void load() {
    }
}
