/*
 * Clips the inherited image drawing to a circle centred in the view, with a radius of half the
 * shorter side. The path is rebuilt on every draw, so a change of size takes effect at the next
 * frame.
 */
package com.telvinix.musicplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view whose picture is drawn inside the largest circle that fits the view.
 */
public class CircleImageView extends AppCompatImageView {

    private final Path clipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For a 200 by 120 view the centre is (100, 60) and the radius is 60, so the circle
        // touches the top and bottom edges only.
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        clipPath.reset();
        clipPath.addCircle(centerX, centerY, Math.min(centerX, centerY), Path.Direction.CW);
        // The save and restore pair keeps the clip to this image alone, so drawing done after it
        // is not cut.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
