package com.telvinix.musicplayer.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a BitmapBarVisualizer from the FFT data it is given.
 */
public class VisualizerView extends View {

    private final BitmapBarVisualizer visualizer;
    // The visualizer can draw only after its first setSize.
    private boolean sized;
    /**
     * Set by start and never cleared in this class; once started, frames keep being requested.
     */
    private boolean started;

    public VisualizerView(Context context) {
        this(context, null);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        visualizer = new BitmapBarVisualizer(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The screen density, rounded, is the visualizer's scale.
        int scale = Math.round(getResources().getDisplayMetrics().density);
        visualizer.setSize(w, h, scale);
        sized = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Frames before the first size change skip drawing but still keep the loop going.
        if (sized) {
            visualizer.draw(canvas);
        }
        // While started, every frame asks for the next one, so the bars keep animating.
        if (started) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Starts redrawing on every frame.
     */
    public void start() {
        started = true;
        // Requests the first frame; onDraw then keeps the loop running.
        postInvalidateOnAnimation();
    }

    /**
     * FFT bytes from the audio session; the visualizer sets its bar targets from them.
     */
    public void onFftData(byte[] fft) {
        visualizer.onFftData(fft);
    }
}
