package com.telvinix.musicplayer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.telvinix.musicplayer.control.PlaybackController;

/**
 * Pauses playback when the headphones are unplugged, so the music does not move to the speaker.
 */
public class NoisyAudioStreamReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the becoming-noisy broadcast acts. Pause is sent even when nothing is playing.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            PlaybackController.pause(context);
        }
    }
}
