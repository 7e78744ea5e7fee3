package com.telvinix.musicplayer.media;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.telvinix.musicplayer.control.PlaybackController;

/**
 * The small dialogs the screens share: confirm, text input, message and the music sleep timer.
 */
public class DialogUtil {

    public interface DialogYesCallback {
        void onYesClick();
    }

    public interface InputCallback {
        void onInput(String text);
    }

    /**
     * Only OK calls the callback, so callback must not be null; Cancel just closes the dialog.
     */
    public static void showConfirmDialog(Context context, String title, String message, final DialogYesCallback callback) {
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> callback.onYesClick())
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    /**
     * Asks for a line of text, starting from text (null for none). The entry is trimmed; an empty
     * one shows emptyMessage and the callback is not called.
     */
    public static void showInputDialog(final Context context, String title, String text, final String emptyMessage, final InputCallback callback) {
        final EditText input = new EditText(context);
        // A single line keeps Enter from putting line breaks into the entry.
        input.setSingleLine(true);
        input.setText(text);
        FrameLayout container = new FrameLayout(context);
        // 20 dp at the sides and 10 dp on top, converted with the screen density.
        int padding = dp(context, 20);
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(input);
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setView(container)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> {
                    // The dialog closes on OK even when the entry is empty, so the user must open
                    // it again after the toast.
                    String value = input.getText().toString().trim();
                    if (value.isEmpty()) {
                        ToastHelper.show(context, emptyMessage, Toast.LENGTH_SHORT);
                        return;
                    }
                    callback.onInput(value);
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    /**
     * A message with an OK button; listener may be null.
     */
    public static void showMessageDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, listener)
                .show();
    }

    /**
     * The music sleep timer: 0 to 180 minutes. OK stores the minutes, the start time and the
     * enabled flag where PlaybackService reads them and tells the service; 0 minutes turns the
     * timer off.
     */
    public static void showSleepTimerDialog(final Activity activity) {
        final SharedPreferences pref = AppUtils.getPreferences(activity);
        final boolean enabled = pref.getBoolean("pref_enable_timer", false);
        int minutes = 0;
        if (enabled) {
            // A running timer shows the minutes it has left, e.g. 30 minutes set 12 minutes ago
            // shows 18.
            long elapsed = System.currentTimeMillis() - pref.getLong("pref_start_time", 0);
            // elapsed / 60000 rounds down, so a timer set 12.5 minutes ago counts 12 minutes gone.
            // A timer past its end shows 0, never less.
            minutes = Math.max(0, pref.getInt("pref_time_countdown", 0) - (int) (elapsed / 60000));
        }

        final TextView textTimer = new TextView(activity);
        textTimer.setText(timerText(activity, minutes));
        final SeekBar seekBar = new SeekBar(activity);
        // 180 minutes is the longest timer the dialog offers.
        seekBar.setMax(180);
        // setProgress comes after setMax; before it the default maximum of 100 would clamp a value
        // such as 150.
        seekBar.setProgress(minutes);
        // The listener is added after setProgress, so the starting value does not fire it; the
        // label was set above.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textTimer.setText(timerText(activity, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(activity, 20);
        layout.setPadding(padding, padding / 2, padding, 0);
        layout.addView(textTimer);
        layout.addView(seekBar);

        new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.sleep_timer)
                .setView(layout)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> {
                    int chosen = seekBar.getProgress();
                    SharedPreferences.Editor editor = pref.edit();
                    // Choosing 0 stores the flag off and a start time of 0.
                    editor.putBoolean("pref_enable_timer", chosen > 0);
                    editor.putInt("pref_time_countdown", chosen);
                    editor.putLong("pref_start_time", chosen > 0 ? System.currentTimeMillis() : 0);
                    // apply() updates the in-memory values at once and writes to disk in the
                    // background, so reads in this process already see the new values.
                    editor.apply();
                    // The service counts down pref_time_countdown minutes, and 0 cancels its
                    // timer. With no timer running, 0 is not sent: the service would take it as a
                    // timer that has already run out.
                    if (chosen > 0 || enabled) {
                        PlaybackController.startCountdown(activity);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    private static String timerText(Context context, int minutes) {
        // 0 shows the prompt instead of "0 minutes".
        if (minutes == 0) {
            return context.getString(R.string.msg_set_timer);
        }
        return context.getString(R.string.text_time_minute) + " " + minutes + " " + context.getString(R.string.minutes);
    }

    private static int dp(Context context, int value) {
        // Truncated to whole pixels: 20 dp at density 2.625 gives 52 px.
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }
}
