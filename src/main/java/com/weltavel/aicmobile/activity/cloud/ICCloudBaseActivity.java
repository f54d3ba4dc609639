/*
 * Base for the cloud screens: it builds a four-tab action bar and sends each tab choice to the
 * screen that fits the selected device. Tab tags 1 to 4 stand for devices, status (info icon),
 * programs and zones (play icon). The chosen tag is kept in the application object, so every
 * screen built on this class restores the same tab. Which screen opens depends on the
 * DeviceManager selection, whether that device is cloud or local, its version string, and the type
 * of CloudAPIController's current controller. Subclasses call presentLoginToUser or
 * showConnectionError when a request fails. The navigation drawer offers log out (position 0) and
 * account selection (position 1).
 */
package com.weltavel.aicmobile.activity.cloud;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.weltavel.aicmobile.ConnectionErrorDialogHandler;
import com.weltavel.aicmobile.IrrigationCaddyApplication;
import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.activity.CloudAccountSelection;
import com.weltavel.aicmobile.activity.DeviceListActivity;
import com.weltavel.aicmobile.activity.LoginActivity;
import com.weltavel.aicmobile.activity.ProgramListActivity;
import com.weltavel.aicmobile.activity.StatusActivity;
import com.weltavel.aicmobile.activity.ZonesActivity;
import com.weltavel.aicmobile.activity.cloud.s1.ICCloudS1ProgramListActivity;
import com.weltavel.aicmobile.activity.cloud.s1.ICCloudS1StatusActivity;
import com.weltavel.aicmobile.activity.cloud.s1.ICCloudS1ZoneActivity;
import com.weltavel.aicmobile.activity.cloud.w1.ICCloudW1ProgramListActivity;
import com.weltavel.aicmobile.activity.cloud.w1.ICCloudW1StatusActivity;
import com.weltavel.aicmobile.activity.cloud.w1.ICCloudW1ZoneActivity;
import com.weltavel.aicmobile.activity.w1.ICEthW1ProgramListActivity;
import com.weltavel.aicmobile.activity.w1.ICEthW1StatusActivity;
import com.weltavel.aicmobile.activity.w1.ICEthW1ZonesActivity;
import com.weltavel.aicmobile.controller.cloud.CloudAPIController;
import com.weltavel.aicmobile.fragment.NavigationDrawerFragment;
import com.weltavel.aicmobile.model.Device;
import com.weltavel.aicmobile.model.DeviceManager;
import com.weltavel.aicmobile.model.cloud.controller.ControllerType;
import com.weltavel.aicmobile.usercredentials.CredentialManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ICCloudBaseActivity extends SherlockActivity implements
		ActionBar.TabListener, NavigationDrawerFragment.NavigationDrawerCallbacks,
		ConnectionErrorDialogHandler.ConnectionErrorDialogHandlerListener {
	/**
	 * Created in onCreate and destroyed in onPause, so showConnectionError depends on onCreate
	 * having run first.
	 */
	private ConnectionErrorDialogHandler conErrorHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final IrrigationCaddyApplication app = (IrrigationCaddyApplication)getApplicationContext();
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Tags are assigned 1 to 4 in the order the tabs are added. Because setTag uses i++, i-1
		// is the tag just set, and a tab is added selected when it equals the stored index. For
		// example, a stored index of 3 adds the programs tab selected.
		Integer i = 1;
		ActionBar.Tab tab = getSupportActionBar().newTab();
		tab.setIcon(R.drawable.ic_action_devices);
		tab.setTabListener(this);
		tab.setTag(i++);
		
		getSupportActionBar().addTab(tab, app.getSelectedTabIndex() == i-1);
		tab = getSupportActionBar().newTab();
		tab.setIcon(R.drawable.ic_action_info);
		tab.setTabListener(this);
		tab.setTag(i++);
		
		getSupportActionBar().addTab(tab, app.getSelectedTabIndex() == i-1);
		tab = getSupportActionBar().newTab();
		tab.setIcon(R.drawable.ic_action_programs);
		tab.setTabListener(this);
		tab.setTag(i++);
		
		getSupportActionBar().addTab(tab, app.getSelectedTabIndex() == i-1);
		tab = getSupportActionBar().newTab();
		tab.setIcon(R.drawable.ic_action_play);
		tab.setTabListener(this);
		tab.setTag(i++);
		
		getSupportActionBar().addTab(tab, app.getSelectedTabIndex() == i-1);
		conErrorHandler = new ConnectionErrorDialogHandler(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		conErrorHandler.destroy();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	/**
	 * Does nothing when no device is selected, or when the tab's tag already equals the stored
	 * index. Subclasses store their index before calling setSelectedNavigationItem, so restoring
	 * the current tab this way starts no new activity.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		DeviceManager dm = DeviceManager.getInstance();
		int selected = dm.getSelected();
		Device selectedDevice = dm.getDevice(selected);
		if(selectedDevice != null) {
			
			Integer t = (Integer)tab.getTag();
			final IrrigationCaddyApplication app = (IrrigationCaddyApplication)getApplicationContext();
			if(app.getSelectedTabIndex() != t) {
				
				// The new index is stored before navigating, so the next screen's onCreate marks
				// this tab as selected.
				app.setSelectedTabIndex(t);
				if(selectedDevice.isCloud()) {
					// A cloud device needs a current controller with a name before its screens can
					// open. Otherwise the user goes to account selection first.
					if(CloudAPIController.getInstance().currentController != null && CloudAPIController.getInstance().currentController.getControllerName() != null) {				
						presentActivityToUser(t);
					} else {
						Intent myIntent = new Intent(this, CloudAccountSelection.class);
						this.startActivity(myIntent);
					}
				} else {
					presentActivityToUser(t);
				}
				
			}
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}	
	
	public void presentLoginToUser() {
		Intent myIntent = new Intent(this, LoginActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.startActivity(myIntent);
	}
	
	public void showConnectionError() {
		this.conErrorHandler.show();
	}

	@Override
	public void onCancelClick() {
		Intent i = new Intent(this, DeviceListActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	@Override
	public void onRetryClick() {
		finish();
	}
	
	/**
	 * Tag 1 opens the device list, and tags 2, 3 and 4 open status, programs and zones. Any other
	 * value does nothing. Tags 2 to 4 dereference the selected device, and for cloud devices also
	 * the current controller, so both must be non-null here.
	 */
	public void presentActivityToUser(int tabIndex) {
		if(tabIndex == 1) {
			Intent i = new Intent(this, DeviceListActivity.class);
			startActivity(i);
		} else {
			boolean isIcethw1 = false;
			DeviceManager dm = DeviceManager.getInstance();
			int selected = dm.getSelected();
			Device selectedDevice = dm.getDevice(selected);
			String version = selectedDevice.getVersion();
			// A local device whose version starts with "IC-W1" gets the W1 screens, and any other
			// local device gets the generic ones.
			if(version != null && version.startsWith("IC-W1")) {
				isIcethw1 = true;
			}
			if(tabIndex == 2) {
				if(selectedDevice.isCloud()) {
					ControllerType cType = CloudAPIController.getInstance().currentController.getControllerType();
					// Cloud controllers whose type id is ICW1 use the W1 screens, and every other
					// type uses the S1 screens.
					Class cls = cType.getControllerTypeId() == ControllerType.ICW1 ? ICCloudW1StatusActivity.class : ICCloudS1StatusActivity.class;
					Intent i = new Intent(this, cls);
					startActivity(i);
				} else {
					Class cls = isIcethw1 ? ICEthW1StatusActivity.class : StatusActivity.class;
					Intent i = new Intent(this, cls);
					startActivity(i);
				}
			} else if(tabIndex == 3) {
				if(selectedDevice.isCloud()) {
					ControllerType cType = CloudAPIController.getInstance().currentController.getControllerType();
					Class cls = cType.getControllerTypeId() == ControllerType.ICW1 ? ICCloudW1ProgramListActivity.class : ICCloudS1ProgramListActivity.class;
					Intent i = new Intent(this, cls);
					startActivity(i);
				} else {
					Class cls = isIcethw1 ? ICEthW1ProgramListActivity.class : ProgramListActivity.class;
					Intent i = new Intent(this, cls);
					startActivity(i);
				}
			} else if(tabIndex == 4) {
				if(selectedDevice.isCloud()) {
					ControllerType cType = CloudAPIController.getInstance().currentController.getControllerType();
					Class cls = cType.getControllerTypeId() == ControllerType.ICW1 ? ICCloudW1ZoneActivity.class : ICCloudS1ZoneActivity.class;
					Intent i = new Intent(this, cls);
					startActivity(i);
				} else {
					Class cls = isIcethw1 ? ICEthW1ZonesActivity.class : ZonesActivity.class;
					Intent i = new Intent(this, cls);
					startActivity(i);
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Assumes the current layout holds a NavigationDrawerFragment with id navigation_drawer;
		// otherwise the toggle call dereferences null.
		if(item.getItemId() == android.R.id.home) {
			NavigationDrawerFragment navigationDrawerFragment;
			navigationDrawerFragment = (NavigationDrawerFragment)
                    getFragmentManager().findFragmentById(R.id.navigation_drawer);
			navigationDrawerFragment.toggleDrawer();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    public void onNavigationDrawerItemSelected(int position) {
		// Position 0 asks for confirmation before logging out. Position 1 opens account selection
		// and closes this screen.
		if(position == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Are you sure you want to log out?");
			builder.setNegativeButton("No", new DialogInterface.OnClickListener(){
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
				
			});
			builder.setPositiveButton("Yes, I'm sure", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					final IrrigationCaddyApplication app = (IrrigationCaddyApplication)getApplicationContext();
					// The stored tab is reset to Devices (index 1) before the device list opens
					// with CLEAR_TOP.
					app.setSelectedTabIndex(1); // Devices tab
					Intent i = new Intent(ICCloudBaseActivity.this, DeviceListActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					ICCloudBaseActivity.this.startActivity(i);
					
					// The current controller is cleared, so a later cloud tab choice in
					// onTabSelected goes to account selection.
					CloudAPIController.getInstance().currentController = null;
					Callback<Object> cb = new Callback<Object>() {

						@Override
						public void success(Object o, Response response) {
							Log.d("Status", "Logged Out");
							ICCloudBaseActivity.this.finish();
						}

						@Override
						public void failure(RetrofitError error) {
							// A failure that still carries an HTTP 200 response is counted as a
							// successful logout, and the activity finishes. Any other failure is
							// only logged, and the activity stays open.
							if(error.getResponse() != null && error.getResponse().getStatus() == 200) {
								Log.d("Status", "Logged Out");
								ICCloudBaseActivity.this.finish();
							} else {
								Log.d("Status", "Log Out Failed");
							}
						}						
						
					};
					// Only the session id is cleared before the logout request is sent; the
					// username and password are cleared right after. The request runs
					// asynchronously, so finish happens later inside the callback.
					CloudAPIController.getInstance().sessionId = null;
					CloudAPIController.getInstance().cloudService.cloudLogout(cb);
					CredentialManager.setUsername(null);
					CredentialManager.setPassword(null);
					
				}	
				
			});
			builder.create().show();
		} else if (position == 1) {
			Intent i = new Intent(this, CloudAccountSelection.class);
			this.startActivity(i);
			finish();
		}
    }
	
}
