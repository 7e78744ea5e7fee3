// Stand-in for the maker's native ad loader (com.goodapp.core.NativeAd): load() reports a failed
// load to the listener and puts nothing in the container, so the playback page shows its music
// icon.
package com.goodapp.core;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAd {

    // The error code reported on every load: no ad to serve.
    public static final int ERROR_NO_FILL = 3;

    public interface Listener {
        void onAdLoaded();

        void onAdFailed(int error);
    }

    private final Context context;
    private final FrameLayout container;
    private final int layoutId;
    private final String adUnitId;
    private Listener listener;

    private NativeAd(Builder builder) {
        this.context = builder.context;
        this.container = builder.container;
        this.layoutId = builder.layoutId;
        this.adUnitId = builder.adUnitId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // Fails at once, on the caller's thread: the container is left empty.
    public void load() {
        if (listener != null) {
            listener.onAdFailed(ERROR_NO_FILL);
        }
    }

    public static class Builder {
        private final Context context;
        private FrameLayout container;
        private int layoutId;
        private String adUnitId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContainer(FrameLayout container) {
            this.container = container;
            return this;
        }

        public Builder setLayout(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public NativeAd build() {
            return new NativeAd(this);
        }
    }
}
