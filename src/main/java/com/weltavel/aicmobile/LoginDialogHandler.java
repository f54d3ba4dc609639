/*
 * Process-wide singleton that shows an authentication dialog with username and password fields
 * over an activity. Sign-in writes the typed values into the currently selected device, persists
 * all devices through DeviceManager, and then calls the activity's positive callback. Cancel only
 * dismisses the dialog and calls the negative callback. The activity must implement
 * LoginDialogListener, and destroy() drops the references the singleton keeps to that activity's
 * dialog and views.
 */
package com.weltavel.aicmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.weltavel.aicmobile.model.Device;
import com.weltavel.aicmobile.model.DeviceManager;

public class LoginDialogHandler {
  public static interface LoginDialogListener {
    void onLoginDialogPositiveClick();
    void onLoginDialogNegativeClick();
  }

  private AlertDialog.Builder builder = null;
  private AlertDialog dialog = null;
  private LoginDialogListener dialogListener;
  private View layoutView;
  private static LoginDialogHandler instance = null;

  protected LoginDialogHandler() {
    // used to ensure singleton.
  }

  public static LoginDialogHandler getInstance() {
    if (instance == null) {
      instance = new LoginDialogHandler();
    }
    return instance;
  }

  /**
   * Everything is rebuilt on each call, so the listener and the inflated layout belong to the
   * activity passed now. The cast throws ClassCastException if that activity does not implement
   * LoginDialogListener.
   */
  private AlertDialog.Builder getBuilder(Activity activity) {
    dialogListener = (LoginDialogListener)activity;
    builder = new AlertDialog.Builder(activity);
    builder.create();
    // add the custom layout.
    layoutView = activity.getLayoutInflater().inflate(R.layout.login_dialog, null);
    builder.setView(layoutView);
    builder.setTitle(R.string.authentication_required);
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        dialogListener.onLoginDialogNegativeClick();
      }
    });
    builder.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // Get the new username and password.
        Device d = DeviceManager.getInstance().getDevice(DeviceManager.getInstance().getSelected());
        // The fields are read from layoutView, the layout inflated for this particular dialog.
        EditText usernameEdit = (EditText)layoutView.findViewById(R.id.loginUsernameField);
        EditText passwordEdit = (EditText)layoutView.findViewById(R.id.loginPasswordField);
        String username = usernameEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        // Store.
        d.setUsername(username);
        d.setPassword(password);
        // Saving before the callback lets the listener retry straight away with the stored
        // credentials, for example by restarting ICEthW1ZoneNameLoader, which reads them from the
        // device.
        DeviceManager.getInstance().storeDevices();
        // Dismiss.
        dialog.dismiss();
        dialogListener.onLoginDialogPositiveClick();
      }
    });
    return builder;
  }

  public void showDialog(Activity act) {
    // A dialog is built only when none is showing, so repeated authentication failures produce one
    // dialog. One already on screen keeps the activity it was built for.
    if (dialog == null || (dialog != null && !dialog.isShowing())) {
      dialog = getBuilder(act).show();
    }
  }

  public boolean isActive() {
    // After destroy() this returns false, because the reference is cleared.
    return dialog == null ? false : dialog.isShowing();
  }

  public void destroy() {
    if (dialog != null) {
      dialog.dismiss();
    }
    // Let go of the activity and its views.
    dialog = null;
    builder = null;
    layoutView = null;
    dialogListener = null;
  }
}
