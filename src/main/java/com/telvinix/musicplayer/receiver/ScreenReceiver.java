package com.telvinix.musicplayer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvinix.musicplayer.media.AppUtils;
import com.telvinix.musicplayer.media.PlayerState;
import com.telvinix.musicplayer.service.LockService;

/**
 * Opens the lock screen when the screen turns off while music plays and the lock screen is enabled
 * in the settings.
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // All must hold: playing set, paused clear and the lock screen preference on. A preference
        // that was never set counts as off.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
                && PlayerState.playing && !PlayerState.paused
                && AppUtils.getPreferences(context).getBoolean("pref_enable_lock_screen", false)) {
            Intent lockIntent = new Intent(context, LockService.class);
            lockIntent.setAction("open_lock_screen");
            context.startService(lockIntent);
        }
    }
}
