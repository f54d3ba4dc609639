/*
 * Runs the zone remote-control screen for a cloud-connected W1 controller: the user picks a zone
 * with skip buttons, sets a run time on a slider, and starts that zone or stops the active one
 * through CloudAPIController's cloudService. On resume, a single-thread scheduler runs
 * loadSettings right away and then every three seconds. loadSettings stores the controller
 * settings and then calls loadStatus, so each status request follows a settings reply. The status
 * reply sets the zone count and the running-zone bar, and onPause cancels the repeating task. Any
 * authentication failure in these callbacks sends the user to the login screen.
 */
package com.weltavel.aicmobile.activity.cloud.w1;

import android.content.Context;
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
import com.weltavel.aicmobile.model.cloud.controllerSettings.W1ControllerSettings;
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

public class ICCloudW1ZoneActivity extends ICCloudBaseActivity {
	
	private static final String TAG = "Cloud Zones Activity";
	/**
	 * Upper bound for zone cycling until the first status reply replaces maxZones with
	 * status.totalZones.
	 */
	private static final int DEFAULT_MAX_ZONES = 9;
	
    /**
     * Polling task: it only calls loadSettings, which starts an asynchronous request and returns,
     * so each tick is short.
     */
    private Runnable statusRunnable;
    private ScheduledExecutorService executor;
    /**
     * Kept so onPause can cancel the repeating task; onResume schedules a new one each time.
     */
    private ScheduledFuture statusRunnableHandle;
    /**
     * Latest status reply; it is assigned in the network callback and read inside the
     * runOnUiThread block.
     */
    private W1ControllerStatus status;
    /**
     * Filled by each settings reply; updateZoneName checks it for null, and the skip buttons read
     * its master-zone fields.
     */
    private W1ControllerSettings settings;
    /**
     * One-based zone sent by the play button; setZoneNumber keeps it in step with the zone number
     * label.
     */
    private int selectedZone = 1;
    private int maxZones = DEFAULT_MAX_ZONES;
    
