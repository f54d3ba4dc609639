/*
 * Lets the user set a run time in minutes for each of ten zones on the selected device with
 * sliders, then posts those times as a run-now program. onCreate builds the view lists and slider
 * listener, creates an HTTP client from the device's host, port and credentials, and asks for the
 * device status to decide whether the tenth zone row is shown. Slider moves refresh that zone's
 * label and the total. An "Unauthorized" failure stops the zone name updater and opens the login
 * dialog, and a successful login reloads the status. Other failures show the connection error
 * dialog, whose buttons move to other activities.
 */
package com.weltavel.aicmobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltavel.aicmobile.CaddyHttpClient;
import com.weltavel.aicmobile.ConnectionErrorDialogHandler;
import com.weltavel.aicmobile.LoginDialogHandler;
import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.ZoneNameUpdater;
import com.weltavel.aicmobile.model.Device;
import com.weltavel.aicmobile.model.DeviceManager;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as listener for both the login dialog and the connection error dialog, so their button
 * presses come back to the methods at the end of this class.
 */
public class RunNowProgramActivity extends SherlockActivity implements LoginDialogHandler.LoginDialogListener, ConnectionErrorDialogHandler.ConnectionErrorDialogHandlerListener{


	private ConnectionErrorDialogHandler conErrorHandler;
	private LoginDialogHandler loginHandler;
	private Activity myActivity;
	private ArrayList<TextView> zoneNameLabels;
	private ArrayList<TextView>	maxZoneLabels;
	private ArrayList<TextView>	zoneTimeLabels;
	private ArrayList<SeekBar> sliders;
	/**
	 * One shared listener for all ten sliders. It tells them apart by view id.
	 */
	private SeekBar.OnSeekBarChangeListener sliderListener;
	
	/**
	 * Hour and minute unit words from the string resources, used by every duration label this
	 * class formats.
	 */
	private String hrRes;
	private String minRes;
	
	private Device activeDevice;
	private CaddyHttpClient icClient;
	private ZoneNameUpdater zoneNameUpdater;
		
	private JsonHttpResponseHandler statusJSONHandler;
	private final static int GET_TIMES = 0;
	
	

