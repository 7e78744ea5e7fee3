/*
 * Shows a countdown timer setting in minutes, from 0 to 180, with a switch that starts or cancels
 * it. The state lives in three preferences: the enabled flag, the countdown in minutes and the
 * start time in milliseconds. When the dialog reopens while the timer is on, the bar shows the
 * minutes that remain. While the switch is on, the bar and the plus and minus buttons are locked.
 * Each toggle writes the preferences and then notifies the host through OnTimerChangedListener,
 * which onAttach requires the host context to implement.
 */
package com.telvinix.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.DialogFragment;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.telvinix.musicplayer.media.AppUtils;
import com.telvinix.musicplayer.view.MySwitch;

public class VideoTimerDialogFragment extends DialogFragment {

    private OnTimerChangedListener listener;

    @SuppressLint("SetTextI18n")
    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        SharedPreferences pref = AppUtils.getPreferences(getContext());
        boolean isEnable = pref.getBoolean("pref_enable_video_timer", false);
        int timer = pref.getInt("pref_video_time_countdown", 0);

        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_video_timer, null);
        AppCompatSeekBar seekBar = view.findViewById(R.id.seek_bar_timer);
        seekBar.setMax(180);
        // A progress of 5 is the default shown whenever no running timer applies.
        seekBar.setProgress(5);

        final TextView textTimer = view.findViewById(R.id.text_timer);
        final MySwitch enableBtn = view.findViewById(R.id.btn_enable_timer);
        if (isEnable) {
            enableBtn.setChecked(true);
            seekBar.setEnabled(false);
            long startTime = pref.getLong("pref_video_start_timer", 0);
            if (startTime > 0) {
                // Remaining minutes are the stored count minus the whole minutes elapsed. For
                // example, 30 stored and started 750000 ms ago gives 750000 / 60000 = 12 and
                // leaves 18.
                timer = timer - (((int) (System.currentTimeMillis() - startTime)) / (60 * 1000));
            }
            if (timer > 0) {
                seekBar.setProgress(timer);
                String text = getString(R.string.text_time_minute) + " " + timer + " " + getString(R.string.minutes);
                textTimer.setText(text);
            } else {
                String text = getString(R.string.text_time_minute) + " 5 " + getString(R.string.minutes);
                textTimer.setText(text);
                seekBar.setEnabled(true);
            }
        } else {
            String text = getString(R.string.text_time_minute) + " 5 " + getString(R.string.minutes);
            textTimer.setText(text);
            seekBar.setEnabled(true);
        }
        // A zero-minute timer cannot be started, so the switch is enabled only for a positive
        // value.
        if (seekBar.getProgress() > 0) {
            enableBtn.setEnabled(true);
        } else {
            enableBtn.setEnabled(false);
        }
        enableBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The bar is locked while the timer runs, so the stored minutes always match what it
            // shows.
            seekBar.setEnabled(!isChecked);
            int minutes = seekBar.getProgress();
            SharedPreferences.Editor editor = pref.edit();
            if (isChecked) {
                editor.putBoolean("pref_enable_video_timer", true);
                editor.putInt("pref_video_time_countdown", minutes);
                // The start time is saved so that a later opening can work out the remaining
                // minutes.
                editor.putLong("pref_video_start_timer", System.currentTimeMillis());
                editor.apply();
            } else {
                editor.putBoolean("pref_enable_video_timer", false);
                editor.putLong("pref_video_start_timer", 0);
                // Turning the switch off zeroes both the start time and the count, so the stored
                // state matches a disabled timer.
                editor.putInt("pref_video_time_countdown", 0);
                editor.apply();
            }
            if (listener != null) {
                listener.onTimerChanged();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // At zero the label switches to a prompt and the switch is disabled, matching the
                // rule applied when the dialog is built.
                if (progress > 0) {
                    enableBtn.setEnabled(true);
                    String text = getString(R.string.text_time_minute) + " " + progress + " " + getString(R.string.minutes);
                    textTimer.setText(text);
                } else {
                    enableBtn.setEnabled(false);
                    textTimer.setText(R.string.msg_set_timer);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        view.findViewById(R.id.btn_add_one).setOnClickListener(v -> {
            int oldProgress = seekBar.getProgress();
            // The plus and minus buttons do nothing while the timer runs, and they keep the value
            // within the bar's range of 0 to 180.
            if (!enableBtn.isChecked() && oldProgress < 180) {
                seekBar.setProgress(oldProgress + 1);
            }
        });
        view.findViewById(R.id.btn_remove_one).setOnClickListener(v -> {
            int oldProgress = seekBar.getProgress();
            if (!enableBtn.isChecked() && oldProgress > 0) {
                seekBar.setProgress(oldProgress - 1);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(view);
        final Dialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // The window background is made transparent so that only the inflated layout's own
            // background shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity, not a parent fragment, has to implement the listener; any other host
        // throws a ClassCastException as soon as the dialog attaches.
        if (context instanceof VideoTimerDialogFragment.OnTimerChangedListener) {
            listener = (VideoTimerDialogFragment.OnTimerChangedListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement VideoTimerDialog.OnTimerChangedListener");
        }
    }

    public interface OnTimerChangedListener {
        void onTimerChanged();
    }
}
