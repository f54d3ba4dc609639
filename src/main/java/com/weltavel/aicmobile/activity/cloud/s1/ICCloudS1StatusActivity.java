/*
 * Shows the live state of the current cloud controller: whether it is on, the rain sensor, the
 * running program and zone, and a row of timing widgets for each of ten zones. Polling starts in
 * onResume on a one-thread scheduler and stops in onPause. Each tick calls getSettings; its
 * success merges zone names into zNames and then chains getStatus, whose success stores the status
 * and redraws the screen through updateUIItems on the UI thread. The On/Off radios and the
 * next-zone button send commands through the shared CloudAPIController. init must fill the nine
 * parallel view lists before any redraw, because all zone drawing indexes them by zone position.
 */
package com.weltavel.aicmobile.activity.cloud.s1;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.weltavel.aicmobile.ICTimeHelper;
import com.weltavel.aicmobile.IrrigationCaddyApplication;
import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.activity.cloud.ICCloudBaseActivity;
import com.weltavel.aicmobile.controller.cloud.CloudAPIController;
import com.weltavel.aicmobile.fragment.NavigationDrawerFragment;
import com.weltavel.aicmobile.model.Device;
import com.weltavel.aicmobile.model.StartTime;
import com.weltavel.aicmobile.model.cloud.controller.Controller;
import com.weltavel.aicmobile.model.cloud.controllerSettings.S1ControllerSettings;
import com.weltavel.aicmobile.model.cloud.status.W1ControllerStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * getSettings, getStatus and the next-zone button do nothing when CloudAPIController has no
 * currentController, so the screen stays at its layout defaults until one is set.
 */
public class ICCloudS1StatusActivity extends ICCloudBaseActivity {
	
	private static final String TAG = "ICCloudS1Status";
	private NavigationDrawerFragment mNavigationDrawerFragment;
	
	/**
	 * Parallel lists that init fills with ten views each, in zone order. Index i holds the widgets
	 * of zone i+1 in every list, so all nine lists must keep the same length and order.
	 */
	private ArrayList<ProgressBar> progressBars;
	private ArrayList<ImageView> stateBars;
	private ArrayList<TextView> stateBarLabels;
	private ArrayList<TextView> zoneNameLabels;
	private ArrayList<TextView> remainLabels;
	private ArrayList<TextView> hrLabels;
	private ArrayList<TextView> hrNumLabels;
	private ArrayList<TextView> minLabels;
	private ArrayList<TextView> minNumLabels;
	
	/**
	 * Zone names kept across polls, indexed like the settings' zoneNames list. getZoneName turns a
	 * missing or null entry into an empty string for display.
	 */
	private ArrayList<String> zNames = new ArrayList<String>();
	
	/**
	 * The single-thread scheduler is created in onCreate and shut down in onDestroy.
	 * statusRunnableHandle is the repeating task that lives between onResume and onPause.
	 */
	private ScheduledExecutorService executor;
	private ScheduledFuture statusRunnableHandle;
	private Runnable statusRunnable;
	private Device currentDevice;
	
