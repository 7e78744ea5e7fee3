/*
 * Lets the user choose a playback speed from 0.25x to 4.00x with a seek bar, step buttons and a
 * reset. Each committed speed is saved through PlaybackSpeedPrefs and then passed to the host
 * through OnSpeedChangedListener, which the host context must implement. Speeds are handled as
 * whole hundredths, and the seek bar holds that value minus 25.
 */
package com.telvinix.musicplayer.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.telvinix.musicplayer.media.PlaybackSpeedPrefs;

public class PlaybackSpeedDialog extends DialogFragment  {

    public interface OnSpeedChangedListener {
        void onSpeedChanged(float newSpeed);
    }

    private OnSpeedChangedListener speedListener;


    public static PlaybackSpeedDialog newInstance() {
        return new PlaybackSpeedDialog();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks the listener throws ClassCastException, so the dialog can
        // only be used from such hosts.
        if (context instanceof OnSpeedChangedListener) {
            speedListener = (OnSpeedChangedListener) context;
        } else {
            throw new ClassCastException(context.toString() +
                    " must implement PlaybackSpeedDialog.OnSpeedChangedListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_playback_speed, null);

        TextView speedText = view.findViewById(R.id.text_speed);
        float initialSpeed = PlaybackSpeedPrefs.getSpeed(getContext());
        // The %s format prints the float as Java does: 1.0 shows "1.0x" and 1.25 shows "1.25x".
        speedText.setText(String.format("%sx", initialSpeed));

        // Progress 0..375 maps to speeds 0.25x..4.00x.
        SeekBar seekBar = view.findViewById(R.id.seek_bar_speed);
        seekBar.setMax(375);
        // Example: a stored 1.0 gives round(100) - 25 = 75, and 1.5 gives 125.
        seekBar.setProgress(Math.round(initialSpeed * 100) - 25);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label changes while dragging; the speed is saved and reported once the
                // touch ends.
                speedText.setText(String.format("%sx", ((float) (progress + 25) / 100)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float speed = (float) (seekBar.getProgress() + 25) / 100;
                PlaybackSpeedPrefs.setSpeed(PlaybackSpeedDialog.this.getContext(), speed);
                notifySpeedChanged(speed);
            }
        });

        view.findViewById(R.id.btn_increase_speed).setOnClickListener(v -> {
            // Moves to the next multiple of 5 hundredths: 123 drops to 120 and then rises to 125,
            // while 125 rises to 130. The result is capped at 400, and at 400 a press does
            // nothing.
            int speed = seekBar.getProgress() + 25;
            if (speed < 400) {
                if (speed % 5 != 0) {
                    speed -= speed % 5;
                }
                speed += 5;
                if (speed > 400) {
                    speed = 400;
                }
                seekBar.setProgress(speed - 25);
                PlaybackSpeedPrefs.setSpeed(PlaybackSpeedDialog.this.getContext(), (float) speed / 100);
                notifySpeedChanged((float) speed / 100);
            }
        });

        view.findViewById(R.id.btn_reduce_speed).setOnClickListener(v -> {
            int speed = seekBar.getProgress() + 25;
            if (speed > 25) {
                // Moves down to a multiple of 5: 123 becomes 120 in one press, and 125 also
                // becomes 120. 25 is the floor, and at 25 a press does nothing.
                if (speed % 5 != 0) {
                    speed -= speed % 5;
                } else {
                    speed -= 5;
                }
                if (speed < 25) {
                    speed = 25;
                }
                seekBar.setProgress(speed - 25);
                PlaybackSpeedPrefs.setSpeed(PlaybackSpeedDialog.this.getContext(), (float) speed / 100);
                notifySpeedChanged((float) speed / 100);
            }
        });

        view.findViewById(R.id.btn_reset).setOnClickListener(v -> {
            // Progress 75 is 75 + 25 = 100 hundredths, that is 1.00x.
            seekBar.setProgress(75);
            PlaybackSpeedPrefs.setSpeed(PlaybackSpeedDialog.this.getContext(), 1.0F);
            notifySpeedChanged(1.0F);
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(view);

        Dialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // Clears the window background so only the inflated layout's own background shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    private void notifySpeedChanged(float speed) {
        if (speedListener != null) {
            speedListener.onSpeedChanged(speed);
        }
    }
}
