/*
 * Singleton that shows a time-picker dialog preset to a given hour and minute and hands the result
 * back to the activity, which must implement StartTimeDialogListener. Set reports the caller's
 * start id together with the picked hour and minute, and Cancel calls the negative callback.
 */
package com.weltavel.aicmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TimePicker;

public class StartTimeDialogHandler {
  public static interface StartTimeDialogListener {
    void onStartTimeDialogPositiveClick(int start, int hr, int min);
    void onStartTimeDialogNegativeClick();
  }

  private AlertDialog.Builder builder = null;
  private StartTimeDialogListener dialogListener;
  private View layoutView;
  private static StartTimeDialogHandler instance = null;
  /**
   * The start id is not interpreted here; it is returned unchanged in the positive callback.
   */
  private int start;
  private int hr;
  private int min;

  protected StartTimeDialogHandler() {
    // used to ensure singleton.
  }

  public static StartTimeDialogHandler getInstance() {
    if (instance == null) {
      instance = new StartTimeDialogHandler();
    }
    return instance;
  }

  private AlertDialog.Builder getBuilder(Activity activity) {
    dialogListener = (StartTimeDialogListener)activity;
    builder = new AlertDialog.Builder(activity);
    builder.create();
    // add the custom layout.
    layoutView = activity.getLayoutInflater().inflate(R.layout.start_time_dialog, null);
    builder.setView(layoutView);
    builder.setTitle(R.string.start_time_selection);
    // set the time.
    TimePicker picker = (TimePicker)layoutView.findViewById(R.id.timePicker1);
    // TimePicker hours run 0–23, so hr must be a 24-hour value, such as one from
    // ICTimeHelper.getHr24.
    picker.setCurrentHour(hr);
    picker.setCurrentMinute(min);
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialogListener.onStartTimeDialogNegativeClick();
      }
    });
    builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        TimePicker picker = (TimePicker)layoutView.findViewById(R.id.timePicker1);
        dialogListener.onStartTimeDialogPositiveClick(start, picker.getCurrentHour(), picker.getCurrentMinute());
      }
    });
    return builder;
  }

  /**
   * Unlike the other handlers, this keeps no dialog reference and checks for no dialog already
   * showing, so each call opens a new one. The buttons rely on AlertDialog's default dismissal.
   */
  public void showDialog(Activity act, int startId, int hr, int min) {
    start = startId;
    this.hr = hr;
    this.min = min;
    // The fields are set first because getBuilder reads hr and min to preset the picker.
    getBuilder(act).show();
  }
}
