// Stand-in for the maker's ad manager (com.goodapp.core.AdManager): serves no native ads and
// shows no interstitial, so the lists show only their own rows and no ad screen ever opens.
package com.goodapp.core;

import android.app.Activity;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

public class AdManager {

    private static AdManager instance;

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    // No ads are ever loaded, so every adapter gets an empty list and binds no ad row.
    public List<UnifiedNativeAd> getNativeAds() {
        return new ArrayList<>();
    }

    // The activity stays as it is: no interstitial is shown.
    public void showInterstitial(Activity activity) {
    }
}
