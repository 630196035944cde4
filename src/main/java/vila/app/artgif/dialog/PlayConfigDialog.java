/*
 * Lets the user set the playback frame rate before playing. The seek bar starts at
 * Preferences.getSpeed, with its value shown with an "ms" suffix, and each move updates rate, with
 * 0 raised to 1. Play hands rate to OnRateSet and closes, while Cancel closes without calling it;
 * nothing is written to Preferences here.
 */
package vila.app.artgif.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vila.app.artgif.R;

import vila.app.artgif.util.CommonUtil;
import vila.app.artgif.util.Preferences;

/**
 * Dialog duoc dung trong config trong luc play
 */
public class PlayConfigDialog extends AlertDialog {
  // UI element
  SeekBar rateSeekBar;
  TextView rateInfo;

  // controller
  AlertDialog dialog;
  Context context;
  OnRateSet listener;

  // data
  int rate;


  public PlayConfigDialog(final Context context, OnRateSet listener) {
    super(context);
    this.context = context;
    this.dialog = this;
    this.listener = listener;

    // dialog view
    LayoutInflater inflater = LayoutInflater.from(context);
    View v = inflater.inflate(R.layout.play_config_dialog, null);
    rateSeekBar = (SeekBar) v.findViewById(R.id.play_dialog_sk_rate);
    rateInfo = (TextView) v.findViewById(R.id.play_dialog_tv_frame_rate_info);
    // Tapping the label explains the setting in a toast.
    rateInfo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Toast.makeText(context, PlayConfigDialog.this.context.getResources()
            .getString(R.string.toast_frame_rate), Toast.LENGTH_SHORT).show();
      }
    });
    // The progress is set before the change listener is attached, so the label and rate are filled
    // in by hand on the next lines. Example: a stored speed of 100 gives the label "100ms" and
    // rate 100.
    rateSeekBar.setProgress(Preferences.getSpeed(context));
    rateInfo.setText(rateSeekBar.getProgress() + "ms");
    rate = rateSeekBar.getProgress();
    rateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        rateInfo.setText(rateSeekBar.getProgress() + "ms");
        // Progress 0 becomes 1. Trace: dragging to 0 first shows "0ms", then setProgress(1)
        // re-enters this callback with i=1, which takes the else branch to set rate 1 and shows
        // "1ms".
        if (i == 0) {
          rate = 1;
          rateSeekBar.setProgress(rate);
          rateInfo.setText(rate + "ms");
        } else {
          PlayConfigDialog.this.rate = i;
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    // add button
    setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.gif_menu_button_play), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        PlayConfigDialog.this.listener.onRateSet(PlayConfigDialog.this.rate);
        PlayConfigDialog.this.dialog.dismiss();
      }
    });
    setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        PlayConfigDialog.this.dialog.dismiss();
      }
    });

    setView(v);
    setTitle(R.string.play_config_title);
    setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        CommonUtil.applyDialogBackground(dialog);
      }
    });

    try {
      setCanceledOnTouchOutside(false);
    } catch (Exception e) {

    }
  }

  /**
   * Callback dung voi listener
   */
  public interface OnRateSet {
    /**
     * Receives the seek bar value, which is at least 1 once the user has moved the bar.
     */
    void onRateSet(int rate);
  }
}
