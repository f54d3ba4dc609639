/*
 * Shows the live state of the selected sprinkler controller and lets the user switch the system on
 * or off and skip to the next zone. onResume builds a CaddyHttpClient from the selected Device and
 * schedules statusRunnable every three seconds on a single-thread executor. Each run requests the
 * status JSON, and statusJSONHandler writes it into ten parallel per-zone view lists that init
 * fills. An Unauthorized failure stops the zone-name updater and opens the login dialog, and
 * polling skips its requests while that dialog is active. Other failures reset the screen through
 * setToDefaults and show a connection error; onPause cancels the schedule and pending requests,
 * and onDestroy shuts the executor down.
 */
package com.weltavel.aicmobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.weltavel.aicmobile.CaddyHttpClient;
import com.weltavel.aicmobile.ConnectionErrorDialogHandler;
import com.weltavel.aicmobile.ICTimeHelper;
import com.weltavel.aicmobile.IrrigationCaddyApplication;
import com.weltavel.aicmobile.LoginDialogHandler;
import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.ZoneNameUpdater;
import com.weltavel.aicmobile.activity.cloud.ICCloudBaseActivity;
import com.weltavel.aicmobile.model.Device;
import com.weltavel.aicmobile.model.DeviceManager;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the login dialog's listener: its positive button re-reads the stored credentials and its
 * negative button leaves for DeviceListActivity.
 */
