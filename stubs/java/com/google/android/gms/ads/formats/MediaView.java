// Stand-in for Google Mobile Ads' com.google.android.gms.ads.formats.MediaView: a plain
// FrameLayout, so layouts that hold one inflate; it shows nothing.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // No ad image is ever shown, so the scale type has nothing to apply to.
    public void setImageScaleType(ImageView.ScaleType scaleType) {
    }
}