    /**
     * Localized hour and minute labels, read once so updateZoneTime can build the slider text.
     */
    private String hrRes;
    private String minRes;
    
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_w1_zones);
        
        hrRes = getResources().getString(R.string.hr);
        minRes = getResources().getString(R.string.min);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        
        // Binds the drawer fragment to this layout; the menu button below relies on this through
        // toggleDrawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        
        statusRunnable = new Runnable() {
            public void run() {
            	loadSettings();
            }
        };
        
        executor = Executors.newScheduledThreadPool(1);
        
        Button forward = (Button) findViewById(R.id.zoneSkipForward);
        Button backward = (Button) findViewById(R.id.zoneSkipBack);
        
        forward.setOnClickListener(
        	    new View.OnClickListener() {
        	        public void onClick(View v) {
        	        	
        	        	// The current zone is parsed from the label text rather than taken from
        	        	// selectedZone.
        	        	int zNum = getZoneNumber();
        	        	// Wraps forward: with maxZones 9, zone 9 goes to 1 and zone 3 goes to 4.
        	        	zNum = (zNum == maxZones) ? 1 : (zNum+1);
        	        	
        	        	// skip the master zone
        	        	if ((zNum == settings.getMaxZones() + 1) && settings.isUseMaster()) {
        	        		zNum = (zNum == maxZones) ? 1 : (zNum+1);
        	        	}
        	        	
        	        	// Updates the field and the label together, then shows the matching name
        	        	// if settings have loaded.
        	        	setZoneNumber(zNum);
        	        	updateZoneName(zNum);
        	        	
        	        }
        	    }
        	);
        
        backward.setOnClickListener(
        	    new View.OnClickListener() {
        	        public void onClick(View v) {
        	        	int zNum = getZoneNumber();
        	        	// Wraps backward: zone 1 goes to maxZones.
        	        	zNum = (zNum == 1) ? maxZones : (zNum-1);
        	        	
        	        	// skip the master zone
        	        	if ((zNum == settings.getMaxZones() + 1) && settings.isUseMaster()) {
        	        		// Steps back one more with no wrap check, so with getMaxZones 4 and a
        	        		// master, going back from 6 gives 5 and then 4.
        	        		zNum--;
        	        	}
        	        	
        	        	setZoneNumber(zNum);
        	        	updateZoneName(zNum);
        	        }
        	    }
        	);
        
        Button playButton = (Button) findViewById(R.id.zonePlay);
        final ICCloudW1ZoneActivity activity = this;
        playButton.setOnClickListener(new View.OnClickListener() {
        	    
        	    @Override
        	    public void onClick(View v) {
        	    	
        	    	// A null current controller means none is selected, so the marquee is cleared
        	    	// and login is shown instead of sending a request.
        	    	Controller selected = CloudAPIController.getInstance().currentController;
        	    	if (selected != null) {
        	    		
            	    	// The play button stays disabled until either callback calls
            	    	// showPlayProgress(false).
            	    	showPlayProgress(true);
            	    	
            	    	Toast.makeText(activity, "Starting Zone...", Toast.LENGTH_LONG).show();
            			
        	    		// Update our server-side program
            			final Program runNowProgram = new Program();
                        runNowProgram.setAllowRun(true);
                        
                        // Sets the run now flag.
                        runNowProgram.setRunNow(true);
                        runNowProgram.setControllerId(selected.getControllerId());
                        
                        runNowProgram.setProgramNumber(6);
                        
                        ZoneDuration zoneToRun = new ZoneDuration();
                        zoneToRun.setZoneNumber(selectedZone);
                        
                        // The slider value is in minutes and is split into hours and minutes: 60
                        // gives hr 1, min 0, and 45 gives hr 0, min 45.
                        zoneToRun.setHr((getZoneTime() / 60));
                        zoneToRun.setMin((getZoneTime() % 60));
                        
                        // Copies the default zone list of the new Program and replaces slot
                        // selectedZone - 1, so that list must hold at least selectedZone entries
                        // or set throws.
                        List<ZoneDuration> allZones = new ArrayList<ZoneDuration>(runNowProgram.getzoneDuration());
                        allZones.set(selectedZone -1 , zoneToRun);
                        
                        runNowProgram.setzoneDuration(allZones);
                        
                        // Converts the Program model to a Map of parameters.
                        final Map<String, Object> updateProgramBodyParams = runNowProgram.programAsHTTPParams(true);
                        
                        /*
                         * Sends the program with the run now flag set.
                         * This simulates a Run Now command.
						 */
                        CloudAPIController.getInstance().cloudService.updateProgram(updateProgramBodyParams,
                                new Callback<Object>() {
                                    @Override
                                    public void success(Object object, Response response) {        
                                    	showPlayProgress(false);
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                    	// Both outcomes re-enable the button; a non-auth failure
                                    	// only clears the spinner, with no message.
                                    	showPlayProgress(false);
                                   		if (error != null) {
                                   			if (CloudAPIController.getInstance().IsAuthFailure(error)) {
                                   				presentLoginToUser();	    					
                                    		}
                                    	}
                                }});
        	    	} else {
        	    		
        	    		final TextView marqueeTextView = (TextView)findViewById(R.id.marqueeTextView);
    	   				marqueeTextView.setText("");
    	   				
        	    		presentLoginToUser();
        	    		
        	    	}
        	    }
        	});
        
        Button stopButton = (Button) findViewById(R.id.zoneStop);
        stopButton.setOnClickListener(new View.OnClickListener() {
    	    
    	    @Override
    	    public void onClick(View v) {
    	    	
    	    	Controller selected = CloudAPIController.getInstance().currentController;
    	    	if (selected != null) {
    	    		
        	    	// Disables the stop button until the request returns, which blocks duplicate
        	    	// stop requests.
        	    	showStopProgress(true);
        	    	
        	    	CloudAPIController.getInstance().cloudService.
							stopActiveZone(selected.getControllerId(),
							
								new Callback<Object>() {

								@Override
								public void success(Object object, 	Response response) {
									showStopProgress(false);
								}

								@Override
								public void failure(RetrofitError error) {
									showStopProgress(false);
									if (error != null) {
		                   				if (CloudAPIController.getInstance().IsAuthFailure(error)) {
		                   					presentLoginToUser();	    					
		                    			}
		                    		}
								}});
    	    		
    	    	} else {
    	    		final TextView marqueeTextView = (TextView)findViewById(R.id.marqueeTextView);
    	   			marqueeTextView.setText("");
	   				
    	    		presentLoginToUser();
    	    	}
    	    }
    	});
        
        SeekBar timeBar = (SeekBar) findViewById(R.id.zoneZoneBar);
        // The slider covers 0 to 60 minutes.
        timeBar.setMax(60);
        timeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        	@Override
        	public void onStopTrackingTouch(SeekBar seekBar) {
        	}

        	@Override
        	public void onStartTrackingTouch(SeekBar seekBar) {
        	}

        	@Override
        	public void onProgressChanged(SeekBar seekBar, int progress,
        			boolean fromUser) {
        		// Fires on user drags and on setProgress calls alike, so the label always matches
        		// the bar.
        		updateZoneTime(progress);
        	}
        });
        // Set after the listener is attached, so the change from the initial position gives the
        // label its first text (15 min).
        timeBar.setProgress(15);
        
        ImageButton toggleButton = (ImageButton) findViewById(R.id.nav_menu_button);
        toggleButton.setOnClickListener(new View.OnClickListener() {
    	    
    	    @Override
    	    public void onClick(View v) {
    	    	mNavigationDrawerFragment.toggleDrawer();
    	    }
        });
        
    }
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		IrrigationCaddyApplication application = (IrrigationCaddyApplication)ICCloudW1ZoneActivity.this.getApplicationContext();
		// Stores tab index 4; action bar navigation items are zero-based, so item 3 is selected.
		application.setSelectedTabIndex(4);
		getSupportActionBar().setSelectedNavigationItem(application.getSelectedTabIndex() - 1);
		
		// The main content stays hidden behind the spinner until a status reply reaches
		// handleStatusLoadedSuccess.
		showLoading(true);
		showPlayProgress(false);
		showStopProgress(false);
		
		ViewGroup statusLayout = (ViewGroup) findViewById(R.id.zoneStatusBarLayout);
		// The running-zone bar stays hidden until a status reply reports a zone running.
		statusLayout.setVisibility(View.INVISIBLE);
		
		Controller selected = CloudAPIController.getInstance().currentController;
		if (selected != null) {
			final TextView marqueeTextView = (TextView)findViewById(R.id.marqueeTextView);
			marqueeTextView.setText(CloudAPIController.getInstance().userHeaderString());		
			// The scheduled task below also fires at once, so a resume with a controller starts
			// two settings requests.
			loadSettings();
		} else {
			final TextView marqueeTextView = (TextView)findViewById(R.id.marqueeTextView);
			marqueeTextView.setText("");
			presentLoginToUser();
		}
		
		// Initial delay 0 and period 3 s; it is scheduled even without a controller, and
		// loadSettings then does nothing.
		statusRunnableHandle = executor.scheduleAtFixedRate(statusRunnable, 0, 3, TimeUnit.SECONDS);
		
	}
	
	/**
	 * Fetches the W1 settings for the current controller, stores them, refreshes the zone name and
	 * chains into loadStatus. A failure shows login for auth errors and the connection error
	 * otherwise. It does nothing when no controller is selected.
	 */
	private void loadSettings() {
		
		Controller selected = CloudAPIController.getInstance().currentController;
		if (selected != null) {

			CloudAPIController.getInstance().cloudService.getSettingsForW1(
					selected.getControllerId(),

					new Callback<W1ControllerSettings>() {

						@Override
						public void success(W1ControllerSettings settings, Response response) {
							
							ICCloudW1ZoneActivity.this.settings = settings;
							// Refreshes the zone name now that the names list has arrived.
							ICCloudW1ZoneActivity.this.updateZoneName(selectedZone);
							loadStatus();
						}

						@Override
						public void failure(RetrofitError error) {
							
							if (CloudAPIController.getInstance().IsAuthFailure(error)) {
								presentLoginToUser();
							} else {
								showConnectionError();
							}
						}});
			
		}
		
	}
	
	/**
	 * Fetches controller status. On success, it marks the controller connected and applies the
	 * status on the UI thread, then hides status_layout half a second later. On failure, it shows
	 * status_layout. It does nothing when no controller is selected.
	 */
	private void loadStatus() {
		
		Controller selected = CloudAPIController.getInstance().currentController;
		if (selected != null) {

			CloudAPIController.getInstance().cloudService.getControllerStatus(
				selected.getControllerId(),
				new Callback<W1ControllerStatus>() {

					@Override
					public void success(W1ControllerStatus status, Response response) {
					
						ICCloudW1ZoneActivity.this.status = status;
						
						ICCloudW1ZoneActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								TextView connected = (TextView)findViewById(R.id.connectionStatusTextView);
								connected.setText("Connected");
								TextView lastSeen = (TextView)findViewById(R.id.lastSeenTimeTextView);
								// Fixed text, because a reply has just arrived.
								lastSeen.setText("< 1m ago");
								
								ICCloudW1ZoneActivity.this.handleStatusLoadedSuccess(ICCloudW1ZoneActivity.this.status);
								
							}
						});
					
						// Posted to the main looper so the view changes run on the UI thread after
						// a 500 ms delay.
						Handler handler = new Handler(getMainLooper());
						Runnable runnable = new Runnable() {

						    @Override
						    public void run() {
						        
						    	findViewById(R.id.status_layout).setVisibility(View.GONE);
								final TextView marqueeTextView = (TextView)findViewById(R.id.marqueeTextView);
								marqueeTextView.setSelected(true);
								
						    }
						};

						// This delay also restarts the marquee scrolling, since setSelected(true)
						// is what makes a marquee TextView move.
						handler.postDelayed(runnable, 500L);

					}

					@Override
					public void failure(RetrofitError error) {
						
						ICCloudW1ZoneActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
					        	findViewById(R.id.status_layout).setVisibility(View.VISIBLE);
							}
						});
						
					}
				});
		} 
	}
	
	/**
	 * Applies a status reply: it updates the zone count used by the skip buttons, shows or hides
	 * the running-zone bar, and is the only place that clears the loading spinner.
	 */
	public void handleStatusLoadedSuccess(W1ControllerStatus status) {
		
		// A total smaller than the current zone number is only applied at the next press of a skip
		// button.
		maxZones = status.totalZones;
		
		boolean isRunning = status.running;
		int progNumber = status.progNumber;
		int zoneNumber = status.zoneNumber;
		
		if (isRunning) {
			
			ViewGroup statusLayout = (ViewGroup) findViewById(R.id.zoneStatusBarLayout);
			statusLayout.setVisibility(View.VISIBLE);
			
			TextView zNumView = (TextView) findViewById(R.id.zoneStatusZoneNumber);
			zNumView.setText(Integer.toString(zoneNumber));
			
			TextView timeRemainView = (TextView) findViewById(R.id.zoneStatusTimeRemainNumber);
			long zoneSecLeft = status.zoneSecLeft;
			// Remaining seconds are formatted by ICTimeHelper.getTimeHHMMSS for display.
			String zoneSecLeftStr = ICTimeHelper.getTimeHHMMSS(zoneSecLeft);
			timeRemainView.setText(zoneSecLeftStr);
			
		} else {
			
			ViewGroup statusLayout = (ViewGroup) findViewById(R.id.zoneStatusBarLayout);
			statusLayout.setVisibility(View.INVISIBLE);
			
		}
		
		showLoading(false);
		
	}
	
	@Override
	public void onPause() {	
		super.onPause();
		// cancel(true) stops further ticks; requests already sent still deliver their callbacks.
		statusRunnableHandle.cancel(true);
	}
	
	private void updateZoneTime(int totalTime) {
		TextView zoneTime = (TextView) findViewById(R.id.zoneBarTimeLabel);
		// Values above 60 show hours and minutes (75 gives "1 hr 15 min"), and 60 or less shows
		// minutes only. Because the slider's maximum is 60, the minutes form is the one displayed.
		String timeText = (totalTime > 60) ? ((totalTime/60) + " " + hrRes + " " + (totalTime%60) + " " + minRes) : (totalTime + " " + minRes);
		zoneTime.setText(timeText);
	}
	
	private int getZoneTime() {
		SeekBar bar = (SeekBar) findViewById(R.id.zoneZoneBar);
		return bar.getProgress();
	}
	
	private int getZoneNumber() {
		TextView zoneNumberView = (TextView) findViewById(R.id.zoneZoneNumber);
		// Throws NumberFormatException if the label text is not a plain integer.
		return new Integer(zoneNumberView.getText().toString());
	}
	
	private void setZoneNumber(int val) {
		this.selectedZone = val;
		TextView zoneNumberView = (TextView) findViewById(R.id.zoneZoneNumber);
		zoneNumberView.setText((new Integer(val)).toString());
	}
	
	private void updateZoneName(int zNum) {
		TextView zoneNameView = (TextView) findViewById(R.id.zoneZoneName);
		// Names are zero-based while zones are one-based; the name is left unchanged when the list
		// is shorter than zNum.
		if ((settings != null) && (settings.getZoneNames() != null) && (settings.getZoneNames().size() >= zNum)) {
			zoneNameView.setText(settings.getZoneNames().get(zNum - 1));
		}
	}
	
	/**
	 * The button is disabled while its spinner shows, so a second tap cannot send a duplicate
	 * request.
	 */
	private void showPlayProgress(boolean isShow) {
		ProgressBar progress = (ProgressBar) findViewById(R.id.zonePlayProgress);
		Button playButton = (Button) findViewById(R.id.zonePlay);
		progress.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
		playButton.setEnabled(!isShow);
	}
	
	private void showStopProgress(boolean isShow) {
		ProgressBar progress = (ProgressBar) findViewById(R.id.zoneStopProgress);
		Button stopButton = (Button) findViewById(R.id.zoneStop);
		progress.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
		stopButton.setEnabled(!isShow);
	}
	
	@Override
	public void onCancelClick() {
		// Leaves this screen for the device list.
		final Intent intent = new Intent(this, DeviceListActivity.class);
		this.startActivity(intent);
	}

	@Override
	public void onRetryClick() {
		// nothing to do
	}
	
	/**
	 * Shows either the content layout or the loading spinner, never both.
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
		// Stops the executor's thread; the repeating task was already cancelled in onPause.
		executor.shutdown();
	}

	/**
	 * The tab and drawer overrides below only delegate to the base activity.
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