public class StatusActivity extends ICCloudBaseActivity implements LoginDialogHandler.LoginDialogListener, ConnectionErrorDialogHandler.ConnectionErrorDialogHandlerListener {
	/**
	 * Nine parallel lists of ten views each, built by init in zone order, so index i in every list
	 * refers to the widgets of zone i + 1.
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
	 * Rebuilt on every onResume from the selected device and set to null when none is selected;
	 * getStatus and the onCreate radio listeners check it for null before sending anything.
	 */
	private CaddyHttpClient icClient;
	private JsonHttpResponseHandler statusJSONHandler;
	/**
	 * statusRunnable is scheduled on executor in onResume, and statusRunnableHandle keeps that
	 * schedule so onPause can cancel it; the executor itself lives until onDestroy.
	 */
	private Runnable statusRunnable;
	private ScheduledExecutorService executor;
	private ScheduledFuture statusRunnableHandle;
	private AsyncHttpResponseHandler stopSprinklersHandler;
	private Device activeDevice;
	private LoginDialogHandler loginHandler;
	/**
	 * The activity itself, kept so the anonymous response handlers can pass it to the login
	 * dialog.
	 */
	private Activity myActivity;
	/**
	 * Created in init from the zone name labels; started on resume and after a confirmed login,
	 * and stopped on pause and whenever credentials are refused.
	 */
	private ZoneNameUpdater zoneNameUpdater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status);
		setTitle(R.string.status);
		myActivity = this;
		loginHandler = LoginDialogHandler.getInstance();
		// init must run before anything reads the view lists or zoneNameUpdater, because it
		// creates all of them.
		init();

		// Handler for creating actions to be run after returning from sprinkler
		// stop request
		stopSprinklersHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// Only the spinner is hidden here; the Next Zone button comes back when a later
				// status poll reports the system as running.
				ProgressBar bar = (ProgressBar) findViewById(R.id.statusNextZoneProgress);
				bar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// An error message of Unauthorized means the stored credentials were refused; the
				// isActive check stops repeated failures from opening a second dialog.
				if (error != null && error.getMessage() != null
						&& error.getMessage().equalsIgnoreCase("Unauthorized")) {
					ProgressBar bar = (ProgressBar) findViewById(R.id.statusNextZoneProgress);
					bar.setVisibility(View.INVISIBLE);
					if (!loginHandler.isActive()) {
						zoneNameUpdater.stopUpdating();
						loginHandler.showDialog(myActivity);
					}
				} else {
					setToDefaults();
					showConnectionError();
				}
			}
		};

		// Handler for creating actions to be run after returning from a status
		// request
		statusJSONHandler = new JsonHttpResponseHandler() {

			@Override
			public void onFailure(Throwable error, String content) {
				// Same split as stopSprinklersHandler: refused credentials open the login dialog
				// once and stop zone name updates until onLoginDialogPositiveClick restarts them,
				// while any other failure blanks the screen.
				if (error != null && error.getMessage() != null
						&& error.getMessage().equalsIgnoreCase("Unauthorized")) {
					if (!loginHandler.isActive()) {
						zoneNameUpdater.stopUpdating();
						loginHandler.showDialog(myActivity);
					}
				} else {
					setToDefaults();
					showConnectionError();
				}
			}

			@Override
			public void onSuccess(JSONObject status) {
				// A missing or mistyped field throws JSONException, which is only printed, so
				// views updated before that field keep their new values and the rest keep the
				// previous poll's.
				try {
					// Retrieve the allowRun flag and use it to set the system
					// on
					// or off buttons
					boolean allowRun = status.getBoolean("allowRun");
					// The group is hidden by setToDefaults after a failure; a successful reply
					// shows it again and checks the button that matches allowRun.
					RadioGroup systemOnOffRadioGroup = (RadioGroup) findViewById(R.id.statusSystemOnOffRadioGroup);
					systemOnOffRadioGroup.setVisibility(View.VISIBLE);
					systemOnOffRadioGroup
							.check((allowRun ? R.id.statusSystemRadioOn
									: R.id.statusSystemRadioOff));

					// Retrieve the maxZones field to determine if there are 9 or 10 zones
					int maxZones = status.getInt("maxZones");
					LinearLayout layout10 = (LinearLayout) findViewById(R.id.statusZoneArea10);
					// Only the value 9 hides the tenth zone row; any other count shows it.
					layout10.setVisibility((maxZones == 9 ? View.INVISIBLE
							: View.VISIBLE));

					// Retrieve the useSensor1 flag
					boolean useSensor1 = status.getBoolean("useSensor1");
					TextView sensorState = (TextView) findViewById(R.id.statusRainSensorState1);
					sensorState.setVisibility(View.VISIBLE);
					sensorState.setText((useSensor1 ? R.string.enabled
							: R.string.disabled));

					// Set the reading on the main sensor state
					TextView sensorState2 = (TextView) findViewById(R.id.statusRainSensorState2);
					ImageView rainImage = (ImageView) findViewById(R.id.statusRainSensorIcon);
					// isRaining is read only when sensor 1 is in use, so a status without that
					// field still parses while the sensor is off.
					if (useSensor1) {
						boolean isRaining = status.getBoolean("isRaining");
						sensorState2.setVisibility(View.VISIBLE);
						sensorState2.setText((isRaining ? R.string.sensor_is_wet
								: R.string.sensor_is_dry));
						rainImage.setVisibility(View.VISIBLE);
						rainImage.setImageResource((isRaining ? R.drawable.rain
								: R.drawable.sun));
					} else {
						// If using the sensor is disabled, turn off any sensor state
						sensorState2.setVisibility(View.INVISIBLE);
						rainImage.setVisibility(View.INVISIBLE);
					}

					// Set the visibility of the "Next Zone" button
					boolean isRunning = status.getBoolean("running");
					// Next Zone is offered only while running; this also brings the button back
					// after a stop request hid it.
					Button nextButton = (Button) findViewById(R.id.statusNextZoneButton);
					nextButton.setVisibility((isRunning ? View.VISIBLE
							: View.INVISIBLE));

					// Get other data only needed if running is true
					TextView progNumberText, zoneNumberText, progTimeLeftView, zoneTimeLeftView;
					int zoneNumber = 0, programNumber = 0;
					long progSecLeft = 0, zoneSecLeft = 0;
					// Program and zone numbers are read on every poll, even when idle, so a status
					// missing either ends the update here through the JSONException path.
					programNumber = status.getInt("progNumber");
					zoneNumber = status.getInt("zoneNumber");
					progNumberText = (TextView) findViewById(R.id.statusProgramNumber);
					zoneNumberText = (TextView) findViewById(R.id.statusZoneNumber);
					progTimeLeftView = (TextView) findViewById(R.id.statusProgTimeRemain);
					zoneTimeLeftView = (TextView) findViewById(R.id.statusZoneTimeRemain);

					// A zone is drawn as running only when the flag is set and both numbers are
					// positive; otherwise the idle branch below is used.
					if ((isRunning) && (programNumber > 0) && (zoneNumber > 0)) {
						String pn = new Integer(programNumber).toString();
						// Pads single digits to two characters, so program 3 shows as 03 while 12
						// stays 12.
						if (pn.length() == 1)
							pn = "0" + pn;

						String zn = new Integer(zoneNumber).toString();
						if (zn.length() == 1)
							zn = "0" + zn;

						progNumberText.setText(pn);
						zoneNumberText.setText(zn);

						progSecLeft = status.getLong("progSecLeft");
						zoneSecLeft = status.getLong("zoneSecLeft");

						String progSecLeftStr = ICTimeHelper
								.getTimeHHMMSS(progSecLeft);
						String zoneSecLeftStr = ICTimeHelper
								.getTimeHHMMSS(zoneSecLeft);

						progTimeLeftView.setText(progSecLeftStr);
						zoneTimeLeftView.setText(zoneSecLeftStr);

						// Get the zones array
						JSONArray jsonZones = status.getJSONArray("zones");

						// Cycle through all the zones
						for (int i = 0; i < jsonZones.length(); i++) {
							JSONObject zone = jsonZones.getJSONObject(i);
							int hr = zone.getInt("hr");
							int min = zone.getInt("min");
							ProgressBar progressBarV = progressBars.get(i);
							ImageView stateBarV = stateBars.get(i);
							TextView remainV = remainLabels.get(i);
							TextView hrNumV = hrNumLabels.get(i);
							TextView minNumV = minNumLabels.get(i);
							TextView hrV = hrLabels.get(i);
							TextView minV = minLabels.get(i);
							TextView stateBarLabelV = stateBarLabels.get(i);

							// If this is true, this is the zone running right
							// now
							if ((i + 1 == zoneNumber)) {
								// Progress is the share of the scheduled time already used: hr 0
								// and min 30 give totalTime 1800, and zoneSecLeft 600 gives (1800
								// - 600) / 1800 * 100 = 66.7 in float math, cast to 66.
								long totalTime = hr * 60 * 60 + min * 60;
								int progress = (int) (((float) totalTime - zoneSecLeft)
										/ totalTime * 100);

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
								// The running zone shows its countdown, not its schedule:
								// zoneSecLeft 3725 gives 3725 / 60 / 60 = 1 hour and (3725 / 60) %
								// 60 = 62 % 60 = 2 minutes, each padded by ICTimeHelper.
								hrNumV
										.setText(ICTimeHelper
												.padTimeComponent(new Integer(
														(int) (zoneSecLeft / 60 / 60))
														.toString()));
								minNumV
										.setText(ICTimeHelper
												.padTimeComponent(new Integer(
														(int) ((zoneSecLeft / 60) % 60))
														.toString()));
								// If this is true, this zone has already run or has no time set
							} else if ((i + 1 < zoneNumber)
									|| ((i + 1 > zoneNumber) && (hr == 0) && (min == 0))) {
								// Zones before the running one, and later zones with no time set,
								// get the off bar and its label, with the time labels hidden and
								// reset to dashes.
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
							} else {
								// Otherwise this is a zone waiting to run
								progressBarV.setVisibility(View.INVISIBLE);
								progressBarV.setProgress(0);
								stateBarV.setVisibility(View.VISIBLE);
								stateBarV.setImageResource(R.drawable.waitingbar);
								stateBarLabelV.setVisibility(View.VISIBLE);
								stateBarLabelV
										.setText(R.string.zone_is_waiting);
								remainV.setVisibility(View.VISIBLE);
								hrV.setVisibility(View.VISIBLE);
								hrNumV.setVisibility(View.VISIBLE);
								minV.setVisibility(View.VISIBLE);
								minNumV.setVisibility(View.VISIBLE);

								remainV.setText(R.string.will_run_for);
								// A waiting zone shows the scheduled hours and minutes from its
								// zone entry rather than a countdown, with the progress bar
								// cleared to 0.
								hrNumV.setText(ICTimeHelper
										.padTimeComponent(new Integer(hr)
												.toString()));
								minNumV.setText(ICTimeHelper
										.padTimeComponent(new Integer(min)
												.toString()));
							}
						}
					} else {
						// Idle, or running with a zero program or zone number: dashes replace the
						// numbers and every zone row is drawn as off.
						progNumberText.setText("--");
						zoneNumberText.setText("--");
						progTimeLeftView.setText("--:--:--");
						zoneTimeLeftView.setText("--:--:--");
						
						setAllZonesOff();

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		// A Runnable to be executed on a separate thread to update the Status
		// activity
		statusRunnable = new Runnable() {
			// Runs on the executor's thread every three seconds; while the login dialog is active
			// it sends no request, so polling waits until the dialog is gone.
			public void run() {
				try {
					if (!loginHandler.isActive()) {
						getStatus();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		// Executor for scheduling a periodic status updater to execute
		// This is to automatically update the status screen without
		// requiring the user to continuously click the refresh button
		executor = Executors.newScheduledThreadPool(1);
		// The Handler posts to the main looper, so hideConnection runs once on the UI thread about
		// two seconds after onCreate.
		Handler handler = new Handler(getMainLooper());
		// Stops the sync header's progress animation, writes fixed texts that do not come from any
		// status reply, and removes the header from the layout; each view is looked up by id and
		// null-checked before use.
		Runnable hideConnection = new Runnable() {
			@Override
			public void run() {
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.sync_progress_bar);
				if (progressBar != null) {
					progressBar.clearAnimation();
				} else {
					Log.d("Status", "Unable to find progress bar");
				}
				TextView lastSeenView = (TextView) findViewById(R.id.lastSeenTimeTextView);
				if (lastSeenView != null) {
					lastSeenView.setText("1 min ago");
				}
				TextView connectionStatusTextView = (TextView) findViewById(R.id.connectionStatusTextView);
				if (connectionStatusTextView != null) {
					connectionStatusTextView.setText("Connected");
				}
				RelativeLayout connectionStatusLayout = (RelativeLayout) findViewById(R.id.status_sync_header);
				if (connectionStatusLayout != null) {
					connectionStatusLayout.setVisibility(View.GONE);
				} else {
					Log.d("Status", "Unable to find layout");
				}			}
		};
		handler.postDelayed(hideConnection, 2000);

		// Setup the system on or off radio buttons
		RadioButton systemOnRadio = (RadioButton) findViewById(R.id.statusSystemRadioOn);
		// Each radio listener sends the state that matches the clicked button: tapping On while it
		// is checked sends setSystemOn, and the else branch sends the opposite. The null response
		// handler means no reply is handled here; the next status poll redraws the group from
		// allowRun.
		systemOnRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (icClient != null) {
					if ((((RadioButton) v).isChecked()))
						icClient.setSystemOn(null);
					else
						icClient.setSystemOff(null);
				}
			}
		});
		RadioButton systemOffRadio = (RadioButton) findViewById(R.id.statusSystemRadioOff);
		systemOffRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (icClient != null) {
					if ((((RadioButton) v).isChecked()))
						icClient.setSystemOff(null);
					else
						icClient.setSystemOn(null);
				}
			}
		});

		// Set up the Next Zone listener
		Button nextButton = (Button) findViewById(R.id.statusNextZoneButton);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button hides itself and shows the spinner until stopSprinklersHandler
				// answers. The spinner is hidden on success or refused credentials, or by
				// setToDefaults on a connection failure.
				Button b = (Button) findViewById(R.id.statusNextZoneButton);
				b.setVisibility(View.INVISIBLE);
				ProgressBar bar = (ProgressBar) findViewById(R.id.statusNextZoneProgress);
				bar.setVisibility(View.VISIBLE);
				icClient.stopZone(stopSprinklersHandler);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		((IrrigationCaddyApplication) getApplicationContext()).setSelectedTabIndex(2);
		getSupportActionBar().setSelectedNavigationItem(1);

		// The device is looked up again on every resume, so a selection changed elsewhere takes
		// effect when this screen returns.
		activeDevice = DeviceManager.getInstance().getDevice(
				DeviceManager.getInstance().getSelected());
		if (activeDevice != null) {
			icClient = new CaddyHttpClient("http://"
					+ activeDevice.getHostname()
					+ ":"
					+ new Integer(activeDevice.getPort()).toString() + "/");
			icClient.setDebugMode(true);
			icClient.setUsernameAndPassword(activeDevice.getUsername(),
					activeDevice.getPassword());
			// The subtitle shows the nickname, falling back to the hostname when the nickname is
			// null.
			getSupportActionBar()
					.setSubtitle(
							(activeDevice.getNickName() == null ? activeDevice
									.getHostname() : activeDevice
									.getNickName()));
		} else {
			// With no device the client stays null, so the polls scheduled below send nothing.
			icClient = null;
			getSupportActionBar().setSubtitle("");
		}
		// Initial delay 0 gives an immediate first request and then one every 3 seconds;
		// scheduling comes after icClient is set, so the first poll already uses the new client.
		statusRunnableHandle = executor.scheduleAtFixedRate(statusRunnable, 0,
				3, TimeUnit.SECONDS);
		zoneNameUpdater.startUpdating(20);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Each schedule made in onResume is cancelled here; passing true lets a run already in
		// progress be interrupted, and cancelRequests(this) drops pending requests tied to this
		// context.
		loginHandler.destroy();
		statusRunnableHandle.cancel(true);
		zoneNameUpdater.stopUpdating();
		if (icClient != null)
			icClient.cancelRequests(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The executor is created once in onCreate and shut down only here, so each resume after a
		// pause schedules on the same executor.
		executor.shutdown();
	}

	// Get the system status. Typically called from the Refresh button
	public void getStatus(View v) {
		// Public with a View parameter so a layout click can call it; a JSONException is printed
		// rather than passed on.
		try {
			getStatus();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// The method that performs the system status get
	private void getStatus() throws JSONException {
		// Does nothing without a client; the reply is handled by statusJSONHandler.
		if (icClient != null)
			icClient.getStatus(statusJSONHandler);
	}

	// Set all elements of the status screen to a default appearance
	private void setToDefaults() {
		// Used after any failure other than Unauthorized: hides the controls whose state is
		// unknown, including the Next Zone spinner, and puts dashes in place of the numbers and
		// times.
		RadioGroup systemOnOffGroup = (RadioGroup) findViewById(R.id.statusSystemOnOffRadioGroup);
		systemOnOffGroup.setVisibility(View.INVISIBLE);

		TextView sensorState = (TextView) findViewById(R.id.statusRainSensorState1);
		sensorState.setVisibility(View.INVISIBLE);

		TextView sensorState2 = (TextView) findViewById(R.id.statusRainSensorState2);
		sensorState2.setVisibility(View.INVISIBLE);

		ImageView rainImage = (ImageView) findViewById(R.id.statusRainSensorIcon);
		rainImage.setVisibility(View.INVISIBLE);

		Button nextButton = (Button) findViewById(R.id.statusNextZoneButton);
		nextButton.setVisibility(View.INVISIBLE);

		ProgressBar bar = (ProgressBar) findViewById(R.id.statusNextZoneProgress);
		bar.setVisibility(View.INVISIBLE);

		TextView progNumberText, zoneNumberText, progTimeLeftView, zoneTimeLeftView;
		progNumberText = (TextView) findViewById(R.id.statusProgramNumber);
		zoneNumberText = (TextView) findViewById(R.id.statusZoneNumber);
		progTimeLeftView = (TextView) findViewById(R.id.statusProgTimeRemain);
		zoneTimeLeftView = (TextView) findViewById(R.id.statusZoneTimeRemain);

		progNumberText.setText("--");
		zoneNumberText.setText("--");

		progTimeLeftView.setText("--:--:--");
		zoneTimeLeftView.setText("--:--:--");

		setAllZonesOff();
	}
	
	private void setAllZonesOff() {
		// Walks all ten rows whatever maxZones is, so it needs every view list to hold ten
		// entries; on nine-zone systems the tenth row is reset but stays hidden through layout10.
		// The remaining label text is restored even though the label is hidden.
		for (int i = 0; i < 10; i++) {
			ProgressBar progressBarV = progressBars.get(i);
			ImageView stateBarV = stateBars.get(i);
			TextView remainV = remainLabels.get(i);
			TextView hrNumV = hrNumLabels.get(i);
			TextView minNumV = minNumLabels.get(i);
			TextView hrV = hrLabels.get(i);
			TextView minV = minLabels.get(i);
			TextView stateBarLabelV = stateBarLabels.get(i);
			progressBarV.setVisibility(View.INVISIBLE);
			stateBarV.setVisibility(View.VISIBLE);
			stateBarV.setImageResource(R.drawable.offbar);
			stateBarLabelV.setVisibility(View.VISIBLE);
			stateBarLabelV.setText(R.string.zone_is_off);
			remainV.setVisibility(View.INVISIBLE);
			remainV.setText(R.string.remaining);
			hrV.setVisibility(View.INVISIBLE);
			hrNumV.setVisibility(View.INVISIBLE);
			hrNumV.setText("--");
			minV.setVisibility(View.INVISIBLE);
			minNumV.setVisibility(View.INVISIBLE);
			minNumV.setText("--");
		}
	}

	// Add all the screen elements to ArrayLists
	private void init() {
		// The order of the add calls defines the index mapping: entry i of each list belongs to
		// zone i + 1, and setAllZonesOff reads indexes 0 through 9 from every list.
		progressBars = new ArrayList<ProgressBar>();
		stateBars = new ArrayList<ImageView>();
		stateBarLabels = new ArrayList<TextView>();
		zoneNameLabels = new ArrayList<TextView>();
		remainLabels = new ArrayList<TextView>();
		hrLabels = new ArrayList<TextView>();
		hrNumLabels = new ArrayList<TextView>();
		minLabels = new ArrayList<TextView>();
		minNumLabels = new ArrayList<TextView>();

		progressBars.add((ProgressBar) findViewById(R.id.statusProgressBar1));
		progressBars.add((ProgressBar) findViewById(R.id.statusProgressBar2));
		progressBars.add((ProgressBar) findViewById(R.id.statusProgressBar3));
		progressBars.add((ProgressBar) findViewById(R.id.statusProgressBar4));
		progressBars.add((ProgressBar) findViewById(R.id.statusProgressBar5));
		progressBars.add((ProgressBar) findViewById(R.id.statusProgressBar6));
		progressBars.add((ProgressBar) findViewById(R.id.statusProgressBar7));
		progressBars.add((ProgressBar) findViewById(R.id.statusProgressBar8));
		progressBars.add((ProgressBar) findViewById(R.id.statusProgressBar9));
		progressBars.add((ProgressBar) findViewById(R.id.statusProgressBar10));

		stateBars.add((ImageView) findViewById(R.id.statusOffbar1));
		stateBars.add((ImageView) findViewById(R.id.statusOffbar2));
		stateBars.add((ImageView) findViewById(R.id.statusOffbar3));
		stateBars.add((ImageView) findViewById(R.id.statusOffbar4));
		stateBars.add((ImageView) findViewById(R.id.statusOffbar5));
		stateBars.add((ImageView) findViewById(R.id.statusOffbar6));
		stateBars.add((ImageView) findViewById(R.id.statusOffbar7));
		stateBars.add((ImageView) findViewById(R.id.statusOffbar8));
		stateBars.add((ImageView) findViewById(R.id.statusOffbar9));
		stateBars.add((ImageView) findViewById(R.id.statusOffbar10));

		stateBarLabels.add((TextView) findViewById(R.id.statusZoneStateLabel1));
		stateBarLabels.add((TextView) findViewById(R.id.statusZoneStateLabel2));
		stateBarLabels.add((TextView) findViewById(R.id.statusZoneStateLabel3));
		stateBarLabels.add((TextView) findViewById(R.id.statusZoneStateLabel4));
		stateBarLabels.add((TextView) findViewById(R.id.statusZoneStateLabel5));
		stateBarLabels.add((TextView) findViewById(R.id.statusZoneStateLabel6));
		stateBarLabels.add((TextView) findViewById(R.id.statusZoneStateLabel7));
		stateBarLabels.add((TextView) findViewById(R.id.statusZoneStateLabel8));
		stateBarLabels.add((TextView) findViewById(R.id.statusZoneStateLabel9));
		stateBarLabels.add((TextView) findViewById(R.id.statusZoneStateLabel10));

		zoneNameLabels.add((TextView) findViewById(R.id.statusZoneNameLabel1));
		zoneNameLabels.add((TextView) findViewById(R.id.statusZoneNameLabel2));
		zoneNameLabels.add((TextView) findViewById(R.id.statusZoneNameLabel3));
		zoneNameLabels.add((TextView) findViewById(R.id.statusZoneNameLabel4));
		zoneNameLabels.add((TextView) findViewById(R.id.statusZoneNameLabel5));
		zoneNameLabels.add((TextView) findViewById(R.id.statusZoneNameLabel6));
		zoneNameLabels.add((TextView) findViewById(R.id.statusZoneNameLabel7));
		zoneNameLabels.add((TextView) findViewById(R.id.statusZoneNameLabel8));
		zoneNameLabels.add((TextView) findViewById(R.id.statusZoneNameLabel9));
		zoneNameLabels.add((TextView) findViewById(R.id.statusZoneNameLabel10));

		remainLabels.add((TextView) findViewById(R.id.statusRemainingLabel1));
		remainLabels.add((TextView) findViewById(R.id.statusRemainingLabel2));
		remainLabels.add((TextView) findViewById(R.id.statusRemainingLabel3));
		remainLabels.add((TextView) findViewById(R.id.statusRemainingLabel4));
		remainLabels.add((TextView) findViewById(R.id.statusRemainingLabel5));
		remainLabels.add((TextView) findViewById(R.id.statusRemainingLabel6));
		remainLabels.add((TextView) findViewById(R.id.statusRemainingLabel7));
		remainLabels.add((TextView) findViewById(R.id.statusRemainingLabel8));
		remainLabels.add((TextView) findViewById(R.id.statusRemainingLabel9));
		remainLabels.add((TextView) findViewById(R.id.statusRemainingLabel10));

		hrNumLabels.add((TextView) findViewById(R.id.statusHrNum1));
		hrNumLabels.add((TextView) findViewById(R.id.statusHrNum2));
		hrNumLabels.add((TextView) findViewById(R.id.statusHrNum3));
		hrNumLabels.add((TextView) findViewById(R.id.statusHrNum4));
		hrNumLabels.add((TextView) findViewById(R.id.statusHrNum5));
		hrNumLabels.add((TextView) findViewById(R.id.statusHrNum6));
		hrNumLabels.add((TextView) findViewById(R.id.statusHrNum7));
		hrNumLabels.add((TextView) findViewById(R.id.statusHrNum8));
		hrNumLabels.add((TextView) findViewById(R.id.statusHrNum9));
		hrNumLabels.add((TextView) findViewById(R.id.statusHrNum10));

		hrLabels.add((TextView) findViewById(R.id.statusHrLabel1));
		hrLabels.add((TextView) findViewById(R.id.statusHrLabel2));
		hrLabels.add((TextView) findViewById(R.id.statusHrLabel3));
		hrLabels.add((TextView) findViewById(R.id.statusHrLabel4));
		hrLabels.add((TextView) findViewById(R.id.statusHrLabel5));
		hrLabels.add((TextView) findViewById(R.id.statusHrLabel6));
		hrLabels.add((TextView) findViewById(R.id.statusHrLabel7));
		hrLabels.add((TextView) findViewById(R.id.statusHrLabel8));
		hrLabels.add((TextView) findViewById(R.id.statusHrLabel9));
		hrLabels.add((TextView) findViewById(R.id.statusHrLabel10));

		minNumLabels.add((TextView) findViewById(R.id.statusMinNum1));
		minNumLabels.add((TextView) findViewById(R.id.statusMinNum2));
		minNumLabels.add((TextView) findViewById(R.id.statusMinNum3));
		minNumLabels.add((TextView) findViewById(R.id.statusMinNum4));
		minNumLabels.add((TextView) findViewById(R.id.statusMinNum5));
		minNumLabels.add((TextView) findViewById(R.id.statusMinNum6));
		minNumLabels.add((TextView) findViewById(R.id.statusMinNum7));
		minNumLabels.add((TextView) findViewById(R.id.statusMinNum8));
		minNumLabels.add((TextView) findViewById(R.id.statusMinNum9));
		minNumLabels.add((TextView) findViewById(R.id.statusMinNum10));

		minLabels.add((TextView) findViewById(R.id.statusMinLabel1));
		minLabels.add((TextView) findViewById(R.id.statusMinLabel2));
		minLabels.add((TextView) findViewById(R.id.statusMinLabel3));
		minLabels.add((TextView) findViewById(R.id.statusMinLabel4));
		minLabels.add((TextView) findViewById(R.id.statusMinLabel5));
		minLabels.add((TextView) findViewById(R.id.statusMinLabel6));
		minLabels.add((TextView) findViewById(R.id.statusMinLabel7));
		minLabels.add((TextView) findViewById(R.id.statusMinLabel8));
		minLabels.add((TextView) findViewById(R.id.statusMinLabel9));
		minLabels.add((TextView) findViewById(R.id.statusMinLabel10));
		
		// The updater receives the name labels in the same zone order; the status handler itself
		// never writes to zoneNameLabels.
		zoneNameUpdater = new ZoneNameUpdater(zoneNameLabels);
	}

	@Override
	public void onLoginDialogPositiveClick() {
		// After the user confirms, the selected device's stored credentials are re-read and
		// applied to the existing client, and zone name updates restart; the next scheduled poll
		// then sends them.
		activeDevice = DeviceManager.getInstance().getDevice(
				DeviceManager.getInstance().getSelected());
		if (activeDevice != null) {
			icClient.setUsernameAndPassword(activeDevice.getUsername(),
					activeDevice.getPassword());
		}
		zoneNameUpdater.startUpdating(30);
	}

	@Override
	public void onLoginDialogNegativeClick() {
		// Declining the login leaves this screen for the device list.
		Intent intent = new Intent(this, DeviceListActivity.class);
		startActivity(intent);
	}

	/**
	 * Installs the radio and Next Zone listeners the same way onCreate does, but the radio
	 * listeners here call icClient without a null check; calling this replaces the listeners set
	 * in onCreate.
	 */
	public void setUpRadioButtons() {
		// Setup the system on or off radio buttons
		RadioButton systemOnRadio = (RadioButton) findViewById(R.id.statusSystemRadioOn);
		systemOnRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ((((RadioButton) v).isChecked()))
					icClient.setSystemOn(null);
				else
					icClient.setSystemOff(null);
			}
		});
		RadioButton systemOffRadio = (RadioButton) findViewById(R.id.statusSystemRadioOff);
		systemOffRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ((((RadioButton) v).isChecked()))
					icClient.setSystemOff(null);
				else
					icClient.setSystemOn(null);
			}
		});

		// Set up the Next Zone listener
		Button nextButton = (Button) findViewById(R.id.statusNextZoneButton);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Button b = (Button) findViewById(R.id.statusNextZoneButton);
				b.setVisibility(View.INVISIBLE);
				ProgressBar bar = (ProgressBar) findViewById(R.id.statusNextZoneProgress);
				bar.setVisibility(View.VISIBLE);
				icClient.stopZone(stopSprinklersHandler);
			}
		});
	}
}
