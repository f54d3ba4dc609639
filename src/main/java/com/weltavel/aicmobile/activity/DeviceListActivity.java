/*
 * Lists the saved devices, lets the user pick the active one, and opens the editor for adding or
 * changing a device. onResume reloads the devices from DeviceManager each time the screen returns,
 * auto-selects a sole device, and binds them to a list whose rows mark the selected one with a
 * check or cloud icon. Tapping a row changes and persists the selection; tapping a row's
 * disclosure icon opens DeviceEditActivity with that position. A receiver for "selection_finished"
 * passes the application's stored tab index to presentActivityToUser.
 */
package com.weltavel.aicmobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltavel.aicmobile.IrrigationCaddyApplication;
import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.activity.cloud.ICCloudBaseActivity;
import com.weltavel.aicmobile.model.Device;
import com.weltavel.aicmobile.model.DeviceManager;

import java.util.ArrayList;

public class DeviceListActivity extends ICCloudBaseActivity {
  private static final String TAG = DeviceListActivity.class.getSimpleName();
  private ActionBar.Tab selectedTab;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    selectedTab = null;
    setTitle(R.string.caddys);
    setContentView(R.layout.activity_device_list);

    // Register for selection finished messages
    IntentFilter filter = new IntentFilter("selection_finished");
    // Registered here and unregistered in onDestroy, so it stays active while the screen is paused
    // or stopped.
    registerReceiver(selectionReceiver, filter);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterReceiver(selectionReceiver);
  }

  final BroadcastReceiver selectionReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("selection_finished".equals(action)) {
        // Present the appropriate tab based on the selection
        IrrigationCaddyApplication app = (IrrigationCaddyApplication) getApplicationContext();
        presentActivityToUser(app.getSelectedTabIndex());
      }
    }
  };

  @Override
  public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    super.onTabReselected(tab, transaction);
  }

  @Override
  public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
    super.onTabSelected(tab, transaction);
  }

  @Override
  public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    super.onTabUnselected(tab, transaction);
  }

  @Override
  public void onResume() {
    super.onResume();
    IrrigationCaddyApplication app = (IrrigationCaddyApplication) getApplicationContext();
    // Each time this screen comes to the front, the stored tab index is reset to 1 and the first
    // navigation item is selected.
    app.setSelectedTabIndex(1);
    getSupportActionBar().setSelectedNavigationItem(0);

    try {
      DeviceManager.getInstance().setContext(getApplicationContext());
      // Reloading here picks up devices saved or deleted in DeviceEditActivity.
      DeviceManager.getInstance().loadDevices();

      // Select the first device if there is only one device, otherwise, let the user figure it out.
      if (DeviceManager.getInstance().getDevices().size() == 1) {
        DeviceManager.getInstance().setSelected(0);
        DeviceManager.getInstance().storeDevices();
      }
      DeviceListAdapter adapter = new DeviceListAdapter(this, R.layout.device_list_row, DeviceManager.getInstance().getDevices());
      ListView deviceListView = (ListView) findViewById(R.id.deviceListView);
      deviceListView.setAdapter(adapter);
      deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // The selection is persisted at once, and invalidateViews redraws every visible row so
          // the previously selected row loses its marked icon.
          DeviceManager.getInstance().setSelected(position);
          DeviceManager.getInstance().storeDevices();
          ((ListView) parent).invalidateViews();
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    try {
      // Saves the current selection and list whenever the screen leaves the foreground.
      DeviceManager.getInstance().storeDevices();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void discloseDevice(int position) {
    Intent i = new Intent(this, DeviceEditActivity.class);

    // See whether we're editing a device or adding one
    if (position != -1) {
      i.putExtra("position", position);
    }
    startActivity(i);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.activity_device_list, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.addDeviceMenuItem:
        discloseDevice(-1);
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  private class DeviceListAdapter extends ArrayAdapter<Device> {
    /**
     * The same list passed to ArrayAdapter, read by position in getView.
     */
    private ArrayList<Device> items;

    public DeviceListAdapter(Context context, int textViewResourceId, ArrayList<Device> items) {
      super(context, textViewResourceId, items);
      this.items = items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      View v = convertView;
      // Rows are recycled, so for a non-null device the text and icons are set on every call
      // rather than only when a row is inflated.
      if (v == null) {
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.device_list_row, null);
      }

      Device device = items.get(position);

      if (device != null) {
        TextView tt = (TextView) v.findViewById(R.id.toptext);
        TextView bt = (TextView) v.findViewById(R.id.bottomtext);

        // Set defaults for local devices.
        int unselectedImageResourceId = R.drawable.accept_icon_empty;
        int selectedImageResourceId = R.drawable.accept_icon;

        // Set default for cloud devices
        if (device.isCloud()) {
          unselectedImageResourceId = R.drawable.cloud_light;
          selectedImageResourceId = R.drawable.cloud_checked_light;
        }

        if (tt != null) {
          if (device.isCloud())
            tt.setText("Cloud");
          else
            tt.setText(device.getHostname());
        }

        if (bt != null) {
          bt.setText(device.getNickName());
        }

        ImageView selectedIcon = (ImageView) v.findViewById(R.id.deviceSelectedIcon);
        // A row is marked when its position equals the manager's selected index, e.g. selected
        // index 2 marks only the third row.
        if (DeviceManager.getInstance().getSelected() == position) {
          selectedIcon.setImageResource(selectedImageResourceId);
        } else {
          selectedIcon.setImageResource(unselectedImageResourceId);
        }

        ImageView disclosureIcon = (ImageView) v.findViewById(R.id.disclosureIcon);
        // The tag carries the row's position to the click listener, which reads it back from the
        // clicked view.
        disclosureIcon.setTag(Integer.valueOf(position));
        disclosureIcon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            discloseDevice(((Integer) v.getTag()).intValue());
          }
        });

      }
      return v;
    }
  }
}
