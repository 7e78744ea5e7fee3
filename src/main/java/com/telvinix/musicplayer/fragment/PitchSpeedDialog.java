/*
 * Shows a dialog with a seek bar for choosing a pitch value from 0.1 to 3.0 in steps of 0.1, kept
 * through PlaybackSpeedPrefs. onAttach captures the host as the listener. onCreateDialog reads the
 * saved value, updates the label live while the bar moves, and saves and reports the value when a
 * drag ends or reset is pressed.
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

public class PitchSpeedDialog extends DialogFragment {

  /**
   * Host context captured in onAttach; notifyPitchSpeedChanged checks it for null before each
   * callback.
   */
  private OnPitchSpeedChangedListener listener;

  public static PitchSpeedDialog newInstance() {
    return new PitchSpeedDialog();
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // The host must implement the listener; any other context fails with ClassCastException as
    // soon as the dialog is attached.
    if (context instanceof OnPitchSpeedChangedListener) {
      listener = (OnPitchSpeedChangedListener) context;
    } else {
      throw new ClassCastException(context.toString() +
                                   " must implement PlaybackSpeedDialog.OnPitchSpeedChangedListener");
    }
  }

  @Override
  @NonNull
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View contentView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_pitch_speed, null);

    final TextView textSpeed = contentView.findViewById(R.id.text_speed);
    float currentSpeed = PlaybackSpeedPrefs.getPitchSpeed(getContext());
    textSpeed.setText(String.format("%s %s", getString(R.string.video_pitch), currentSpeed));

    final SeekBar seekBarSpeed = contentView.findViewById(R.id.seek_bar_speed);
    // Bar position is the value times ten, so 30 means 3.0. The stored value is truncated: 1.25
    // gives position 12, while the label still shows 1.25 until the bar moves.
    seekBarSpeed.setMax(30); // up to 3 times the normal speed
    seekBarSpeed.setProgress((int) (currentSpeed * 10));
    seekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Position 0 is treated as 1, so the lowest value is 0.1; position 15 gives 1.5.
        final int p = progress == 0 ? 1 : progress;
        final float speed = p / 10.0f;
        textSpeed.setText(String.format("%s %s", getString(R.string.video_pitch), speed));
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // The value is saved and reported only when the drag ends, not on each change, so the host
        // gets one callback per gesture.
        final int progress = seekBar.getProgress();
        final int p = progress == 0 ? 1 : progress;
        final float speed = p / 10.0f;
        PlaybackSpeedPrefs.setPitchSpeed(getContext(), speed);
        notifyPitchSpeedChanged(speed);
      }
    });

    View btnReset = contentView.findViewById(R.id.btn_reset);
    btnReset.setOnClickListener(v -> {
      // Moving the bar to 10 lets onProgressChanged refresh the label. No tracking-stop event
      // fires here, so 1.0 is saved and reported directly.
      seekBarSpeed.setProgress(10);
      PlaybackSpeedPrefs.setPitchSpeed(getContext(), 1.0f);
      notifyPitchSpeedChanged(1.0f);
    });

    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
    builder.setView(contentView);

    Dialog dialog = builder.create();
    if (dialog.getWindow() != null) {
      // A transparent window background leaves only the inflated layout's own background visible.
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    return dialog;
  }

  private void notifyPitchSpeedChanged(float pitch) {
    if (null != listener) {
      listener.onPitchSpeedChanged(pitch);
    }
  }

  public interface OnPitchSpeedChangedListener {
    void onPitchSpeedChanged(float pitch);
  }
}
