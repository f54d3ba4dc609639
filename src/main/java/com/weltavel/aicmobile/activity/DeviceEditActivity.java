/*
 * Edits one saved device or creates a new one, with two action-bar tabs choosing between a direct
 * connection and a cloud connection. onCreate reads the "position" extra: a value other than -1
 * loads that device from DeviceManager and fills the form, while -1 starts a fresh Device.
 * Selecting a tab flips the device's cloud flag and shows or hides the host, port and version
 * fields. The save menu item copies the form into the device, adds or replaces it in DeviceManager
 * and persists the list; the delete item removes it after confirmation.
 */
package com.weltavel.aicmobile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltavel.aicmobile.InputFilterNoSpaces;
import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.model.Device;
import com.weltavel.aicmobile.model.DeviceManager;

public class DeviceEditActivity extends SherlockActivity implements ActionBar.TabListener {
  private static final String TAG = "DeviceEditActivity";
  private TextView mHostnameTextView;
  private EditText mHostnameEditText;
  private TextView mPortTextView;
  private EditText mPortEditText;
  private TextView mVersionTextView;
  private Spinner mVersionSpinner;
  /**
   * -1 means a new device; otherwise the device's position in DeviceManager, used again when
   * saving and deleting.
   */
  private int index = -1;
  /**
   * Changed in place by the tab callbacks and the save handler, and handed to DeviceManager on
   * save.
   */
  private Device currentDevice;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_device_edit);
    setTitle(R.string.device_details);

    mHostnameTextView = (TextView) findViewById(R.id.deviceEditHostnameLabel);
    mHostnameEditText = (EditText) findViewById(R.id.hostnameEditText);
    mPortTextView = (TextView) findViewById(R.id.deviceEditPortLabel);
    mPortEditText = (EditText) findViewById(R.id.portEditText);
    mVersionTextView = (TextView) findViewById(R.id.textView1);
    mVersionSpinner = (Spinner) findViewById(R.id.deviceEditSpinner);

	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    ActionBar.Tab tab = getSupportActionBar().newTab();
    tab.setTabListener(this);
    tab.setText("Direct Connection");
    // Tag 1 marks the direct connection tab
    tab.setTag(1);
    getSupportActionBar().addTab(tab);

    tab = getSupportActionBar().newTab();
    tab.setTabListener(this);
    tab.setText("Cloud");
    // Tag 2 marks the cloud tab
    tab.setTag(2);
    getSupportActionBar().addTab(tab);

    // Add a filter to disallow space entry
    EditText hostEditText = ((EditText) findViewById(R.id.hostnameEditText));
    hostEditText.setFilters(new InputFilter[] {new InputFilterNoSpaces()});

    final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.deviceVersions, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mVersionSpinner.setAdapter(adapter);

    // See whether we're editing or adding a device.
    index = getIntent().getIntExtra("position", -1);
    if (index != -1) {
      currentDevice = DeviceManager.getInstance().getDevice(index);
      Device d = currentDevice;
      if (d != null) {
        EditText nickEditText = (EditText) findViewById(R.id.nickNameEditText);
        nickEditText.setText(d.getNickName() == null ? "" : d.getNickName());

        if (!d.isCloud()) {
          // Direct connection device
          EditText portEditText = (EditText) findViewById(R.id.portEditText);
          hostEditText.setText(d.getHostname() == null ? "" : d.getHostname());
          portEditText.setText(Integer.toString(d.getPort()));
        } else {
          // Cloud device
          ActionBar.Tab cloudTab = getSupportActionBar().getTabAt(1);
          getSupportActionBar().selectTab(cloudTab);
        }
      }
      String version = d.getVersion();
      // Picks the spinner entry equal to the stored version; with no match the spinner keeps its
      // first entry.
      for (int i = 0; i < adapter.getCount(); i++) {

        String item = (String) adapter.getItem(i);

        // See whether the value is in our list
        if (version != null && item != null) {
          if (version.equals(item)) {
            mVersionSpinner.setSelection(i);

          }
        }
      }
    } else {
      currentDevice = new Device();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getSupportMenuInflater().inflate(R.menu.activity_device_edit, menu);
    return true;
  }

  @Override
  public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
    // Selection callbacks that arrive while tabs are being added in onCreate, before currentDevice
    // is assigned, change nothing.
    if (currentDevice != null) {
      if (tab.getTag().equals(1)) {
        currentDevice.setCloud(false);
        showDirectConnectionViews();
      } else if (tab.getTag().equals(2)) {
        currentDevice.setCloud(true);
        hideDirectConnectionViews();
      }
    }
  }

  @Override
  public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
  }

  @Override
  public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
  }

  void hideDirectConnectionViews() {
    changeDirectConnectionViewVisibility(View.INVISIBLE);
  }

  void showDirectConnectionViews() {
    changeDirectConnectionViewVisibility(View.VISIBLE);
  }

  /**
   * INVISIBLE keeps the hidden fields' space in the layout, so the form does not shift when
   * switching tabs.
   */
  void changeDirectConnectionViewVisibility(int visibility) {
    mHostnameEditText.setVisibility(visibility);
    mHostnameTextView.setVisibility(visibility);
    mPortEditText.setVisibility(visibility);
    mPortTextView.setVisibility(visibility);
    mVersionSpinner.setVisibility(visibility);
    mVersionTextView.setVisibility(visibility);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.saveDeviceMenuItem:
        Device d = currentDevice;
        EditText nickNameText = (EditText) findViewById(R.id.nickNameEditText);
        EditText hostnameText = (EditText) findViewById(R.id.hostnameEditText);
        EditText portText = (EditText) findViewById(R.id.portEditText);
        Spinner versionSpin = (Spinner) findViewById(R.id.deviceEditSpinner);

        String nickString = nickNameText.getText().toString();

        // A nickname that is empty or all whitespace shows a warning and returns true, consuming
        // the click without saving anything.
        if (nickString == null || nickString.equals("") || nickString.matches("\\s+")) {
          AlertDialog.Builder dlg = new AlertDialog.Builder(this);
          dlg.setMessage(R.string.device_edit_ip_empty).setCancelable(true).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
          AlertDialog alertEmpty = dlg.create();
          alertEmpty.setTitle(R.string.invalid);
          alertEmpty.setIcon(R.drawable.warning);
          alertEmpty.show();
          return true;
        }

        d.setNickName(nickString);
        // Host and port are read only for direct devices; a cloud device keeps whatever values it
        // already had. An empty port field becomes 80.
        if (!d.isCloud()) {
          Log.d(TAG, "Direct Connection device");
          d.setHostname(hostnameText.getText().toString());
          String portString = portText.getText().toString();
          if (portString == null || portString.equals(""))
            portString = "80";
          d.setPort(Integer.parseInt(portString));
        } else
          Log.d(TAG, "Cloud device");

        // Set/Add the device
        if (index >= 0) {
          DeviceManager.getInstance().setDevice(index, d);
        } else {
          DeviceManager.getInstance().addDevice(d);
        }
        // The version is set on d after the hand-over to DeviceManager but before storeDevices
        // persists the list.
        d.setVersion(versionSpin.getSelectedItem().toString());
        DeviceManager.getInstance().storeDevices();

        // DeviceListActivity reloads the device list in its onResume, so the change shows once
        // this screen closes.
        finish();
        handled = true;
        break;
      case android.R.id.home:
        this.finish();
        handled = true;
        break;
      case R.id.binDeviceMenuItem:
        // Deleting needs an existing device; for a new one (index -1) there is no break, so
        // control falls through to default.
        if (index != -1) {
          AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
          // The dialog cannot be dismissed without an answer; yes removes the device at index,
          // persists the list and closes the screen.
          alt_bld.setMessage(R.string.confirm_delete_activity_device_edit).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              DeviceManager.getInstance().removeDevice(index);
              DeviceManager.getInstance().storeDevices();
              finish();
            }
          }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // Action for 'NO' Button
              dialog.cancel();
            }
          });
          AlertDialog alert = alt_bld.create();
          // Title for AlertDialog
          alert.setTitle(R.string.delete);
          // Icon for AlertDialog
          alert.setIcon(R.drawable.bin);
          alert.show();
          handled = true;
          break;
        }
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

}
