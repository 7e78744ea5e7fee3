package com.telvinix.musicplayer.visualizer;

import android.media.AudioManager;
import android.util.Log;

/**
 * Captures FFT data from the player's audio session and hands it to the visualizer view.
 */
public class VisualizerManager {

    private static final String TAG = "VisualizerManager";
    // 1024 is the smallest power of two that holds the 585 bytes BitmapBarVisualizer.onFftData
    // reads, and the largest capture size Android's visualizer allows.
    private static final int CAPTURE_SIZE = 1024;

    private static VisualizerManager instance;

    private android.media.audiofx.Visualizer visualizer;
    private VisualizerView visualizerView;
    private AudioManager audioManager;
    private int audioSessionId;

    /**
     * Created on first use and then kept for the life of the process.
     */
    public static VisualizerManager getInstance() {
        if (instance == null) {
            instance = new VisualizerManager();
        }
        return instance;
    }

    /**
     * Starts capturing FFT data on the given audio session, replacing any earlier capture.
     */
    public void attach(AudioManager audioManager, int sessionId) {
        // These are stored before the attempt, so a failed attach still records the session.
        // setAudioSessionId then does not retry that same session.
        this.audioManager = audioManager;
        this.audioSessionId = sessionId;
        // The earlier capture is released before a new one is made on the session.
        release();
        // Without RECORD_AUDIO, or on a device without the effect, the visualizer cannot be created.
        // Playback must go on without it, since the service attaches right after starting a song.
        try {
            visualizer = new android.media.audiofx.Visualizer(sessionId);
            visualizer.setCaptureSize(CAPTURE_SIZE);
            // Only FFT data is asked for (waveform false, fft true), at the highest rate the
            // device allows. visualizerView is read as each capture arrives, so a view set later
            // still receives data.
            visualizer.setDataCaptureListener(new android.media.audiofx.Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(android.media.audiofx.Visualizer v, byte[] waveform, int samplingRate) {
                }

                @Override
                public void onFftDataCapture(android.media.audiofx.Visualizer v, byte[] fft, int samplingRate) {
                    if (visualizerView != null) {
                        visualizerView.onFftData(fft);
                    }
                }
            }, android.media.audiofx.Visualizer.getMaxCaptureRate(), false, true);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot attach visualizer: " + e);
            // A partly built capture is dropped, so visualizer stays null and stop and release do
            // nothing.
            release();
        }
    }

    /**
     * Moves the capture to another audio session; the same session keeps the current capture.
     */
    public void setAudioSessionId(int sessionId) {
        if (sessionId != audioSessionId) {
            attach(audioManager, sessionId);
        }
    }

    /**
     * The view that receives the FFT data.
     */
    public void setVisualizerView(VisualizerView visualizerView) {
        this.visualizerView = visualizerView;
    }

    /**
     * Pauses the capture; the next attach starts it again.
     */
    public void stop() {
        // This only disables the capture; release is what frees the effect.
        if (visualizer != null) {
            visualizer.setEnabled(false);
        }
    }

    public void release() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }
}
