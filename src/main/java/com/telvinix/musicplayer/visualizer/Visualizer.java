package com.telvinix.musicplayer.visualizer;

import android.graphics.Canvas;

/**
 * A visualizer drawn on a canvas from FFT data. setSize must run before draw.
 */
public interface Visualizer {

    void draw(Canvas canvas);

    void onFftData(byte[] fft);

    /**
     * VisualizerView passes its size in pixels and the screen density rounded to a whole number.
     */
    void setSize(int width, int height, int scale);

    void relayout();

    float getDecay();

    int getCustomColorSet();

    void setAlpha(int alpha);

    void setBarSize(int size);

    void setColorSet(int colorSet);

    void setMICSensitivity(int sensitivity);

    void setStick(boolean stick);

    void setUseMic(boolean useMic);
}