	/**
	 * The steps must stay in this order. sliderListener is assigned before init() because
	 * setupSliders() attaches that field, and statusJSONHandler is assigned before
	 * loadRequiredData() sends the first status request with it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle("Run Now Program"); 
				
		setContentView(R.layout.activity_run_now_program);
		
		conErrorHandler = new ConnectionErrorDialogHandler(this);
		loginHandler = LoginDialogHandler.getInstance();
		myActivity = this;
		
		hrRes = this.getResources().getString(R.string.hr);
		minRes = this.getResources().getString(R.string.min);
		
		// The content stays hidden behind the progress bar until the status reply arrives.
		showLoading(true);
		
		sliderListener = new SeekBar.OnSeekBarChangeListener() {
	        @Override  
	        public void onStopTrackingTouch(SeekBar seekBar) {  
	        }  		  
	        @Override  
	        public void onStartTrackingTouch(SeekBar seekBar) {  
	        }  
	        // Runs for every progress change, from the user or from code. The matching zone label
	        // is refreshed first, then the total across all sliders.
	        @Override  
	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	        
	        	// Maps slider ids 1 to 10 onto list indexes 0 to 9. An id not listed here still
	        	// triggers the total recalculation.
	        	switch (seekBar.getId()){
		        	case R.id.rnProgramZoneSeek1:
		        		updateZoneTime(0);
		        		break;
		        	case R.id.rnProgramZoneSeek2:
		        		updateZoneTime(1);
		        		break;
		        	case R.id.rnProgramZoneSeek3:
		        		updateZoneTime(2);
		        		break;
		        	case R.id.rnProgramZoneSeek4:
		        		updateZoneTime(3);
		        		break;
		        	case R.id.rnProgramZoneSeek5:
		        		updateZoneTime(4);
		        		break;
		        	case R.id.rnProgramZoneSeek6:
		        		updateZoneTime(5);
		        		break;
		        	case R.id.rnProgramZoneSeek7:
		        		updateZoneTime(6);
		        		break;
		        	case R.id.rnProgramZoneSeek8:
		        		updateZoneTime(7);
		        		break;
		        	case R.id.rnProgramZoneSeek9:
		        		updateZoneTime(8);
		        		break;
		        	case R.id.rnProgramZoneSeek10:
		        		updateZoneTime(9);
		        		break;
		        	default:
		        		break;
	        	}
		        	
	        	recalculateTotalTime();
	        }  
	    }; 
	    
		this.setTitle("Run Now Program");
		init();
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true); //Set the hierarchical back button
		
		// The device is read from DeviceManager's current selection. With no selection the client
		// stays null, and status and save requests are skipped.
		activeDevice = DeviceManager.getInstance().getDevice(DeviceManager.getInstance().getSelected());
		
		if (activeDevice != null){
			icClient = new CaddyHttpClient("http://" + activeDevice.getHostname() + ":" + new Integer(activeDevice.getPort()).toString() + "/");
			icClient.setDebugMode(true);
		} else {
			icClient = null;
		}
		
		statusJSONHandler = new JsonHttpResponseHandler(){
			
			@Override
		    public void onFailure(Throwable error, String content){
				// Only a failure whose message equals "Unauthorized", ignoring case, leads to
				// login. Any other error, or one with no message, shows the connection error
				// dialog.
				if ((error != null) && (error.getMessage() != null) && error.getMessage().equalsIgnoreCase("Unauthorized")) {
					
					// Zone name polling is stopped while the login dialog is open.
					// onLoginDialogPositiveClick restarts it.
					zoneNameUpdater.stopUpdating();
					loginHandler.showDialog(myActivity);
					
				} else {
					showConnectionError();
				}
			}
			
			@Override 
			public void onSuccess(JSONObject status){
			
				try {
					
					int maxZoneCount = status.getInt("maxZones");
					
					// A reply with maxZones of 9 hides the tenth zone row. INVISIBLE keeps its
					// space in the layout. Any other count shows the row.
					ViewGroup zoneLayout10 = (ViewGroup) findViewById(R.id.rnProgramZoneLayout10);
					zoneLayout10.setVisibility(maxZoneCount == 9 ? View.INVISIBLE : View.VISIBLE);
					
					showLoading(false);   
							
				} catch (JSONException e) {
					// A malformed reply still hides the progress bar, so the screen does not stay
					// stuck on loading.
					e.printStackTrace();
					showLoading(false);
				}
				
			} 
			
		};
		
		if (activeDevice != null){
			icClient.setUsernameAndPassword(activeDevice.getUsername(), activeDevice.getPassword());
		}
		loadRequiredData();
	
	}
	
	/**
	 * Skips the status request while the login dialog is showing. The positive login click calls
	 * this method again once the credentials are reloaded.
	 */
	private void loadRequiredData(){
		
		try {
			if (!loginHandler.isActive() ) {
				getStatus();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getSupportMenuInflater().inflate(R.menu.activity_run_now_program, menu);
		return true;
	}
	
		
	/**
	 * Credentials are set again on each resume, so changes made to the device elsewhere apply
	 * before the next request. The subtitle falls back to the hostname when there is no nickname.
	 */
	@Override
	public void onResume(){
		super.onResume();
		if (activeDevice != null){
			icClient.setUsernameAndPassword(activeDevice.getUsername(), activeDevice.getPassword());
			this.getSupportActionBar().setSubtitle(activeDevice.getNickName() == null ? activeDevice.getHostname() : activeDevice.getNickName());
		} else {
			this.getSupportActionBar().setSubtitle("");
		}
		
		// Restarts the zone name polling that onPause stopped.
		zoneNameUpdater.startUpdating(20);
	}
	
	private void getStatus() throws JSONException{
		if (icClient != null){
			icClient.getStatus(statusJSONHandler);
		}
	}
	
	
	/**
	 * Tears down both dialog handlers and stops polling, so nothing keeps running for a paused
	 * activity.
	 */
	@Override
	public void onPause(){
		super.onPause();
		loginHandler.destroy();
		conErrorHandler.destroy();
		conErrorHandler.destroy();
		zoneNameUpdater.stopUpdating();
	}
	
	
	/**
	 * Home closes this screen and the run-now item posts the program. Every item is still passed
	 * to the superclass, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.rnProgramMenuRunNow:
				saveProgram();
				break;   
			default:
					break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Selects the device again after login, then fetches the status and restarts zone name
	 * polling.
	 */
	@Override
	public void onLoginDialogPositiveClick(){
		activeDevice = DeviceManager.getInstance().getDevice(DeviceManager.getInstance().getSelected());
		
		if (activeDevice != null && icClient != null){
			icClient.setUsernameAndPassword(activeDevice.getUsername(), activeDevice.getPassword());
		}
		loadRequiredData();
		zoneNameUpdater.startUpdating(30);
	}
	
	@Override
	public void onLoginDialogNegativeClick(){
		Intent deviceListIntent = new Intent(this, DeviceListActivity.class);
		startActivity(deviceListIntent);
	}

	/**
	 * Fills the four view lists in zone order, so index i in each list belongs to zone i+1. The
	 * other methods rely on this shared index.
	 */
	private void init(){
		
		zoneNameLabels = new ArrayList<TextView>();
		
		zoneNameLabels.add((TextView)findViewById(R.id.rnProgramZoneName1));
		zoneNameLabels.add((TextView)findViewById(R.id.rnProgramZoneName2));
		zoneNameLabels.add((TextView)findViewById(R.id.rnProgramZoneName3));
		zoneNameLabels.add((TextView)findViewById(R.id.rnProgramZoneName4));
		zoneNameLabels.add((TextView)findViewById(R.id.rnProgramZoneName5));
		zoneNameLabels.add((TextView)findViewById(R.id.rnProgramZoneName6));
		zoneNameLabels.add((TextView)findViewById(R.id.rnProgramZoneName7));
		zoneNameLabels.add((TextView)findViewById(R.id.rnProgramZoneName8));
		zoneNameLabels.add((TextView)findViewById(R.id.rnProgramZoneName9));
		zoneNameLabels.add((TextView)findViewById(R.id.rnProgramZoneName10));
		
		maxZoneLabels = new ArrayList<TextView>();
		
		maxZoneLabels.add((TextView)findViewById(R.id.rnProgramZoneMax1));
		maxZoneLabels.add((TextView)findViewById(R.id.rnProgramZoneMax2));
		maxZoneLabels.add((TextView)findViewById(R.id.rnProgramZoneMax3));
		maxZoneLabels.add((TextView)findViewById(R.id.rnProgramZoneMax4));
		maxZoneLabels.add((TextView)findViewById(R.id.rnProgramZoneMax5));
		maxZoneLabels.add((TextView)findViewById(R.id.rnProgramZoneMax6));
		maxZoneLabels.add((TextView)findViewById(R.id.rnProgramZoneMax7));
		maxZoneLabels.add((TextView)findViewById(R.id.rnProgramZoneMax8));
		maxZoneLabels.add((TextView)findViewById(R.id.rnProgramZoneMax9));
		maxZoneLabels.add((TextView)findViewById(R.id.rnProgramZoneMax10));
		
		zoneTimeLabels = new ArrayList<TextView>();
		
		zoneTimeLabels.add((TextView)findViewById(R.id.rnProgramZoneTime1));
		zoneTimeLabels.add((TextView)findViewById(R.id.rnProgramZoneTime2));
		zoneTimeLabels.add((TextView)findViewById(R.id.rnProgramZoneTime3));
		zoneTimeLabels.add((TextView)findViewById(R.id.rnProgramZoneTime4));
		zoneTimeLabels.add((TextView)findViewById(R.id.rnProgramZoneTime5));
		zoneTimeLabels.add((TextView)findViewById(R.id.rnProgramZoneTime6));
		zoneTimeLabels.add((TextView)findViewById(R.id.rnProgramZoneTime7));
		zoneTimeLabels.add((TextView)findViewById(R.id.rnProgramZoneTime8));
		zoneTimeLabels.add((TextView)findViewById(R.id.rnProgramZoneTime9));
		zoneTimeLabels.add((TextView)findViewById(R.id.rnProgramZoneTime10));
		
		sliders = new ArrayList<SeekBar>();
		sliders.add((SeekBar)findViewById(R.id.rnProgramZoneSeek1));
		sliders.add((SeekBar)findViewById(R.id.rnProgramZoneSeek2));
		sliders.add((SeekBar)findViewById(R.id.rnProgramZoneSeek3));
		sliders.add((SeekBar)findViewById(R.id.rnProgramZoneSeek4));
		sliders.add((SeekBar)findViewById(R.id.rnProgramZoneSeek5));
		sliders.add((SeekBar)findViewById(R.id.rnProgramZoneSeek6));
		sliders.add((SeekBar)findViewById(R.id.rnProgramZoneSeek7));
		sliders.add((SeekBar)findViewById(R.id.rnProgramZoneSeek8));
		sliders.add((SeekBar)findViewById(R.id.rnProgramZoneSeek9));
		sliders.add((SeekBar)findViewById(R.id.rnProgramZoneSeek10));
		
		// Caps each slider at 60 before the listener is attached, so this setup step fires no
		// change callbacks.
		updateMaxDuration(60);
		
		setupSliders();
		
		// The updater receives the zone name label list and is started and stopped through the
		// lifecycle and login methods.
		zoneNameUpdater = new ZoneNameUpdater(zoneNameLabels);
		
	}
	
	private void setupSliders(){
		for (SeekBar slide : sliders){
			slide.setOnSeekBarChangeListener(sliderListener);
		}
	}
	
	/**
	 * Expects exactly ten sliders and labels, because the loop runs over fixed indexes 0 to 9.
	 */
	private void updateMaxDuration(int maxMin){
		
		for (int i = 0; i < 10; i++){
			SeekBar slide = sliders.get(i);
			slide.setMax(maxMin);
		}
		updateMaxLabels(maxMin);
	}
	
	private void updateMaxLabels(int maxMin){
		for (int i = 0; i < 10; i++){
			TextView maxLabel = maxZoneLabels.get(i);
			// Hours appear only above 60 minutes. For example, 60 shows "60 min" and 90 shows "1
			// hr 30 min", using the resource unit words.
			maxLabel.setText(maxMin > 60 ? (maxMin / 60) + " " + hrRes + " " + (maxMin % 60) + " " + minRes : maxMin + " " + minRes);
		}
		
	}
	
	/**
	 * Adds every slider's progress, including the tenth when its row is hidden. For example, 45
	 * and 30 give 75, shown as "1 hr 15 min".
	 */
	private void recalculateTotalTime(){
		
		int totalTime = 0;
		
		for (SeekBar slide : sliders){
			totalTime += slide.getProgress();
		}
		
		
		TextView totalTimeLabel = (TextView) findViewById(R.id.rnProgramTotalTimeNumber);		
		totalTimeLabel.setText(totalTime > 60 ? (totalTime / 60) + " " + hrRes + " " + (totalTime % 60) + " " + minRes : totalTime + " " + minRes);
	}
	
	/**
	 * Formats one zone's minutes with the same rule as the total. For example, 120 shows "2 hr 0
	 * min".
	 */
	private void updateZoneTime(int zone){
		int totalTime = sliders.get(zone).getProgress();
		TextView zoneTime = zoneTimeLabels.get(zone);
		zoneTime.setText(totalTime > 60 ? (totalTime / 60) + " " + hrRes + " " + (totalTime % 60) + " " + minRes : totalTime + " " + minRes);
	}
	

	/**
	 * Sends the slider minutes as a form post, then opens the status screen on success.
	 */
	private void saveProgram(){
		if (icClient == null){
			return;
		}
			
		RequestParams params = new RequestParams();
		showLoading(true);
		
		params.put("doProgram", "1");
		params.put("allowRun", "yes");
		params.put("runNow", "true");
		
		// Zone fields are numbered from 1. A slider at 75 minutes becomes z1durHr=1 and
		// z1durMin=15.
		int counter = 1;
		for (SeekBar slide : sliders){
			params.put("z" + counter + "durHr", Integer.toString(slide.getProgress() / 60));
			params.put("z" + counter + "durMin", Integer.toString(slide.getProgress() % 60));
			counter++;
		}
		
		// The program number is always sent as the fixed value "4".
		params.put("pgmNum", "4");		

		// Firmware 1.2.171 takes programs on its index page
		String progPage;
		if (activeDevice != null && activeDevice.getVersion() != null && activeDevice.getVersion().equals("1.2.171")){
			progPage = "index.htm";
		} else {
			progPage = "program.htm";
		}
		
		// The post goes to the page chosen above, relative to the client's base URL.
		icClient.post(progPage, params, new AsyncHttpResponseHandler() {
		                        
		    @Override  
		    public void onSuccess(String response) {
		    	showLoading(false);
		    	Intent statusIntent = new Intent(RunNowProgramActivity.this, StatusActivity.class);
				startActivity(statusIntent);
		    }
		    
		    @Override
		    public void onFailure(Throwable error, String content){
				if ((error != null) && (error.getMessage() != null) && error.getMessage().equalsIgnoreCase("Unauthorized")) {
					// Opens the login dialog only if it is not already showing, so a second dialog
					// never stacks on an open one.
					if (!loginHandler.isActive()){
						zoneNameUpdater.stopUpdating();
						loginHandler.showDialog(myActivity);
					}
				} else {
					showConnectionError();
				}
			}

		});
		
	}
	
	/**
	 * Switches between the scroll content and the progress bar. INVISIBLE keeps both in the
	 * layout, so nothing shifts when they swap.
	 */
	private void showLoading(boolean loading){
		ScrollView mainScroll = (ScrollView) findViewById(R.id.rnProgramMainScrollView);
		ProgressBar mainLoading = (ProgressBar) findViewById(R.id.rnProgramLoadingProgress);
		
		if (loading){
			mainScroll.setVisibility(View.INVISIBLE);
			mainLoading.setVisibility(View.VISIBLE);
		} else {
			mainScroll.setVisibility(View.VISIBLE);
			mainLoading.setVisibility(View.INVISIBLE);
		}
	}
	
	private void showConnectionError(){
		conErrorHandler.show();
	}
	
	
	
	/**
	 * Cancelling the connection error dialog goes to the device list, the same place as declining
	 * the login dialog.
	 */
	@Override
	public void onCancelClick(){
		Intent deviceListIntent = new Intent(this, DeviceListActivity.class);
		startActivity(deviceListIntent);
	}
	
	/**
	 * Retry does not repeat the request here. It opens the program list activity instead.
	 */
	@Override
	public void onRetryClick(){
		Intent programListIntent = new Intent(this, ProgramListActivity.class); 
		startActivity(programListIntent);
	}

}
