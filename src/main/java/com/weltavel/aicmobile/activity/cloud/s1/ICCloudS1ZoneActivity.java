/*
 * Shows one cloud irrigation controller's zones, lets the user pick a zone and a run time in
 * minutes, and starts or stops watering through the cloud service. Each time the screen resumes,
 * it fetches the controller settings (zone names) and then the controller status (zone count,
 * running zone, time left), and it repeats that fetch every three seconds on a one-thread
 * scheduler until the screen pauses. The selected zone is kept in the field and in the on-screen
 * number label. A status that reports fewer zones than the current selection pulls the selection
 * back. The loading indicator stays up until the first status arrives.
 */
package com.weltavel.aicmobile.activity.cloud.s1;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.weltavel.aicmobile.ICTimeHelper;
import com.weltavel.aicmobile.IrrigationCaddyApplication;
import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.activity.DeviceListActivity;
import com.weltavel.aicmobile.activity.cloud.ICCloudBaseActivity;
import com.weltavel.aicmobile.controller.cloud.CloudAPIController;
import com.weltavel.aicmobile.fragment.NavigationDrawerFragment;
import com.weltavel.aicmobile.model.cloud.ZoneDuration;
import com.weltavel.aicmobile.model.cloud.controller.Controller;
import com.weltavel.aicmobile.model.cloud.controllerSettings.S1ControllerSettings;
import com.weltavel.aicmobile.model.cloud.program.Program;
import com.weltavel.aicmobile.model.cloud.status.W1ControllerStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ICCloudS1ZoneActivity extends ICCloudBaseActivity {

	/**
	 * Latest settings from the cloud; its zone names label the selected zone, and it stays null
	 * until the first fetch succeeds.
	 */
	private S1ControllerSettings settings;
	private W1ControllerStatus status;
	private NavigationDrawerFragment mNavigationDrawerFragment;
	
	private int selectedZone = 1;
	/**
	 * Starts at 9 and is replaced by the zone count from every status response; the skip buttons
	 * wrap around it.
	 */
	private int maxZones = DEFAULT_MAX_ZONES;
	
	private static final int DEFAULT_MAX_ZONES = 9;

	/**
	 * Localised hour and minute labels, read once so the time label can be rebuilt on every seek
	 * bar move.
	 */
	private String hrRes;
	private String minRes;

	private Runnable statusRunnable;
	/**
	 * Handle of the current repeating fetch; each onResume makes a new one and onPause cancels it,
	 * so fetches run only while the screen is in front.
	 */
	private ScheduledFuture statusRunnableHandle;
	private ScheduledExecutorService executor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_s1_zones);
		hrRes = getResources().getString(R.string.hr);
		minRes = getResources().getString(R.string.min);

		mNavigationDrawerFragment = (NavigationDrawerFragment)
				getFragmentManager().findFragmentById(R.id.navigation_drawer);
		mNavigationDrawerFragment.setUp(
				R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));

		
		// load the status repeatedly
		statusRunnable = new Runnable() {
			public void run() {
				loadSettings();
			}
		};
		// A single thread, so the three-second fetches run one after another, never two at once.
		executor = Executors.newScheduledThreadPool(1);

		
		Button zoneSkipForward = (Button)findViewById(R.id.zoneSkipForward);
		Button zoneSkipBack = (Button)findViewById(R.id.zoneSkipBack);
		// Wraps forward: with 9 zones, zone 9 goes to 1 and zone 4 goes to 5.
		zoneSkipForward.setOnClickListener(new View.OnClickListener() {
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
		// Wraps backward: zone 1 goes to maxZones, for example 9.
		zoneSkipBack.setOnClickListener(new View.OnClickListener() {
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
		Button zonePlayButton = (Button)findViewById(R.id.zonePlay);
		final ICCloudS1ZoneActivity activity = this;
		zonePlayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a current controller no request is sent; the header text is cleared and
				// the login screen is shown.
				final Controller controller = CloudAPIController.getInstance().currentController;
				if (controller != null) {
					// The play button stays disabled until the request succeeds or fails, so one
					// tap sends one request.
					showPlayProgress(true);
					Toast.makeText(activity, "Starting Zone...", Toast.LENGTH_LONG).show();
					Program runNowProgram = new Program();
					runNowProgram.setAllowRun(true);
					runNowProgram.setRunNow(true);
					runNowProgram.setControllerId(controller.getControllerId());
					runNowProgram.setProgramNumber(4);
					ZoneDuration zoneToRun = new ZoneDuration();
					zoneToRun.setZoneNumber(selectedZone);
					// The seek bar gives minutes, which are split into hours and minutes: 45 gives
					// 0 hr 45 min, and 60 gives 1 hr 0 min.
					zoneToRun.setHr(getZoneTime() / 60);
					zoneToRun.setMin(getZoneTime() % 60);
					List<ZoneDuration> zoneDurations = new ArrayList<ZoneDuration>(maxZones);
					for(int idx = 0; idx < maxZones; idx++) {
						zoneDurations.add(new ZoneDuration());
					}
					// Index is zero-based, so zone N goes in slot N-1; the list holds maxZones
					// empty entries and only the selected zone carries a duration; a status that
					// shrinks maxZones also pulls selectedZone back within it.
					zoneDurations.set(selectedZone - 1, zoneToRun);
					runNowProgram.setzoneDuration(zoneDurations);
					Map<String, Object> updateProgramBodyParams = runNowProgram.programAsHTTPParams(true);
					CloudAPIController.getInstance().cloudService.updateProgram(updateProgramBodyParams, new Callback<Object> () {
						@Override
						public void success(Object object, Response response) {
							showPlayProgress(false);
						}
	
						@Override
						public void failure(RetrofitError retrofitError) {
							showPlayProgress(false);
							// An authentication failure sends the user to login; other failures
							// only restore the button.
							if (retrofitError != null && CloudAPIController.getInstance().IsAuthFailure(retrofitError)) {
								presentLoginToUser();
							}
						}	  
					});
				} else {
					TextView marquee = (TextView)findViewById(R.id.marqueeTextView);
					marquee.setText("");
					presentLoginToUser();
				}
			}
		});
		Button zoneStopButton = (Button)findViewById(R.id.zoneStop);
		zoneStopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Controller controller = CloudAPIController.getInstance().currentController;
				if (controller != null) {
					showStopProgress(true);		
					// Asks the cloud to stop whatever zone the controller is running; the stop
					// button is disabled until the reply comes back.
					CloudAPIController.getInstance().cloudService.stopActiveZone(controller.getControllerId(), new Callback<Object> () {
						@Override
						public void success(Object object, Response response) {
							showStopProgress(false);
						}
	
						@Override
						public void failure(RetrofitError retrofitError) {
							showStopProgress(false);
							if (retrofitError != null && CloudAPIController.getInstance().IsAuthFailure(retrofitError)) {
								presentLoginToUser();
							}
						}	  
					});
				} else {
					TextView marquee = (TextView)findViewById(R.id.marqueeTextView);
					marquee.setText("");
					presentLoginToUser();
				}
			}
		});
		SeekBar zoneBar = (SeekBar)findViewById(R.id.zoneZoneBar);
		// Run time is 0 to 60 minutes.
		zoneBar.setMax(60);
		zoneBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				updateZoneTime(progress);
			}
		});
		// Set after the listener is attached, so onProgressChanged fills the time label at once
		// with "15 min".
		zoneBar.setProgress(15);
		ImageButton toggleButton = (ImageButton)findViewById(R.id.nav_menu_button);
		toggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mNavigationDrawerFragment.toggleDrawer();
			}
		});
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
        
		IrrigationCaddyApplication sharedApplication = (IrrigationCaddyApplication)getApplicationContext();
		// Tab index 4 is one-based; the action bar takes zero-based positions, so item 3 is
		// selected.
		sharedApplication.setSelectedTabIndex(4);
        getSupportActionBar().setSelectedNavigationItem(sharedApplication.getSelectedTabIndex() - 1);
		// The content stays hidden behind the spinner until handleStatusLoadedSuccess calls
		// showLoading(false).
		showLoading(true);
		showPlayProgress(false);
		showStopProgress(false);
		ViewGroup statusLayout = (ViewGroup)findViewById(R.id.zoneStatusBarLayout);
		statusLayout.setVisibility(View.INVISIBLE);
		Controller currentController = CloudAPIController.getInstance().currentController;
		if (currentController != null) {
			TextView marquee = (TextView)findViewById(R.id.marqueeTextView);
			marquee.setText(CloudAPIController.getInstance().userHeaderString());
			// Fetches at once for the first display, before the scheduled fetches start.
			loadSettings();
		} else {
			TextView marquee = (TextView)findViewById(R.id.marqueeTextView);
			marquee.setText("");
			presentLoginToUser();
		}
		// Initial delay 0, so with a controller present a second fetch starts right after the one
		// above, then one every three seconds.
		statusRunnableHandle  = executor.scheduleAtFixedRate(statusRunnable, 0, 3, TimeUnit.SECONDS);
	}
	
	/**
	 * Chains two requests: settings first, then, only on success, status. A failed settings fetch
	 * never asks for status.
	 */
	private void loadSettings() {
		final Controller controller = CloudAPIController.getInstance().currentController;
		if (controller != null) {
			CloudAPIController.getInstance().cloudService.getSettingsForS1(controller.getControllerId(), new Callback<S1ControllerSettings> () {
				@Override
				public void success(S1ControllerSettings s1ControllerSettings, Response response) {
					// The zone name is refreshed on every poll, so a renamed zone shows up within
					// one cycle.
					settings = s1ControllerSettings;
					updateZoneName(selectedZone);
					loadStatus();
				}
	
				@Override
				public void failure(RetrofitError retrofitError) {
					if (CloudAPIController.getInstance().IsAuthFailure(retrofitError)) {
						presentLoginToUser();
					} else {
						showConnectionError();
					}
				}	  
			});
		}
	}
	
	/**
	 * Both callbacks switch to the UI thread before touching views.
	 */
	private void loadStatus() {
		final Controller controller = CloudAPIController.getInstance().currentController;
		if (controller != null) {
			CloudAPIController.getInstance().cloudService.getControllerStatus(controller.getControllerId(), new Callback<W1ControllerStatus> () {
				@Override
				public void success(W1ControllerStatus w1ControllerStatus, Response response) {
					status = w1ControllerStatus;
					
					ICCloudS1ZoneActivity.this.runOnUiThread(new Runnable() {
		                  public void run()
		                  {
			          			TextView statusTextView = (TextView)findViewById(R.id.connectionStatusTextView);
			      				statusTextView.setText("Connected");
			              		TextView lastSeenTextView = (TextView)findViewById(R.id.lastSeenTimeTextView);
			              		lastSeenTextView.setText("< 1m ago");  
			              		// Applies zone count, running zone and time left; it also ends the
			              		// loading state.
			              		handleStatusLoadedSuccess(status);
		                  }
		             });
					
					// After half a second the connection-error panel is hidden and the header is
					// selected, which Android needs before a marquee TextView scrolls.
					Handler handler = new Handler(getMainLooper());
					Runnable runnable = new Runnable() {               
					@Override
				       public void run() {
					    findViewById(R.id.status_layout).setVisibility(View.GONE);
				        findViewById(R.id.marqueeTextView).setSelected(true);
				       }
					};
					handler.postDelayed(runnable, 500);
					
				
				}
	
				@Override
				public void failure(RetrofitError retrofitError) {
					ICCloudS1ZoneActivity.this.runOnUiThread(new Runnable() {
		                  public void run()
		                  {
		                	  // A failed status fetch shows the connection-error panel; the next
		                	  // successful poll hides it again.
		                	  findViewById(R.id.status_layout).setVisibility(View.VISIBLE);          
		                  }
		             });
				}	  
			});
		}
	}
	
	public void handleStatusLoadedSuccess(W1ControllerStatus status) {
		// Replaced on every poll, so the skip wrap point and the run request's list size follow
		// the controller.
		maxZones = status.maxZones;
		// A zone chosen past a count that has since dropped falls back to the last zone.
		if (selectedZone > maxZones) {
			setZoneNumber(maxZones);
			updateZoneName(maxZones);
		}
		boolean isRunning = status.running;
		int zoneNumber = status.zoneNumber;
		// While a zone runs, the status bar shows its number and its seconds left formatted by
		// ICTimeHelper; otherwise the bar is hidden but keeps its space.
		if (isRunning) {
			ViewGroup statusLayout = (ViewGroup)findViewById(R.id.zoneStatusBarLayout);
			statusLayout.setVisibility(View.VISIBLE);
			TextView zNumView = (TextView)findViewById(R.id.zoneStatusZoneNumber);
			zNumView.setText(Integer.toString(zoneNumber));
			TextView timeRemainView = (TextView)findViewById(R.id.zoneStatusTimeRemainNumber);
			long zoneSecLeft = status.zoneSecLeft;
			String zoneSecLeftStr = ICTimeHelper.getTimeHHMMSS(zoneSecLeft);
			timeRemainView.setText(zoneSecLeftStr);			
		} else {
			ViewGroup statusLayout = (ViewGroup)findViewById(R.id.zoneStatusBarLayout);
			statusLayout.setVisibility(View.INVISIBLE);
		}
		showLoading(false);
	}
	
	public void onPause() {
		super.onPause();
		// Cancels with interruption, so a fetch in progress on the scheduler thread may be cut
		// off; the executor itself stays alive for the next onResume.
		statusRunnableHandle.cancel(true);	
	}
	
	/**
	 * Minutes above 60 show as hours and minutes, for example 75 as "1 hr 15 min"; 60 or less
	 * shows as minutes, for example 60 as "60 min".
	 */
	private void updateZoneTime(int totalTime) {
		TextView zoneTime = (TextView)findViewById(R.id.zoneBarTimeLabel);
		zoneTime.setText(totalTime > 60 ? 
				(totalTime/60) + " " + hrRes + " " + (totalTime%60) + " " + minRes
			 :  totalTime + " " + minRes);
	}
	
	/**
	 * The seek bar progress is the run time in minutes, 0 to 60.
	 */
	private int getZoneTime() {
		SeekBar bar = (SeekBar)findViewById(R.id.zoneZoneBar);
		return bar.getProgress();
	}
	
	/**
	 * Reads the zone from the label, not from selectedZone, so the label must always hold a whole
	 * number; setZoneNumber keeps the two in step.
	 */
	private int getZoneNumber() {
		TextView zoneNumberView = (TextView)findViewById(R.id.zoneZoneNumber);
		return (new Integer(zoneNumberView.getText().toString())).intValue();
	}
	
	private void setZoneNumber(int val) {
		selectedZone = val;
		TextView zoneNumberView = (TextView)findViewById(R.id.zoneZoneNumber);
		zoneNumberView.setText((new Integer(val)).toString());
	}
	
	/**
	 * Names are one-based by zone: zone 3 needs at least three names and reads index 2. With too
	 * few names, or none loaded yet, the previous name stays on screen.
	 */
	private void updateZoneName(int zNum) {
		TextView zoneNameView = (TextView)findViewById(R.id.zoneZoneName);
		if (settings != null && settings.getZoneNames() != null && settings.getZoneNames().size() >= zNum) {
			zoneNameView.setText(settings.getZoneNames().get(zNum - 1));
		}
	}
	
	/**
	 * Disabling the button while the spinner shows blocks a second tap during a pending request.
	 */
	private void showPlayProgress(boolean isShow) {
		ProgressBar progress = (ProgressBar)findViewById(R.id.zonePlayProgress);
		Button playButton = (Button)findViewById(R.id.zonePlay);
		progress.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
		playButton.setEnabled(isShow ? false : true);
	}
	
	private void showStopProgress(boolean isShow) {
		ProgressBar progress = (ProgressBar)findViewById(R.id.zoneStopProgress);
		Button stopButton= (Button)findViewById(R.id.zoneStop);
		progress.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
		stopButton.setEnabled(isShow ? false : true);
	}
	
	@Override
	public void onCancelClick() {
    	// Cancelling the connection dialog returns to the device list.
    	Intent intent = new Intent(this, DeviceListActivity.class);
    	startActivity(intent);
	}
	
	@Override
	public void onRetryClick() {
		
	}
	
	/**
	 * The content and the spinner are always shown in turn, never both at once.
	 */
	private void showLoading(boolean isLoading) {
		View mainLayout = findViewById(R.id.remoteControlContentLayout);
		ProgressBar mainProgressBar = (ProgressBar)findViewById(R.id.remoteControlLoadingIndicator);
		if (isLoading) {
			mainLayout.setVisibility(View.INVISIBLE);
			mainProgressBar.setVisibility(View.VISIBLE);
		} else {
			mainLayout.setVisibility(View.VISIBLE);
			mainProgressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the scheduler thread for good; onPause has already cancelled the repeating task by
		// this point in the lifecycle.
		executor.shutdown();
	}

	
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
