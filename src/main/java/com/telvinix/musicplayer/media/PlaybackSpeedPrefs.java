/*
 * Stores two float settings through the preferences that AppUtils.getPreferences returns. Each
 * getter falls back to 1.0 when the key is absent, and each setter writes with apply.
 */
package com.telvinix.musicplayer.media;

import android.content.Context;

/**
 * The video player's speed and pitch, kept in the app's settings; both are 1.0 until changed.
 */
public class PlaybackSpeedPrefs {

    private static final String KEY_SPEED = "pref_playback_speed";
    private static final String KEY_PITCH = "pref_pitch_speed";

    public static float getSpeed(Context context) {
        return AppUtils.getPreferences(context).getFloat(KEY_SPEED, 1.0f);
    }

    /**
     * The speed is stored as given, with no range check here. A getSpeed call made right after
     * this returns the new value, because apply updates the in-memory preferences before it writes
     * to disk.
     */
    public static void setSpeed(Context context, float speed) {
        AppUtils.getPreferences(context).edit().putFloat(KEY_SPEED, speed).apply();
    }

    public static float getPitchSpeed(Context context) {
        return AppUtils.getPreferences(context).getFloat(KEY_PITCH, 1.0f);
    }

    public static void setPitchSpeed(Context context, float pitch) {
        AppUtils.getPreferences(context).edit().putFloat(KEY_PITCH, pitch).apply();
    }
}
