/*
 * Lets the user pick a zone and a duration, then start or stop that zone on the device selected in
 * DeviceManager, while showing the device's live run status. onCreate wires the stepper buttons,
 * the duration seek bar and three HTTP response handlers. onResume builds a CaddyHttpClient with
 * the device's credentials, schedules a status poll every three seconds and starts
 * ZoneNameUpdater; onPause stops both. Status replies set maxZones, which bounds the zone stepper,
 * and show or hide the status bar, while zone names arrive through onZonesLoaded. An Unauthorized
 * failure opens the shared login dialog, and its positive click copies the credentials into the
 * client and restarts name polling.
 */
package com.weltavel.aicmobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.weltavel.aicmobile.CaddyHttpClient;
import com.weltavel.aicmobile.ConnectionErrorDialogHandler;
import com.weltavel.aicmobile.ICTimeHelper;
import com.weltavel.aicmobile.LoginDialogHandler;
import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.ZoneNameUpdater;
import com.weltavel.aicmobile.activity.cloud.ICCloudBaseActivity;
import com.weltavel.aicmobile.model.Device;
import com.weltavel.aicmobile.model.DeviceManager;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class controls the zone activation feature
 * 
 * It is supported by the activity_zones layout
 * 
 */

public class ZonesActivity extends ICCloudBaseActivity implements
		LoginDialogHandler.LoginDialogListener, ZoneNameUpdater.ZoneNameUpdaterListener,
		ConnectionErrorDialogHandler.ConnectionErrorDialogHandlerListener {

	/**
	 * Upper bound of the zone stepper; it stays 9 only until the first status reply overwrites it
	 * with the device's maxZones.
	 */
	private int maxZones = 9;

	private CaddyHttpClient icClient;
	private AsyncHttpResponseHandler runZoneHandler;
	private JsonHttpResponseHandler statusJSONHandler;
	private AsyncHttpResponseHandler stopZoneHandler;
	private LoginDialogHandler loginHandler;
	private Device activeDevice;
	private ScheduledExecutorService executor;
	/**
	 * Set in each onResume and cancelled in onPause, so onPause depends on onResume having run
	 * first.
	 */
	private ScheduledFuture statusRunnableHandle;
	private Runnable statusRunnable;
	/**
	 * Zone names indexed from zero, so the name of zone n sits at n - 1; null until the first
	 * onZonesLoaded.
	 */
	private ArrayList<String> myZoneNames;
	private ZoneNameUpdater zoneNameUpdater;

	// Stores the values for hr (hour) and min (minute) to display in the UI
	private String hrRes;
	private String minRes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.zones);

		setContentView(R.layout.activity_zones);

		loginHandler = LoginDialogHandler.getInstance();

		hrRes = getResources().getString(R.string.hr);
		minRes = getResources().getString(R.string.min);

		zoneNameUpdater = new ZoneNameUpdater();
		zoneNameUpdater.addUpdatedListener(this);

		// Set up buttons for stepping through the zones

		final Button forward = (Button) findViewById(R.id.zoneSkipForward);
		final Button backward = (Button) findViewById(R.id.zoneSkipBack);

		// Steps forward with wraparound: at maxZones (9 by default) the next press shows zone 1,
		// otherwise the number rises by one, and the name label follows from the cached list.
		forward.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int zNum = getZoneNumber();
				if (zNum == maxZones) {
					zNum = 1;
				} else {
					zNum = zNum + 1;
				}
				setZoneNumber(zNum);
				updateZoneName(zNum);
			}
		});

		// Mirror of forward stepping: from zone 1 it wraps to maxZones, for example 9 before any
		// status has arrived.
		backward.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int zNum = getZoneNumber();
				if (zNum == 1) {
					zNum = maxZones;
				} else {
					zNum = zNum - 1;
				}
				setZoneNumber(zNum);
				updateZoneName(zNum);
			}
		});

		// The Unauthorized check compares the throwable's message, so only a failure whose message
		// is that word, in any case, opens the login dialog, and the dialog is not reopened while
		// showing. Both outcomes re-enable the play button.
		runZoneHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable e, String response) {
				if (e != null && e.getMessage() != null
						&& e.getMessage().equalsIgnoreCase("Unauthorized")) {
					if (!loginHandler.isActive()) {
						loginHandler.showDialog(ZonesActivity.this);
					}
				}
				showPlayProgress(false);
			}

			@Override
			public void onSuccess(String response) {
				showPlayProgress(false);
			}
		};

		// Same handling as the run handler, applied to the stop button and its spinner.
		stopZoneHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable e, String response) {
				if (e != null && e.getMessage() != null
						&& e.getMessage().equalsIgnoreCase("Unauthorized")) {
					if (!loginHandler.isActive()) {
						loginHandler.showDialog(ZonesActivity.this);
					}
				}
				showStopProgress(false);
			}

			@Override
			public void onSuccess(String response) {
				showStopProgress(false);
			}
		};

		// Set up play and stop buttons

		final Button playButton = (Button) findViewById(R.id.zonePlay);

		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no selected device there is no client, so the press does nothing and no
				// spinner appears.
				if (icClient == null)
					return;
				showPlayProgress(true);

				/*
				 * Runs the selected zone through program #4 with the chosen
				 * duration split into hours and minutes.
				 */

				int dur = getZoneTime();
				int zoneNumber = getZoneNumber();

				// Splits the seek bar minutes into the device's hour and minute fields: 45 gives
				// hr 0 and min 45, 60 gives hr 1 and min 0.
				int hr = dur / 60;
				int min = dur % 60;

				RequestParams params = new RequestParams();
				params.put("doProgram", "1");
				params.put("runNow", "1");
				params.put("pgmNum", "4");
				// Keys carry the zone number, so zone 3 sends z3durHr and z3durMin.
				params.put("z" + zoneNumber + "durHr", Integer.toString(hr));
				params.put("z" + zoneNumber + "durMin", Integer.toString(min));

				String url;
				// Only a device reporting exactly version 1.2.171 gets the request posted to
				// index.htm; any other or unknown version uses runProgram.htm.
				if (activeDevice != null && activeDevice.getVersion() != null
						&& activeDevice.getVersion().equals("1.2.171")) {
					url = "index.htm";
				} else {
					url = "runProgram.htm";
				}

				icClient.post(url, params, runZoneHandler);
			}
		});

		final Button stopButton = (Button) findViewById(R.id.zoneStop);

		stopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (icClient == null)
					return;
				showStopProgress(true);
				icClient.stopZone(stopZoneHandler);
			}
		});

		// Setup up zone timer.

		final SeekBar timeBar = (SeekBar) findViewById(R.id.zoneZoneBar);
		// Duration in minutes, from 0 to 60.
		timeBar.setMax(60);
		timeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				updateZoneTime(progress);
			}
		});
		// Setting the start value fires onProgressChanged, so the label already reads 15 with the
		// minute word before any touch.
		timeBar.setProgress(15);

		// Setup http client

		activeDevice = DeviceManager.getInstance().getDevice(
				DeviceManager.getInstance().getSelected());
		// This client carries no credentials; onResume replaces it with one that does before the
		// first poll runs.
		if (activeDevice != null) {
			icClient = new CaddyHttpClient("http://"
					+ activeDevice.getHostname() + ":"
					+ (new Integer(activeDevice.getPort())).toString() + "/");
			icClient.setDebugMode(true);
		} else {
			icClient = null;
		}

		zoneNameUpdater.setHttpClient(icClient);

		// Status ping

		statusJSONHandler = new JsonHttpResponseHandler() {
			// Unlike the play and stop handlers, any failure other than Unauthorized shows the
			// connection error dialog; either way the loading overlay is removed so the screen is
			// not left blank.
			@Override
			public void onFailure(Throwable e, String response) {
				if (e != null && e.getMessage() != null
						&& e.getMessage().equalsIgnoreCase("Unauthorized")) {
					if (!loginHandler.isActive()) {
						loginHandler.showDialog(ZonesActivity.this);
					}
				} else {
					showConnectionError();
				}
				showLoading(false);
			}

			@Override
			public void onSuccess(JSONObject status) {

				try {
					// Stored before the other fields are read, so a reply missing a later key
					// still updates the stepper bound, while the status bar keeps its previous
					// state.
					maxZones = status.getInt("maxZones");

					boolean isRunning = status.getBoolean("running");

					status.getInt("progNumber");
					int zoneNumber = status.getInt("zoneNumber");

					if (isRunning) {
						final ViewGroup statusBarLayout = (ViewGroup) findViewById(R.id.zoneStatusBarLayout);
						statusBarLayout.setVisibility(View.VISIBLE);

						TextView zNumView = (TextView) findViewById(R.id.zoneStatusZoneNumber);
						zNumView.setText(Integer.toString(zoneNumber));

						TextView timeRemainView = (TextView) findViewById(R.id.zoneStatusTimeRemainNumber);
						// Remaining seconds are formatted by ICTimeHelper.getTimeHHMMSS before
						// display.
						long zoneSecLeft = status.getLong("zoneSecLeft");
						String zoneSecLeftStr = ICTimeHelper
								.getTimeHHMMSS(zoneSecLeft);
						timeRemainView.setText(zoneSecLeftStr);

					} else {
						final ViewGroup statusBarLayout = (ViewGroup) findViewById(R.id.zoneStatusBarLayout);
						statusBarLayout.setVisibility(View.INVISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Clears the loading overlay even when a field is missing and a JSONException
					// was thrown.
					showLoading(false);
				}
			}
		};

		statusRunnable = new Runnable() {
			public void run() {
				// No status request goes out while the login dialog is up or when no device is
				// selected.
				if (!loginHandler.isActive() && icClient != null) {
					icClient.getStatus(statusJSONHandler);
				}
			}
		};

		// Pool of two threads; the status poll is the only task scheduled on it here.
		executor = Executors.newScheduledThreadPool(2);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Content stays hidden behind the spinner until the first status reply or failure calls
		// showLoading(false).
		showLoading(true);

		showPlayProgress(false);
		showStopProgress(false);

		final ViewGroup statusBarLayout = (ViewGroup) findViewById(R.id.zoneStatusBarLayout);
		// Hidden until a status reply reports a running zone.
		statusBarLayout.setVisibility(View.INVISIBLE);

		activeDevice = DeviceManager.getInstance().getDevice(
				DeviceManager.getInstance().getSelected());
		if (activeDevice != null) {
			// Rebuilt on every resume so a newly selected device or changed credentials take
			// effect; the new client is also handed to ZoneNameUpdater below.
			icClient = new CaddyHttpClient("http://"
					+ activeDevice.getHostname() + ":"
					+ (new Integer(activeDevice.getPort())).toString() + "/");
			icClient.setDebugMode(true);
			icClient.setUsernameAndPassword(activeDevice.getUsername(),
					activeDevice.getPassword());
			getSupportActionBar().setSubtitle(
					(activeDevice.getNickName() == null ? activeDevice
							.getHostname() : activeDevice.getNickName()));
		} else {
			icClient = null;
			getSupportActionBar().setSubtitle("");
		}
		zoneNameUpdater.setHttpClient(icClient);
		// First poll runs at once, then every three seconds until onPause cancels the handle.
		statusRunnableHandle = executor.scheduleAtFixedRate(statusRunnable, 0,
				3, TimeUnit.SECONDS);
		zoneNameUpdater.startUpdating(10);

		getSupportActionBar().setSelectedNavigationItem(3);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Passing true allows a poll already running on the executor to be interrupted.
		statusRunnableHandle.cancel(true);
		loginHandler.destroy();
		if (icClient != null) {
			icClient.cancelRequests(this);
		}
		zoneNameUpdater.stopUpdating();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The periodic task was already cancelled in onPause; shutdown lets the pool threads end.
		executor.shutdown();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_zones, menu);
		return true;
	}

	@Override
	public void onLoginDialogPositiveClick() {
		// Reads the selected device again and copies its current username and password into the
		// existing client rather than building a new one.
		activeDevice = DeviceManager.getInstance().getDevice(
				DeviceManager.getInstance().getSelected());
		if (activeDevice != null && icClient != null)
			icClient.setUsernameAndPassword(activeDevice.getUsername(),
					activeDevice.getPassword());
		// Name polling restarts so that it takes the credentials just entered.
		zoneNameUpdater.stopUpdating();
		zoneNameUpdater.startUpdating(10);
	}

	@Override
	public void onLoginDialogNegativeClick() {
		// Declining login sends the user to the device list instead.
		Intent intent = new Intent(this, DeviceListActivity.class);
		startActivity(intent);
	}

	private void updateZoneTime(int totalTime) {
		TextView zoneTime;
		zoneTime = (TextView) findViewById(R.id.zoneBarTimeLabel);

		// Values up to 60 print as the number followed by the minute word, so 45 gives "45" plus
		// minRes; larger values would split into hours and remaining minutes.
		zoneTime.setText((totalTime > 60) ? ((totalTime / 60) + " " + hrRes
				+ " " + (totalTime % 60) + " " + minRes) : (totalTime + " "
				+ minRes));
	}

	private int getZoneTime() {
		SeekBar bar = (SeekBar) findViewById(R.id.zoneZoneBar);
		return bar.getProgress();
	}

	private int getZoneNumber() {
		TextView zoneNumberView = (TextView) findViewById(R.id.zoneZoneNumber);
		// The zone number lives only in the label text and is parsed from it here; non-numeric
		// text throws NumberFormatException.
		return (new Integer(zoneNumberView.getText().toString()));
	}

	private void setZoneNumber(int val) {
		TextView zoneNumberView = (TextView) findViewById(R.id.zoneZoneNumber);
		zoneNumberView.setText((new Integer(val)).toString());
	}

	private void updateZoneName(int zNum) {
		TextView zoneNameView = (TextView) findViewById(R.id.zoneZoneName);
		if (myZoneNames != null) {
			// Lookup by zNum - 1 needs the list to cover every zone up to maxZones; a null entry
			// leaves the previous name showing.
			String name = myZoneNames.get(zNum - 1);
			if (name != null) {
				zoneNameView.setText(name);
			}
		}
	}

	/**
	 * Callback from ZoneNameUpdater; it refreshes the cached names and rewrites the label only
	 * when the text differs from the name of the shown zone.
	 */
	public void onZonesLoaded() {
		myZoneNames = zoneNameUpdater.getZonesNames();

		TextView zoneNameView = (TextView) findViewById(R.id.zoneZoneName);
		String viewText = zoneNameView.getText().toString();

		int zNum = getZoneNumber();
		String zoneName = myZoneNames == null ? null : myZoneNames.get(zNum - 1);

		if (viewText != null && zoneName != null && !viewText.equals(zoneName)) {
			zoneNameView.setText(zoneName);
		}
	}

	/**
	 * Network errors from ZoneNameUpdater open the login dialog only for Unauthorized; other
	 * messages are ignored here.
	 */
	public void onNetworkError(String message) {
		if (message != null && message.equalsIgnoreCase("Unauthorized")) {
			if (!loginHandler.isActive()) {
				loginHandler.showDialog(ZonesActivity.this);
			}
		}
	}

	/**
	 * While a play request is pending the spinner shows and the button is disabled, so a second
	 * press cannot send another request.
	 */
	private void showPlayProgress(boolean isShow) {
		ProgressBar progress = (ProgressBar) findViewById(R.id.zonePlayProgress);
		Button playButton = (Button) findViewById(R.id.zonePlay);
		progress.setVisibility((isShow ? View.VISIBLE : View.INVISIBLE));
		playButton.setEnabled(!isShow);
	}

	private void showStopProgress(boolean isShow) {
		ProgressBar progress = (ProgressBar) findViewById(R.id.zoneStopProgress);
		Button stopButton = (Button) findViewById(R.id.zoneStop);
		progress.setVisibility((isShow ? View.VISIBLE : View.INVISIBLE));
		stopButton.setEnabled(!isShow);
	}

	/**
	 * Swaps between the content layout and the full-screen loading indicator, one visible and the
	 * other invisible.
	 */
	private void showLoading(boolean isLoading) {

		final View mainLayout = findViewById(R.id.remoteControlContentLayout);
		final ProgressBar mainProgressBar = (ProgressBar) findViewById(R.id.remoteControlLoadingIndicator);

		if (isLoading) {
			mainLayout.setVisibility(View.INVISIBLE);
			mainProgressBar.setVisibility(View.VISIBLE);
		} else {
			mainLayout.setVisibility(View.VISIBLE);
			mainProgressBar.setVisibility(View.INVISIBLE);
		}
	}

}
