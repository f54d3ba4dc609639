/*
 * Shows a connection-problem alert over an activity and passes its two buttons back to that
 * activity. OK dismisses the dialog and then calls onRetryClick, and Cancel dismisses it and then
 * calls onCancelClick.
 */
package com.weltavel.aicmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ConnectionErrorDialogHandler {

  public static interface ConnectionErrorDialogHandlerListener {
    void onRetryClick();
    void onCancelClick();
  }

  private Activity activity;
  private AlertDialog.Builder builder;
  private AlertDialog dialog;
  private ConnectionErrorDialogHandlerListener listener;

  /**
   * The activity must implement ConnectionErrorDialogHandlerListener, or this cast throws
   * ClassCastException at construction.
   */
  public ConnectionErrorDialogHandler(Activity act) {
    activity = act;
    listener = (ConnectionErrorDialogHandlerListener) act;
  }

  private AlertDialog.Builder getBuilder() {
    builder = new AlertDialog.Builder(activity);
    builder.setMessage(R.string.connection_problem);
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        listener.onCancelClick();
      }
    });
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        listener.onRetryClick();
      }
    });
    return builder;
  }

  public void show() {
    // A new dialog is built only when none exists or the last one is no longer showing, so
    // repeated errors never stack dialogs.
    if (dialog == null || (dialog != null && !dialog.isShowing())) {
      dialog = getBuilder().show();
    }
  }

  /**
   * The reference is kept, but a later show() still builds a fresh dialog because the dismissed
   * one is no longer showing.
   */
  public void destroy() {
    if (dialog != null) {
      dialog.dismiss();
    }
  }
}
