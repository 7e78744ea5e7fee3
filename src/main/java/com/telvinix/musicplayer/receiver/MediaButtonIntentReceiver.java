/*
 * Takes the KeyEvent carried by a media button broadcast and maps its key code to one
 * PlaybackController call. The combined play/pause and headset-hook keys toggle by reading the
 * shared PlayerState.paused flag, so they rely on that flag matching real playback. Other actions,
 * missing events and key-up events are dropped.
 */
package com.telvinix.musicplayer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.telvinix.musicplayer.control.PlaybackController;
import com.telvinix.musicplayer.media.PlayerState;

/**
 * Turns MEDIA_BUTTON key events (headset and Bluetooth buttons) into commands for PlaybackService.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Each press sends a down and an up event; only the down event acts.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        // Keys not listed here fall through the switch and do nothing.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // One button serves both commands here, so the current state decides: paused sends
                // play, anything else sends pause.
                if (PlayerState.paused) {
                    PlaybackController.play(context);
                } else {
                    PlaybackController.pause(context);
                }
                break;
            // The dedicated keys send their command even when playback is already in that state.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                PlaybackController.play(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                PlaybackController.pause(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                PlaybackController.playNext(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                PlaybackController.playPrevious(context);
                break;
        }
    }
}
