/*
 * Screen for running or stopping one irrigation zone at a time on the selected device over HTTP,
 * with the run time taken from a 0–60 minute slider. onCreate wires the buttons, the slider, the
 * HTTP response handlers and a status poll task. onResume rebuilds the client from the selected
 * device with its credentials, polls status every 3 seconds and starts the zone-name loader;
 * onPause cancels both. Each status reply overwrites maxZones, totalZones and isMaster, which the
 * skip buttons use to step the zone number shown on screen. An Unauthorized failure opens the
 * login dialog, whose positive click puts the stored credentials back on the current client.
 */
package com.weltavel.aicmobile.activity.w1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.weltavel.aicmobile.ConnectionErrorDialogHandler;
import com.weltavel.aicmobile.ICEthW1CaddyHttpClient;
import com.weltavel.aicmobile.ICEthW1ZoneNameLoader;
import com.weltavel.aicmobile.ICTimeHelper;
import com.weltavel.aicmobile.LoginDialogHandler;
import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.activity.DeviceListActivity;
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

public class ICEthW1ZonesActivity extends ICCloudBaseActivity implements
		LoginDialogHandler.LoginDialogListener, ICEthW1ZoneNameLoader.ICEthW1ZoneNameLoaderListener,
		ConnectionErrorDialogHandler.ConnectionErrorDialogHandlerListener {
	
	private LoginDialogHandler loginHandler;
	private Device activeDevice;
	private ScheduledExecutorService executor;

	private String hrRes;
	private String minRes;
	
	/**
	 * Stays at 10 until the first status reply overwrites it. The skip buttons treat the zone
	 * numbers above it as a special range.
	 */
	private int maxZones = 10;
	private int totalZones = 10;
	/**
	 * When true, the skip buttons jump over zone maxZones + 1. For example, with maxZones 10 and
	 * totalZones 12, forward goes 10 → 12 and backward goes 12 → 10.
	 */
	private boolean isMaster = false;

	private ICEthW1CaddyHttpClient icClient;
	private AsyncHttpResponseHandler runZoneHandler;
	private AsyncHttpResponseHandler stopZoneHandler;
	private JsonHttpResponseHandler statusJSONHandler;
	private Runnable statusRunnable;
	/**
	 * Set in onResume and cancelled in onPause, so onPause needs onResume to have run first.
	 */
	private ScheduledFuture statusRunnableHandle;
	
	private ICEthW1ZoneNameLoader zoneNameLoader;
	/**
	 * Stays null until the loader calls onZonesLoaded. Zone N is read at index N - 1.
	 */
	private ArrayList<String> myZoneNames;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.zones);
		setContentView(R.layout.activity_zones);
		
		loginHandler = LoginDialogHandler.getInstance();
		hrRes = getResources().getString(R.string.hr);
		minRes = getResources().getString(R.string.min);

		// Zone Name Loader
		zoneNameLoader = new ICEthW1ZoneNameLoader();
		zoneNameLoader.addUpdatedListener(this);

		// Zone Selection
		Button zoneForward = (Button) findViewById(R.id.zoneSkipForward);
		Button zoneBackward = (Button) findViewById(R.id.zoneSkipBack);

		zoneForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int zNum = getZoneNumber();

				// The wrap check runs before the master skip, so when totalZones equals maxZones
				// the last zone wraps to 1 and nothing is skipped.
				if (zNum == totalZones)
					zNum = 1;
				else if (zNum == maxZones) {
					if (isMaster)
						zNum += 2;
					else
						zNum++;
				} else
					zNum++;

				setZoneNumber(zNum);
				updateZoneName(zNum);
			}
		});

		zoneBackward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int zNum = getZoneNumber();

				// Zone 1 wraps to totalZones. For example, 1 → 12 when totalZones is 12.
				if (zNum == 1)
					zNum = totalZones;
				else if (zNum == maxZones + 2) {
					if (isMaster)
						zNum -= 2;
					else
						zNum--;
				} else
					zNum--;

				setZoneNumber(zNum);
				updateZoneName(zNum);
			}
		});

		// Both callbacks re-enable the play button. A failure whose message is Unauthorized also
		// opens the login dialog, unless it is already showing.
		runZoneHandler = new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(Throwable error, String content) {
				showPlayProgress(false);
				if (error != null && error.getMessage() != null && error.getMessage().equalsIgnoreCase("Unauthorized") &&
						!loginHandler.isActive())
					loginHandler.showDialog(ICEthW1ZonesActivity.this);
			}

			@Override
			public void onSuccess(String response) {
				showPlayProgress(false);
			}
		};

		stopZoneHandler = new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(Throwable error, String content) {
				showStopProgress(false);
				if (error != null && error.getMessage() != null && error.getMessage().equalsIgnoreCase("Unauthorized") &&
						!loginHandler.isActive())
					loginHandler.showDialog(ICEthW1ZonesActivity.this);
			}

			@Override
			public void onSuccess(String response) {
				showStopProgress(false);
			}
		};

		// Play Zone Button
		Button playButton = (Button) findViewById(R.id.zonePlay);

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPlayProgress(true);

				// The duration is in minutes, split into hours and minutes. For example, 45 gives
				// 0 hr 45 min and 60 gives 1 hr 0 min.
				int dur = getZoneTime();
				int zoneNumber = getZoneNumber();
				int hr = dur / 60;
				int min = dur % 60;

				RequestParams params = new RequestParams();
				params.put("doProgram", "1");
				params.put("runNow", "1");
				params.put("pgmNum", "6");
				// The parameter names carry the zone number, so zone 3 sends z3durHr and z3durMin
				// along with the fixed program number.
				params.put("z" + zoneNumber + "durHr", Integer.toString(hr));
				params.put("z" + zoneNumber + "durMin", Integer.toString(min));

				String url = "runProgram.htm";

				// Fire and forget; will enable button once we
				// get the response.
				icClient.post(url, params, runZoneHandler);
			}
		});

		// Stop Zone Button
		Button stopButton = (Button) findViewById(R.id.zoneStop);

		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStopProgress(true);

				// Fire and forget; will enable button once we
				// get the response.
				icClient.stopZone(stopZoneHandler);
			}
		});

		// Time Slider
		SeekBar timeBar = (SeekBar) findViewById(R.id.zoneZoneBar);

		// The run time ranges from 0 to 60 minutes. Each change, whether from the user or from
		// code, rewrites the time label.
		timeBar.setMax(60);
		timeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Do nothing
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Do nothing
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				updateZoneTime(progress);
			}
		});

		// Defaults (Zone Time is 15 mins)
		timeBar.setProgress(15);

		// Active Device
		activeDevice = DeviceManager.getInstance().getDevice(
				DeviceManager.getInstance().getSelected());

		// This client has no credentials yet. onResume builds a new one that does and replaces it.
		if (activeDevice != null) {
			icClient = new ICEthW1CaddyHttpClient("http://"
					+ activeDevice.getHostname() + ":" + (new Integer(activeDevice.getPort())).toString() + "/");
			icClient.setDebugMode(true);
		} else
			icClient = null;
		
		zoneNameLoader.setHttpClient(icClient);

		/* status JSON handler */
		statusJSONHandler = new JsonHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, String content) {

				// An Unauthorized failure prompts for login. Any other failure shows the
				// connection error. Both paths hide the loading overlay.
				if (error != null && error.getMessage() != null &&
						error.getMessage().equalsIgnoreCase("Unauthorized")) {
					if (!loginHandler.isActive())
						loginHandler.showDialog(ICEthW1ZonesActivity.this);
				} else
					showConnectionError();
				
				showLoading(false);
			}

			@Override
			public void onSuccess(JSONObject status) {
				try {
					// getInt and getBoolean throw JSONException when a key is missing. Fields
					// already assigned keep their new values, the status bar stays as it was, and
					// finally still hides the loading overlay.
					maxZones = status.getInt("maxZones");
					totalZones = status.getInt("totalZones");
					isMaster = status.getBoolean("useMaster");
					boolean isRunning = status.getBoolean("running");
					status.getInt("progNumber");
					int zoneNumber = status.getInt("zoneNumber");

					// The status bar appears only while something is running. It shows the running
					// zone and its remaining seconds, formatted by ICTimeHelper.
					if (isRunning) {
						ViewGroup statusLayout = (ViewGroup) ICEthW1ZonesActivity.this
								.findViewById(R.id.zoneStatusBarLayout);

						statusLayout.setVisibility(View.VISIBLE);
						
						TextView zNumView = (TextView) findViewById(R.id.zoneStatusZoneNumber);
						zNumView.setText(Integer.toString(zoneNumber));

						TextView timeRemainView = (TextView) findViewById(R.id.zoneStatusTimeRemainNumber);
						
						long zoneSecLeft = status.getLong("zoneSecLeft");
						String zoneSecLeftStr = ICTimeHelper.getTimeHHMMSS(zoneSecLeft);
						timeRemainView.setText(zoneSecLeftStr);

					} else {
						ViewGroup statusLayout = (ViewGroup) ICEthW1ZonesActivity.this
								.findViewById(R.id.zoneStatusBarLayout);

						statusLayout.setVisibility(View.INVISIBLE);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					/* hide progress bar */
					showLoading(false);
				}
			}
		};

		// Runs on an executor thread. It skips the poll while the login dialog is up or when no
		// device gave a client, so no requests pile up behind the dialog.
		statusRunnable = new Runnable() {
			public void run() {
				/* quietly, ignore status when showing login dialog or if http client is not ready */
				if (!loginHandler.isActive() && icClient != null)
					icClient.getStatus(statusJSONHandler);
			}
		};

		// A pool of two threads. statusRunnable is the only task it receives here, and onDestroy
		// shuts it down.
		executor = Executors.newScheduledThreadPool(2);

	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
		// The content stays hidden behind the spinner until the first status success or failure
		// calls showLoading(false).
		showLoading(true);
		showPlayProgress(false);
		showStopProgress(false);
		
		/* hide status bar */
		ViewGroup statusLayout = (ViewGroup) ICEthW1ZonesActivity.this
				.findViewById(R.id.zoneStatusBarLayout);
		statusLayout.setVisibility(View.INVISIBLE);
		
		// The client is rebuilt on every resume, so a device chosen elsewhere takes effect when
		// the user returns. The subtitle shows the device's nickname, or its hostname when there
		// is no nickname.
		activeDevice = DeviceManager.getInstance().getDevice(
				DeviceManager.getInstance().getSelected());

		if (activeDevice != null) {
			icClient = new ICEthW1CaddyHttpClient("http://"
					+ activeDevice.getHostname() + ":" + (new Integer(activeDevice.getPort())).toString() + "/");
			icClient.setDebugMode(true);
			icClient.setUsernameAndPassword(activeDevice.getUsername(),
					activeDevice.getPassword());
			
			/* update subtitle */
			getSupportActionBar()
					.setSubtitle(
							activeDevice.getNickName() == null ? activeDevice
									.getHostname()
									: activeDevice.getNickName());
		} 
		else
		{
			icClient = null;
			
			/* update subtitle */
			getSupportActionBar().setSubtitle("");
		}

		/* zone names are polled with this client too, so credentials entered at login reach them */
		zoneNameLoader.setHttpClient(icClient);

		/* call status every 3 seconds */
		statusRunnableHandle = executor.scheduleAtFixedRate(statusRunnable, 0,
				3, TimeUnit.SECONDS);

		/* start updating zone names */
		zoneNameLoader.startUpdating(10);

		// Marks navigation item 3 as selected for this screen.
		getSupportActionBar().setSelectedNavigationItem(3);
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		
		/* stop receiving status data */
		statusRunnableHandle.cancel(true);
		
		/* destroy pending dialogs */
		loginHandler.destroy();

		if (icClient != null)
			icClient.cancelRequests(this);
	
		/* clean up zone name loader */
		zoneNameLoader.stopUpdating();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		executor.shutdown();
	}

	@Override
	public void onLoginDialogPositiveClick() {
		
		activeDevice = DeviceManager.getInstance().getDevice(
				DeviceManager.getInstance().getSelected());

		// Updates the existing client instead of building a new one, so the next scheduled poll
		// retries with the new credentials. Nothing happens when there is no client.
		if (activeDevice != null && icClient != null)
			icClient.setUsernameAndPassword(activeDevice.getUsername(),
					activeDevice.getPassword());
	}

	@Override
	public void onLoginDialogNegativeClick() {
		
		// Declining the login sends the user to the device list to pick or edit a device.
		Intent intent = new Intent(this, DeviceListActivity.class);
		startActivity(intent);
	}

	private void updateZoneTime(int totalTime) {
		TextView zoneTime = (TextView) findViewById(R.id.zoneBarTimeLabel);
		
		// Uses the localized hour and minute strings. For example, 75 gives "1 hr 15 min" and 45
		// gives "45 min".
		zoneTime.setText(totalTime > 60 ? totalTime / 60 + " " + hrRes + " "
				+ totalTime % 60 + " " + minRes : totalTime + " " + minRes);
	}

	private int getZoneTime() {
		SeekBar bar = (SeekBar) findViewById(R.id.zoneZoneBar);

		return bar.getProgress();
	}

	private int getZoneNumber() {
		TextView zoneNumberView = (TextView) findViewById(R.id.zoneZoneNumber);
		// The displayed zone number is the only record of the selected zone. Text that is not an
		// integer throws NumberFormatException.
		return (new Integer(zoneNumberView.getText().toString())).intValue();
	}

	private void setZoneNumber(int val) {
		TextView zoneNumberView = (TextView) findViewById(R.id.zoneZoneNumber);
		zoneNumberView.setText((new Integer(val)).toString());
	}
	
	private void updateZoneName(int zNum) {
		
		TextView zoneNameView = (TextView) findViewById(R.id.zoneZoneName);
		
		if (myZoneNames != null) {
			// Zone numbers start at 1, so zone 1 is index 0. A zone number larger than the list
			// size throws IndexOutOfBoundsException.
			String name = myZoneNames.get(zNum - 1);
		
			if (name != null)
				zoneNameView.setText(name);
		}
	}
	
	/* provides zone names array */
	@Override
	public void onZonesLoaded() {
		
		myZoneNames = zoneNameLoader.getZonesNames();

		TextView zoneNameView = (TextView) findViewById(R.id.zoneZoneName);
		
		/* get existing text */
		String viewText = zoneNameView.getText().toString();
		int zNum = getZoneNumber();
		String s = myZoneNames == null ? null : myZoneNames.get(zNum-1);
		
		// The text is set only when it differs from the loaded name. getText().toString() never
		// returns null, so the check that matters is on s.
		if (viewText != null && s != null && !viewText.equals(s))
			zoneNameView.setText(s);
	}

	@Override
	public void onNetworkError(String message) {
		// Only an Unauthorized message is handled here. Other network errors from the loader are
		// ignored.
		if (message != null && message.equalsIgnoreCase("Unauthorized") &&
				!loginHandler.isActive())
			loginHandler.showDialog(this);
	}
	
	/*
	 * Utilities for managing the Play and Stop buttons and spinners
	 */
	private void showPlayProgress(boolean isShow) {
		ProgressBar progress = (ProgressBar) findViewById(R.id.zonePlayProgress);
		Button playButton = (Button) findViewById(R.id.zonePlay);

		// INVISIBLE rather than GONE keeps the spinner's space in the layout, so the button does
		// not shift when the spinner toggles.
		progress.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
		playButton.setEnabled(!isShow);
	}

	private void showStopProgress(boolean isShow) {
		ProgressBar progress = (ProgressBar) findViewById(R.id.zoneStopProgress);
		Button stopButton = (Button) findViewById(R.id.zoneStop);

		progress.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
		stopButton.setEnabled(!isShow);
	}
	
	/**
	 * Swaps the whole content layout with the central spinner. It is shown in onResume and hidden
	 * by the first status reply.
	 */
	private void showLoading(boolean isLoading)
	{
		View mainLayout = findViewById(R.id.remoteControlContentLayout);
		ProgressBar mainProgressBar = (ProgressBar) findViewById(R.id.remoteControlLoadingIndicator);
		
		if (isLoading)
		{
			mainLayout.setVisibility(View.INVISIBLE);
			mainProgressBar.setVisibility(View.VISIBLE);
		} else 
		{
			mainLayout.setVisibility(View.VISIBLE);
			mainProgressBar.setVisibility(View.INVISIBLE);
		}
	}
}