	/**
	 * Last responses from the cloud. updateUIItems reads status without a null check, so it may
	 * only run after a getStatus success has assigned it.
	 */
	private S1ControllerSettings settings;
	private W1ControllerStatus status;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_s1_status);
		
		mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        // init has to run before any poll can finish, since updateZoneNames and updateUIItems
        // iterate and index the lists it builds.
        init();
        // Each tick only calls getSettings. getStatus is chained from that call's success, so a
        // failed settings request also skips the status request for that tick.
        statusRunnable = new Runnable(){
			@Override
			public void run() {
				getSettings();
			}};
		executor = Executors.newScheduledThreadPool(1);
		
		RadioButton systemOnRadio = (RadioButton)findViewById(R.id.statusSystemRadioOn);
		systemOnRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clicking the On radio checks it, so its checked state is passed straight through
				// as a request to turn the device on.
				toggleDeviceOnOff(((RadioButton)v).isChecked());
			}
		});
		RadioButton systemOffRadio = (RadioButton)findViewById(R.id.statusSystemRadioOff);
		systemOffRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The Off radio passes the inverse of its checked state, so a click that checks it
				// becomes a request to turn the device off.
				toggleDeviceOnOff(!((RadioButton)v).isChecked());
			}
		});
		
		TextView marqueeTextView = (TextView) findViewById(R.id.marqueeTextView);
		marqueeTextView.setText(CloudAPIController.getInstance().userHeaderString());
		
		ImageButton toggleButton = (ImageButton) findViewById(R.id.nav_menu_button);
		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNavigationDrawerFragment.toggleDrawer();
			}
		});
		
		Button nextButton = (Button)findViewById(R.id.statusNextZoneButton);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Controller currentController = CloudAPIController.getInstance().currentController;
				if (currentController != null) {
					// Asks the cloud to stop the active zone. On success the screen is redrawn
					// from the cached status, which still holds the last poll's values until the
					// next tick replaces them.
					CloudAPIController.getInstance().cloudService.stopActiveZone(currentController.getControllerId(), new Callback<Object>() {
						@Override
						public void success(Object t, Response response) {
							updateUIItems();
						}

						@Override
						public void failure(RetrofitError error) {
							showConnectionError();
						}
					});
				}
			}
		});
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        IrrigationCaddyApplication app = (IrrigationCaddyApplication)getApplicationContext();
    	// Tab index 2 marks this screen. The action bar's navigation items are zero-based, so 2 -
    	// 1 selects item 1.
    	app.setSelectedTabIndex(2);
    	getSupportActionBar().setSelectedNavigationItem(app.getSelectedTabIndex() - 1);
		getSettings();
		// onResume fetches once directly, and the schedule runs again at zero delay and then every
		// three seconds, counted from the start of each run.
		statusRunnableHandle = executor.scheduleAtFixedRate(statusRunnable, 0 , 3, TimeUnit.SECONDS);
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        // Cancelling with interruption stops polling while the screen is hidden. onResume
        // schedules a fresh task on the same executor.
        statusRunnableHandle.cancel(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A shut-down executor cannot accept new tasks, so this belongs in onDestroy; in onPause
        // it would make the next onResume fail to reschedule.
        executor.shutdown();
    }
	
	/**
	 * Looks up the ten widgets of every zone row. The order of the adds defines each zone's index,
	 * and findViewById yields null for an id missing from the layout, which would fail later when
	 * the row is updated.
	 */
	private void init() {
		this.progressBars = new ArrayList<ProgressBar>();
		this.stateBars = new ArrayList<ImageView>();
		this.stateBarLabels = new ArrayList<TextView>();
		this.zoneNameLabels = new ArrayList<TextView>();
		this.remainLabels = new ArrayList<TextView>();
		this.hrLabels = new ArrayList<TextView>();
		this.hrNumLabels = new ArrayList<TextView>();
		this.minLabels = new ArrayList<TextView>();
		this.minNumLabels = new ArrayList<TextView>();
		
		progressBars.add((ProgressBar)findViewById(R.id.statusProgressBar1));
		progressBars.add((ProgressBar)findViewById(R.id.statusProgressBar2));
		progressBars.add((ProgressBar)findViewById(R.id.statusProgressBar3));
		progressBars.add((ProgressBar)findViewById(R.id.statusProgressBar4));
		progressBars.add((ProgressBar)findViewById(R.id.statusProgressBar5));
		progressBars.add((ProgressBar)findViewById(R.id.statusProgressBar6));
		progressBars.add((ProgressBar)findViewById(R.id.statusProgressBar7));
		progressBars.add((ProgressBar)findViewById(R.id.statusProgressBar8));
		progressBars.add((ProgressBar)findViewById(R.id.statusProgressBar9));
		progressBars.add((ProgressBar)findViewById(R.id.statusProgressBar10));
		
		stateBars.add((ImageView)findViewById(R.id.statusOffbar1));
		stateBars.add((ImageView)findViewById(R.id.statusOffbar2));
		stateBars.add((ImageView)findViewById(R.id.statusOffbar3));
		stateBars.add((ImageView)findViewById(R.id.statusOffbar4));
		stateBars.add((ImageView)findViewById(R.id.statusOffbar5));
		stateBars.add((ImageView)findViewById(R.id.statusOffbar6));
		stateBars.add((ImageView)findViewById(R.id.statusOffbar7));
		stateBars.add((ImageView)findViewById(R.id.statusOffbar8));
		stateBars.add((ImageView)findViewById(R.id.statusOffbar9));
		stateBars.add((ImageView)findViewById(R.id.statusOffbar10));
		
		stateBarLabels.add((TextView)findViewById(R.id.statusZoneStateLabel1));
		stateBarLabels.add((TextView)findViewById(R.id.statusZoneStateLabel2));
		stateBarLabels.add((TextView)findViewById(R.id.statusZoneStateLabel3));
		stateBarLabels.add((TextView)findViewById(R.id.statusZoneStateLabel4));
		stateBarLabels.add((TextView)findViewById(R.id.statusZoneStateLabel5));
		stateBarLabels.add((TextView)findViewById(R.id.statusZoneStateLabel6));
		stateBarLabels.add((TextView)findViewById(R.id.statusZoneStateLabel7));
		stateBarLabels.add((TextView)findViewById(R.id.statusZoneStateLabel8));
		stateBarLabels.add((TextView)findViewById(R.id.statusZoneStateLabel9));
		stateBarLabels.add((TextView)findViewById(R.id.statusZoneStateLabel10));
		
		zoneNameLabels.add((TextView)findViewById(R.id.statusZoneNameLabel1));
		zoneNameLabels.add((TextView)findViewById(R.id.statusZoneNameLabel2));
		zoneNameLabels.add((TextView)findViewById(R.id.statusZoneNameLabel3));
		zoneNameLabels.add((TextView)findViewById(R.id.statusZoneNameLabel4));
		zoneNameLabels.add((TextView)findViewById(R.id.statusZoneNameLabel5));
		zoneNameLabels.add((TextView)findViewById(R.id.statusZoneNameLabel6));
		zoneNameLabels.add((TextView)findViewById(R.id.statusZoneNameLabel7));
		zoneNameLabels.add((TextView)findViewById(R.id.statusZoneNameLabel8));
		zoneNameLabels.add((TextView)findViewById(R.id.statusZoneNameLabel9));
		zoneNameLabels.add((TextView)findViewById(R.id.statusZoneNameLabel10));
		
		remainLabels.add((TextView)findViewById(R.id.statusRemainingLabel1));
		remainLabels.add((TextView)findViewById(R.id.statusRemainingLabel2));
		remainLabels.add((TextView)findViewById(R.id.statusRemainingLabel3));
		remainLabels.add((TextView)findViewById(R.id.statusRemainingLabel4));
		remainLabels.add((TextView)findViewById(R.id.statusRemainingLabel5));
		remainLabels.add((TextView)findViewById(R.id.statusRemainingLabel6));
		remainLabels.add((TextView)findViewById(R.id.statusRemainingLabel7));
		remainLabels.add((TextView)findViewById(R.id.statusRemainingLabel8));
		remainLabels.add((TextView)findViewById(R.id.statusRemainingLabel9));
		remainLabels.add((TextView)findViewById(R.id.statusRemainingLabel10));
		
		hrNumLabels.add((TextView)findViewById(R.id.statusHrNum1));
		hrNumLabels.add((TextView)findViewById(R.id.statusHrNum2));
		hrNumLabels.add((TextView)findViewById(R.id.statusHrNum3));
		hrNumLabels.add((TextView)findViewById(R.id.statusHrNum4));
		hrNumLabels.add((TextView)findViewById(R.id.statusHrNum5));
		hrNumLabels.add((TextView)findViewById(R.id.statusHrNum6));
		hrNumLabels.add((TextView)findViewById(R.id.statusHrNum7));
		hrNumLabels.add((TextView)findViewById(R.id.statusHrNum8));
		hrNumLabels.add((TextView)findViewById(R.id.statusHrNum9));
		hrNumLabels.add((TextView)findViewById(R.id.statusHrNum10));
		
		hrLabels.add((TextView)findViewById(R.id.statusHrLabel1));
		hrLabels.add((TextView)findViewById(R.id.statusHrLabel2));
		hrLabels.add((TextView)findViewById(R.id.statusHrLabel3));
		hrLabels.add((TextView)findViewById(R.id.statusHrLabel4));
		hrLabels.add((TextView)findViewById(R.id.statusHrLabel5));
		hrLabels.add((TextView)findViewById(R.id.statusHrLabel6));
		hrLabels.add((TextView)findViewById(R.id.statusHrLabel7));
		hrLabels.add((TextView)findViewById(R.id.statusHrLabel8));
		hrLabels.add((TextView)findViewById(R.id.statusHrLabel9));
		hrLabels.add((TextView)findViewById(R.id.statusHrLabel10));
		
		minNumLabels.add((TextView)findViewById(R.id.statusMinNum1));
		minNumLabels.add((TextView)findViewById(R.id.statusMinNum2));
		minNumLabels.add((TextView)findViewById(R.id.statusMinNum3));
		minNumLabels.add((TextView)findViewById(R.id.statusMinNum4));
		minNumLabels.add((TextView)findViewById(R.id.statusMinNum5));
		minNumLabels.add((TextView)findViewById(R.id.statusMinNum6));
		minNumLabels.add((TextView)findViewById(R.id.statusMinNum7));
		minNumLabels.add((TextView)findViewById(R.id.statusMinNum8));
		minNumLabels.add((TextView)findViewById(R.id.statusMinNum9));
		minNumLabels.add((TextView)findViewById(R.id.statusMinNum10));
		
		minLabels.add((TextView)findViewById(R.id.statusMinLabel1));
		minLabels.add((TextView)findViewById(R.id.statusMinLabel2));
		minLabels.add((TextView)findViewById(R.id.statusMinLabel3));
		minLabels.add((TextView)findViewById(R.id.statusMinLabel4));
		minLabels.add((TextView)findViewById(R.id.statusMinLabel5));
		minLabels.add((TextView)findViewById(R.id.statusMinLabel6));
		minLabels.add((TextView)findViewById(R.id.statusMinLabel7));
		minLabels.add((TextView)findViewById(R.id.statusMinLabel8));
		minLabels.add((TextView)findViewById(R.id.statusMinLabel9));
		minLabels.add((TextView)findViewById(R.id.statusMinLabel10));
	}

	/**
	 * Sends turnON or turnOFF for the current controller. A success only logs, so the radio state
	 * shown afterwards comes from status.allowRun at the next redraw.
	 */
	void toggleDeviceOnOff(boolean shouldTurnOn) {
		if (shouldTurnOn) {
			Log.d(TAG, "Turn device on");
			CloudAPIController.getInstance().cloudService.turnON(CloudAPIController.getInstance().currentController.getControllerId(), new Callback<Object>() {
				@Override
				public void success(Object t, Response response) {
					Log.d(TAG, "Turned on device");
				}

				@Override
				public void failure(RetrofitError error) {
					Log.d(TAG, "Failed to turn on: " + error.toString());
					showConnectionError();
				}
			});
		} else {
			Log.d(TAG, "Turn device off");
			CloudAPIController.getInstance().cloudService.turnOFF(CloudAPIController.getInstance().currentController.getControllerId(), new Callback<Object>() {
				@Override
				public void success(Object t, Response response) {
					Log.d(TAG, "Turned off device");
				}

				@Override
				public void failure(RetrofitError error) {
					Log.d(TAG, "Failed to turn off: " + error.toString());
					showConnectionError();
				}
			});
		}
	}
	
	/**
	 * First step of each poll. It fetches the S1 settings, merges their zone names into zNames,
	 * refreshes the name labels and then starts getStatus. An authorization failure sends the user
	 * to log in; any other failure shows a connection error.
	 */
	private void getSettings() {
		Controller currentController = CloudAPIController.getInstance().currentController;
		if (currentController != null) {
			CloudAPIController.getInstance().cloudService.getSettingsForS1(
					currentController.getControllerId(),
					new Callback<S1ControllerSettings>() {
						@Override
						public void success(S1ControllerSettings s1ControllerSettings, Response response) {
							settings = s1ControllerSettings;
							
							// A null name list leaves zNames as it is, and the labels are still
							// refreshed from the stored names.
							List<String> zoneNames = settings.getZoneNames();
							if (zoneNames != null) {
								int counter = 0;
								// zNames never shrinks here: if the new list is shorter, the
								// stored names past its end are kept and still shown.
								for (String name : zoneNames) {
									int index = counter++;
									// Example: with zNames ["Lawn"] and zoneNames ["Lawn", null,
									// "Beds"], index 0 is kept, index 1 appends null, and index 2
									// appends "Beds", giving three stored entries.
									String shownName = getZoneName(index);
									// A slot not stored yet is always added, even for a null or
									// empty name; a stored one changes only for a non-null name
									// that differs from the displayed one. Existing positions are
									// overwritten in place and new positions are appended, so
									// zNames keeps the index order of zoneNames.
									if (index >= zNames.size() || (name != null) && (!name.equals(shownName))) {
										if (index < zNames.size()) {
											zNames.set(index, name);
										} else {
											zNames.add(name);
										}
									}
								}
							}
							updateZoneNames();
							getStatus();
						}
		
						@Override
						public void failure(RetrofitError error) {
							Log.d(TAG, "Failed with error " + error.toString());
							if (CloudAPIController.getInstance().IsAuthFailure(error)) { // not authorized
								presentLoginToUser();
							}
							else {
								showConnectionError();
							}
						}
					});
		}
	}
	
	/**
	 * Second step of each poll. It fetches the controller status, stores it and redraws the
	 * screen. It also marks the connection as current and, half a second later, hides the status
	 * overlay.
	 */
	private void getStatus() {
		Controller currentController = CloudAPIController.getInstance().currentController;
		if (currentController != null) {
			CloudAPIController.getInstance().cloudService.getControllerStatus(
				currentController.getControllerId(),
				new Callback<W1ControllerStatus>() {
					@Override
					public void success(W1ControllerStatus controllerStatus, Response response) {
						// status is assigned before the UI runnable is queued, so updateUIItems
						// sees this response when it runs.
						status = controllerStatus;
						
						// View changes are posted to the UI thread, because Android views may only
						// be touched from that thread.
						runOnUiThread(new Runnable() {
				            public void run() {
				            	TextView connectionStatusTextView = (TextView) findViewById(R.id.connectionStatusTextView);
				            	connectionStatusTextView.setText("Connected");
				            	TextView lastSeenTimeTextView = (TextView) findViewById(R.id.lastSeenTimeTextView);
				            	lastSeenTimeTextView.setText("< 1m ago");
				            	updateUIItems();
				            }
				        });
		        		Handler handler = new Handler(ICCloudS1StatusActivity.this.getMainLooper());
						Runnable runnable = new Runnable(){
						    @Override
						    public void run(){
					        	ICCloudS1StatusActivity.this.findViewById(R.id.status_layout).setVisibility(View.GONE);
					        	ICCloudS1StatusActivity.this.findViewById(R.id.marqueeTextView).setSelected(true);
						    }
						};
						// After 500 ms on the main looper, the status overlay is hidden and the
						// marquee is selected, which a marquee TextView needs in order to scroll.
						handler.postDelayed(runnable, 500);
					}

					@Override
					public void failure(RetrofitError error) {
						Log.d(TAG, "Failed with error" + error.toString());
						// A failed status request only shows the status overlay again. The last
						// drawn values stay on screen, and unlike getSettings there is no login
						// check.
						runOnUiThread(new Runnable() {
				            public void run() {
					        	ICCloudS1StatusActivity.this.findViewById(R.id.status_layout).setVisibility(View.VISIBLE);
				            }
						});
					}
				});
		}
	}

	/**
	 * Sets label i to getZoneName(i) for all ten labels, so rows without a stored name show empty
	 * text.
	 */
	void updateZoneNames() {
		if (this.zoneNameLabels != null) {
			int counter = 0;
			for (TextView label : zoneNameLabels) {
				label.setText(getZoneName(counter++));
			}
		}
	}
	
	/**
	 * Returns the stored name at i, or an empty string when the entry is null or i is outside
	 * zNames. For example, getZoneName(5) with three stored names returns "".
	 */
	String getZoneName(int i) {
		String name = null;
		try {
			name = zNames.get(i);
			if (name == null) name = "";
		}
		catch (IndexOutOfBoundsException e) {
			if (name == null) name = "";
		}
		return name;
	}
	
	/**
	 * Redraws the whole screen from the cached status. It changes views, so it must run on the UI
	 * thread, and status must already be set.
	 */
	void updateUIItems() {
		//Check if system is on or off
		boolean allowRun = status.allowRun;
		RadioGroup systemOnOffRadioGroup = (RadioGroup) findViewById(R.id.statusSystemOnOffRadioGroup);
		systemOnOffRadioGroup.setVisibility(View.VISIBLE);
		// The checked radio always mirrors the controller's allowRun flag, overriding whatever the
		// user last clicked.
		systemOnOffRadioGroup.check(allowRun ? R.id.statusSystemRadioOn : R.id.statusSystemRadioOff);
		
		//Check if rain sensor is enabled
		boolean useSensor1 = status.useSensor1;
		TextView sensorState = (TextView)findViewById(R.id.statusRainSensorState1);
		sensorState.setVisibility(View.VISIBLE);
		sensorState.setText(useSensor1 ? R.string.enabled : R.string.disabled);
		
		TextView sensorState2 = (TextView)findViewById(R.id.statusRainSensorState2);
		ImageView rainImage = (ImageView) findViewById(R.id.statusRainSensorIcon);
		// Wet or dry text and the rain/sun icon appear only when sensor 1 is in use; otherwise
		// both are hidden but keep their layout space.
		if (useSensor1) {
			boolean isRaining = status.isRaining;
			sensorState2.setVisibility(View.VISIBLE);
			sensorState2.setText(isRaining ? R.string.sensor_is_wet : R.string.sensor_is_dry);
			rainImage.setVisibility(View.VISIBLE);
			rainImage.setImageResource((isRaining ? R.drawable.rain : R.drawable.sun));
		} else {
			sensorState2.setVisibility(View.INVISIBLE);
			rainImage.setVisibility(View.INVISIBLE);
		}
		
		//Check if the system is currently running
		boolean isRunning = status.running;
		Button nextButton = (Button)findViewById(R.id.statusNextZoneButton);
		// The next-zone button is shown only while the controller reports it is running.
		nextButton.setVisibility(isRunning ? View.VISIBLE : View.INVISIBLE);
		
		int programNumber = status.progNumber;
		int zoneNumber = status.zoneNumber;
		TextView progNumberText = (TextView) findViewById(R.id.statusProgramNumber);
		TextView zoneNumberText = (TextView) findViewById(R.id.statusZoneNumber);
		TextView progTimeLeftView = (TextView) findViewById(R.id.statusProgTimeRemain);
		TextView zoneTimeLeftView = (TextView) findViewById(R.id.statusZoneTimeRemain);
		// Per-zone rows are refreshed only while a program is running with positive program and
		// zone numbers. Otherwise the summary fields are blanked and every zone row shows as off.
		if (isRunning && programNumber > 0 && zoneNumber > 0) {
			String pn=new Integer(programNumber).toString();
			// Single-digit numbers are padded to two digits, so program 3 shows as "03" and 12
			// stays "12".
			if(pn.length()==1) {pn="0"+pn;}
			String zn = new Integer(zoneNumber).toString();
			if(zn.length()==1) {zn="0"+zn;}
			progNumberText.setText(pn);
			zoneNumberText.setText(zn);
			
			long progSecLeft = status.progSecLeft;
			long zoneSecLeft = status.zoneSecLeft;
			String progSecLeftStr = ICTimeHelper.getTimeHHMMSS(progSecLeft);
			String zoneSecLeftStr = ICTimeHelper.getTimeHHMMSS(zoneSecLeft);
			
			// Program times
			progTimeLeftView.setText(progSecLeftStr);
			zoneTimeLeftView.setText(zoneSecLeftStr);
			
			// Time entries for zones 
			List<StartTime> jsonZones = status.zones;
			// Row i shows entry i of status.zones, which must hold no more than the ten rows built
			// by init. Rows past the end of that list keep what they last showed.
			for (int i = 0; i < jsonZones.size(); i++) {
				StartTime zone = jsonZones.get(i);
				int hr = zone.getHr();
				int min = zone.getMin();
				
				ProgressBar progressBarV = progressBars.get(i);
				ImageView stateBarV = stateBars.get(i);
				TextView remainV = remainLabels.get(i);
				TextView hrNumV = hrNumLabels.get(i);
				TextView minNumV = minNumLabels.get(i);
				TextView hrV = hrLabels.get(i);
				TextView minV = minLabels.get(i);
				TextView stateBarLabelV = stateBarLabels.get(i);
				
				// Example: a zone set to 0 h 10 min has totalTime 600 s; with 150 s left, progress
				// is (600 - 150) / 600 * 100 = 75. With a 0:00 zone the float division gives NaN,
				// which the int cast turns into 0.
				if ((i+1) == zoneNumber) {
					long totalTime = hr*60*60 + min*60;
					int progress = (int)(((float)totalTime-(float)zoneSecLeft)/(float)totalTime * 100.0);
					progressBarV.setVisibility(View.VISIBLE);
					progressBarV.setProgress(progress);
					stateBarV.setVisibility(View.INVISIBLE);
					stateBarLabelV.setVisibility(View.INVISIBLE);
					remainV.setVisibility(View.VISIBLE);
					hrV.setVisibility(View.VISIBLE);
					hrNumV.setVisibility(View.VISIBLE);
					minV.setVisibility(View.VISIBLE);
					minNumV.setVisibility(View.VISIBLE);
					
					remainV.setText(R.string.remaining);
					// Remaining seconds are split by integer division. For example, 3725 s gives
					// 3725/3600 = 1 h and (3725/60) % 60 = 62 % 60 = 2 min.
					hrNumV.setText(ICTimeHelper.padTimeComponent((new Integer((int)(zoneSecLeft/60/60))).toString()));
					minNumV.setText(ICTimeHelper.padTimeComponent((new Integer((int)((zoneSecLeft/60) % 60))).toString()));
				} 
				else if ((i+1) < zoneNumber || (((i+1) > zoneNumber) && (hr == 0 && min == 0))) {
					progressBarV.setVisibility(View.INVISIBLE);
					progressBarV.setProgress(0);
					stateBarV.setVisibility(View.VISIBLE);
					stateBarV.setImageResource(R.drawable.offbar);
					stateBarLabelV.setVisibility(View.VISIBLE);
					stateBarLabelV.setText(R.string.zone_is_off);
					remainV.setVisibility(View.INVISIBLE);
					hrV.setVisibility(View.INVISIBLE);
					hrNumV.setVisibility(View.INVISIBLE);
					minV.setVisibility(View.INVISIBLE);
					minNumV.setVisibility(View.INVISIBLE);
					hrNumV.setText("--");
					minNumV.setText("--");
				} 
				else if ((i+1) > zoneNumber) {
					progressBarV.setVisibility(View.INVISIBLE);
					progressBarV.setProgress(0);
					stateBarV.setVisibility(View.VISIBLE);
					stateBarV.setImageResource(R.drawable.waitingbar);
					stateBarLabelV.setVisibility(View.VISIBLE);
					stateBarLabelV.setText(R.string.zone_is_waiting);
					remainV.setVisibility(View.VISIBLE);
					hrV.setVisibility(View.VISIBLE);
					hrNumV.setVisibility(View.VISIBLE);
					minV.setVisibility(View.VISIBLE);
					minNumV.setVisibility(View.VISIBLE);
					
					remainV.setText(R.string.will_run_for);
					hrNumV.setText(ICTimeHelper.padTimeComponent(new Integer(hr).toString()));
					minNumV.setText(ICTimeHelper.padTimeComponent(new Integer(min).toString()));
				}
			}
		} else {
			// When the controller is not running, or the program or zone number is zero or
			// negative, the summary fields get placeholders.
			progNumberText.setText("--");
			zoneNumberText.setText("--");
			progTimeLeftView.setText("--:--:--");
			zoneTimeLeftView.setText("--:--:--");
			// This loop covers all ten rows built by init, not just the zones listed in the
			// status.
			for (int i = 0; i < progressBars.size(); i++) {
				progressBars.get(i).setVisibility(View.INVISIBLE);
				stateBars.get(i).setVisibility(View.VISIBLE);
				stateBars.get(i).setImageResource(R.drawable.offbar);
				stateBarLabels.get(i).setVisibility(View.VISIBLE);
				stateBarLabels.get(i).setText(R.string.zone_is_off);
				remainLabels.get(i).setVisibility(View.INVISIBLE);
				hrLabels.get(i).setVisibility(View.INVISIBLE);
				hrNumLabels.get(i).setVisibility(View.INVISIBLE);
				minLabels.get(i).setVisibility(View.INVISIBLE);
				minNumLabels.get(i).setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * These tab and drawer callbacks only pass control on to ICCloudBaseActivity.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		super.onTabReselected(tab, ft);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		super.onTabUnselected(tab, ft);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		super.onTabSelected(tab, ft);
	}
	
	@Override
    public void onNavigationDrawerItemSelected(int position) {
		super.onNavigationDrawerItemSelected(position);
	}
	
}
