/*
 * Shows one irrigation program from the selected device and lets the user edit it, save it back or
 * start it at once. onCreate builds the HTTP client from the device that DeviceManager marks as
 * selected, then asks for the device status and for all program data. When the program data
 * arrives, processProgramData fills the on/off control, the weekday boxes, the even/odd and
 * every-N-days controls, the start times Bundle and the ten zone sliders. Slider values are
 * minutes. saveProgram turns the same views, plus the start times returned by
 * ProgramStartTimesActivity, into a form-encoded POST. Any reply of "Unauthorized" stops the zone
 * name updater and opens the login dialog, and a successful login reloads the data.
 */
package com.weltavel.aicmobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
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

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the main activity class that is used when setting up a program.
 *
 */
public class ProgramActivity extends SherlockActivity implements LoginDialogHandler.LoginDialogListener, ConnectionErrorDialogHandler.ConnectionErrorDialogHandlerListener {

	private static final String TAG = "ProgramActivity";
	private CaddyHttpClient icClient;
	private ArrayList<TextView> zoneNameLabels;
	private ArrayList<TextView> maxZoneLabels;
	private ArrayList<TextView> zoneTimeLabels;
	private ArrayList<SeekBar> sliders;
	private Device activeDevice;
	private JsonHttpResponseHandler statusJSONHandler;
	private JsonHttpResponseHandler programDataJSONHandler;
	private SeekBar.OnSeekBarChangeListener sliderListener;
	private ZoneNameUpdater zoneNameUpdater;
	private LoginDialogHandler loginHandler;
	private ConnectionErrorDialogHandler conErrorHandler;
	/**
	 * Zero-based program slot taken from the "position" extra, or -1 when the extra is absent; the
	 * title and the pgmNum parameter use it plus one.
	 */
	private int programIndex;
	/**
	 * Request code that onActivityResult matches to pick up the start times edited in
	 * ProgramStartTimesActivity.
	 */
	private static final int GET_TIMES = 0;
	/**
	 * Holds one child Bundle per start time, keyed "start0", "start1" and so on, each with "hr",
	 * "min" and "isOn"; it stays null until the program data is parsed, and saveProgram does
	 * nothing while it is null.
	 */
	private Bundle startTimesBundle;
	/**
	 * Kept so that anonymous listeners and handlers can pass this activity as an Intent context or
	 * dialog owner, where a bare this would mean the inner object.
	 */
	private ProgramActivity myActivity;
	private String hrRes;
	private String minRes;
	private String progRes;
	private RadioGroup evenOddControl;
	private RadioGroup everyXDaysControl;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.program);
        setContentView(R.layout.activity_program);
        conErrorHandler = new ConnectionErrorDialogHandler(this);
        loginHandler = LoginDialogHandler.getInstance();
        myActivity = this;
        // Reset here so that saveProgram and the start times screen see no times until
        // processProgramData has built them.
        startTimesBundle = null;
        hrRes = getResources().getString(R.string.hr);
        minRes = getResources().getString(R.string.min);
        progRes = getResources().getString(R.string.program);
        
        evenOddControl = (RadioGroup) findViewById(R.id.programEvenOddOnOffControl);
        everyXDaysControl = (RadioGroup) findViewById(R.id.programEveryXDaysOnOffControl);
        
        // The form stays hidden behind the progress bar until processProgramData reaches its end.
        showLoading(true);
        
        // Setup the on\off radio controls.

        evenOddControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            // Even/odd and every-N-days scheduling exclude each other: turning this one on checks
            // the other group's off button. That nested change does not loop back, because the
            // other listener only acts when its own on button is checked.
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
               // checkedId is the RadioButton selected
            	RadioButton onButton = (RadioButton) findViewById(R.id.programEvenOddRadioOn);
            	RadioGroup evenOddGroup = (RadioGroup) findViewById(R.id.programEvenOddGroup);
            	evenOddGroup.setVisibility(onButton.isChecked() ? View.VISIBLE : View.INVISIBLE);
            	if (onButton.isChecked()) {
            		RadioGroup controlGroup = (RadioGroup) findViewById(R.id.programEveryXDaysOnOffControl);
            		controlGroup.check(R.id.programEveryXOffRadio);
            	}
            }
        });
        
        everyXDaysControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            // Mirror of the even/odd listener: it shows the day-count spinner only while
            // every-N-days is on, and then forces even/odd off.
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
               // checkedId is the RadioButton selected
            	Spinner everyXDaysSpinner = (Spinner) findViewById(R.id.programEveryXSpinner);
            	RadioButton everyXDaysOnRadio = (RadioButton) findViewById(R.id.programEveryXOnRadio);
            	everyXDaysSpinner.setVisibility(everyXDaysOnRadio.isChecked() ? View.VISIBLE : View.INVISIBLE);
            	if (everyXDaysOnRadio.isChecked()) {
            		RadioGroup controlGroup = (RadioGroup) findViewById(R.id.programEvenOddOnOffControl);
            		controlGroup.check(R.id.programEvenOddRadioOff);
            	}
            }
        });        
        
        // Add the listener to the start times button.
        
        ImageView startTimesDisclosure = (ImageView) findViewById(R.id.programStartTimesDisclosure);
        startTimesDisclosure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The current start times go to the editor under "starts", and the program number
				// is sent as a String; the edited Bundle comes back through onActivityResult under
				// GET_TIMES.
				Intent intent = new Intent(myActivity, ProgramStartTimesActivity.class);
				intent.putExtra("starts", myActivity.getStartTimesBundle());
				intent.putExtra("program", Integer.toString(programIndex));
				startActivityForResult(intent, GET_TIMES);
			}
		});
        
        
        sliderListener = new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			// Any slider move, from the user or from setProgress during loading, refreshes that
			// zone's label and the total. The switch maps the ten slider ids to list indexes 0 to
			// 9 in init order.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
               switch (seekBar.getId()) {
               case R.id.programZoneSeek1:
                  updateZoneTime(0);
                  break;
               case R.id.programZoneSeek2:
                  updateZoneTime(1);
                  break;
               case R.id.programZoneSeek3:
                  updateZoneTime(2);
                  break;
               case R.id.programZoneSeek4:
                  updateZoneTime(3);
                  break;
               case R.id.programZoneSeek5:
                  updateZoneTime(4);
                  break;
               case R.id.programZoneSeek6:
                  updateZoneTime(5);
                  break;
               case R.id.programZoneSeek7:
                  updateZoneTime(6);
                  break;
               case R.id.programZoneSeek8:
                  updateZoneTime(7);
                  break;
               case R.id.programZoneSeek9:
                  updateZoneTime(8);
                  break;
               case R.id.programZoneSeek10:
                  updateZoneTime(9);
                  break;
               }
               recalculateTotalTime();
			}
		};
        
        // A missing "position" extra gives -1, which processProgramData rejects, so nothing is
        // filled in.
        programIndex = getIntent().getIntExtra("position",-1);
        this.setTitle(progRes + " " + (programIndex + 1));
        
        init();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
        // Populate spinner from array of numbers
        Spinner spinner = (Spinner) findViewById(R.id.programEveryXSpinner);
        // Spinner position p stands for every p + 2 days; processProgramData subtracts 2 and
        // saveProgram adds 2 back.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.everyXDaysOptions, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        
		// Handles the response of the async JSON request for the program data.
		programDataJSONHandler = new JsonHttpResponseHandler(){
			
			// Failures come in three kinds: "Unauthorized" leads to the login prompt, a parse
			// error is retried after patching, and anything else opens the connection error
			// dialog.
			@Override
			public void onFailure(Throwable error, String content) {
				if (error != null && error.getMessage() != null && error.getMessage().equalsIgnoreCase("Unauthorized")) {
					zoneNameUpdater.stopUpdating();
					loginHandler.showDialog(myActivity);
				} else {
					String message = error.getMessage();
					// A reply with a comma between a true value and a closing brace fails to
					// parse. Removing that comma and parsing the raw content again still lets the
					// program data be shown; if it still fails, the connection error dialog is
					// used.
					if (message != null && message.startsWith("Expected literal value at")) {
						// Here is our workaround:
						// 1. Replace true,} with true}
						// 2. Parse resulting JSON.
						String jsonString = content.replace("true,}", "true}");
						try {
							JSONArray jsonArray = new JSONArray(jsonString);
							processProgramData(jsonArray);
						} catch (JSONException e) {
							e.printStackTrace();
							showConnectionError();
						}

					} else {
						showConnectionError();
					}
				}
			}
			
			@Override
			public void onSuccess(JSONArray programs) {
				processProgramData(programs);
			}
		};
		
		// Handles the response of the async JSON request for the device status.
		statusJSONHandler = new JsonHttpResponseHandler(){
			
			@Override
			public void onFailure(Throwable error, String content) {
				if (error != null && error.getMessage() != null && error.getMessage().equalsIgnoreCase("Unauthorized")) {
					zoneNameUpdater.stopUpdating();
					loginHandler.showDialog(myActivity);
				} else {
					showConnectionError();
				}
			}
			
			// Only maxZones is read here: a device that reports 9 zones has the tenth zone row
			// hidden, and any other count keeps it visible. A missing key is only logged.
			@Override
			public void onSuccess(JSONObject status) {
				try {
					int maxZones = status.getInt("maxZones");
					ViewGroup layout10 = (ViewGroup) findViewById(R.id.programZoneLayout10);
					layout10.setVisibility(maxZones == 9 ? View.INVISIBLE : View.VISIBLE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		// Get the device from the data store.
		activeDevice = DeviceManager.getInstance().getDevice(
				DeviceManager.getInstance().getSelected());

		if (activeDevice != null) {
			icClient = new CaddyHttpClient("http://" + activeDevice.getHostname() + ":"
					+ (new Integer(activeDevice.getPort())).toString() + "/");
		} else {
			icClient = null;
		}
		
		if (activeDevice != null) {
			icClient.setUsernameAndPassword(activeDevice.getUsername(), activeDevice.getPassword());
		}
		
		loadRequiredData();
	}
    
    /**
     * Reads the entry at programIndex from the array of all programs and copies its fields into
     * the views. The first missing key or wrong type ends in the connection error dialog, and the
     * loading view then stays up.
     */
    private void processProgramData(JSONArray programs) {
        try {
        	// Make sure the index is within range...
        	if (programIndex < 0 || programIndex > 3) {
        		return;
        	}
        	

					JSONObject programJson = programs.getJSONObject(programIndex);
					programJson.getInt("id");
					boolean pAllowRun = programJson.getBoolean("allowRun");
					RadioButton pOnControl = (RadioButton) findViewById(R.id.programOnControl); 
					pOnControl.setChecked(pAllowRun);
					
					// Update the days
					JSONObject daysToRun = programJson.getJSONObject("daysToRun");
					CheckBox pMonCheck = (CheckBox) findViewById(R.id.programMonCheck);
					pMonCheck.setChecked(daysToRun.getBoolean("mon"));
					CheckBox pTueCheck = (CheckBox) findViewById(R.id.programTueCheck);
					pTueCheck.setChecked(daysToRun.getBoolean("tue"));
					CheckBox pWedCheck = (CheckBox) findViewById(R.id.programWedCheck);
					pWedCheck.setChecked(daysToRun.getBoolean("wed"));
					CheckBox pThuCheck = (CheckBox) findViewById(R.id.programThuCheck);
					pThuCheck.setChecked(daysToRun.getBoolean("thu"));
					CheckBox pFriCheck = (CheckBox) findViewById(R.id.programFriCheck);
					pFriCheck.setChecked(daysToRun.getBoolean("fri"));
					CheckBox pSatCheck = (CheckBox) findViewById(R.id.programSatCheck);
					pSatCheck.setChecked(daysToRun.getBoolean("sat"));
					CheckBox pSunCheck = (CheckBox) findViewById(R.id.programSunCheck);
					pSunCheck.setChecked(daysToRun.getBoolean("sun"));

				
					JSONObject pEvenOdd = programJson.getJSONObject("evenOdd");
					boolean pIsEven = pEvenOdd.getBoolean("isEven");
					boolean pIsEvenOddUse = pEvenOdd.getBoolean("isUse");
					
					RadioGroup pEvenOddGroup = (RadioGroup) findViewById(R.id.programEvenOddGroup);
					RadioButton pEvenOddEvenControl = (RadioButton) findViewById(R.id.programEvenOddEvenRadio);
					RadioButton pEvenOddOnControl = (RadioButton) findViewById(R.id.programEvenOddRadioOn);
					
					pEvenOddGroup.setVisibility(pIsEvenOddUse ? View.VISIBLE : View.INVISIBLE);
					pEvenOddEvenControl.setChecked(pIsEven);
					// Setting the on button here fires the even/odd listener, so an active
					// even/odd mode also switches every-N-days off.
					pEvenOddOnControl.setChecked(pIsEvenOddUse);

					int pEveryNDays = programJson.getInt("everyNDays");
					
					Spinner pEveryNDaysNumber = (Spinner) findViewById(R.id.programEveryXSpinner);
					RadioButton pEveryNDaysOnControl = (RadioButton) findViewById(R.id.programEveryXOnRadio);
					// The server's everyNDays becomes a spinner position by subtracting 2, so a
					// value of 3 selects position 1. A value of 0 or less means off, with the
					// spinner hidden and position 0 selected.
					pEveryNDaysNumber.setVisibility(pEveryNDays > 0 ? View.VISIBLE : View.INVISIBLE);
					pEveryNDaysNumber.setSelection(pEveryNDays > 0 && pEveryNDays <= 30 ? pEveryNDays - 2 : 0);
					pEveryNDaysOnControl.setChecked(pEveryNDays > 0 && pEveryNDays <= 30 ? true : false);
					
					// Start times
					startTimesBundle = new Bundle();
					// Rebuilt from scratch on each load, so earlier edits made in the start times
					// screen are discarded when the data is reloaded.
					JSONArray pStartTimes = programJson.getJSONArray("startTimes");
					for (int i = 0; i < pStartTimes.length(); i++) {
						Bundle startBundle = new Bundle();
						JSONObject pStart = pStartTimes.getJSONObject(i);
						int pStHr = pStart.getInt("hr");
						int pStMin = pStart.getInt("min");
						boolean pStIsOn = pStart.getBoolean("isOn");
						startBundle.putInt("hr", pStHr);
						startBundle.putInt("min", pStMin);
						startBundle.putBoolean("isOn", pStIsOn);
						startTimesBundle.putBundle("start" + i, startBundle);
					}
				
					// Update the zone durations
					JSONArray pZoneDurations = programJson.getJSONArray("zoneDuration");
					// The label text is built from hr and min here, so 1 hr 0 min reads "1 hr 0
					// min". Once the slider moves, updateZoneTime takes over and formats 60 as "60
					// min".
					for (int zone = 0; zone < pZoneDurations.length(); zone++) {
						JSONObject pZoneDur = pZoneDurations.getJSONObject(zone);
						int pZHr = pZoneDur.getInt("hr");
						int pZMin = pZoneDur.getInt("min");
						
						TextView pZTimeLabel = null;
						
						if (zoneTimeLabels.size() > zone) {
							pZTimeLabel = zoneTimeLabels.get(zone);
						}
								
						if (pZTimeLabel != null) {
							pZTimeLabel.setText(pZHr == 0 ? pZMin + " " + minRes : pZHr + " " + hrRes + " " + pZMin + " " + minRes);
						}

						// Durations longer than the current slider maximum widen every slider
						// first, so that setProgress is not clamped. For example, 1 hr 30 min
						// gives 90, above the initial 60, so all maximums become 90.
						if ((pZHr * 60 + pZMin) > sliders.get(0).getMax()) {
							updateMaxDuration(pZHr * 60 + pZMin);
						}
						
						// Set the slider value
						if (sliders != null && sliders.size() > zone) {
							SeekBar aSlider = sliders.get(zone);
							aSlider.setProgress(pZHr * 60 + pZMin);
						}
					}
					
					recalculateTotalTime();
					showLoading(false);


				
			
        } catch (JSONException e) {
            e.printStackTrace();
            showConnectionError();
        }
    }    
	
	/**
	 * Asks for the status and then for the programs, but only while no login dialog is open, so a
	 * pending login is not answered with fresh Unauthorized failures.
	 */
	private void loadRequiredData() {
		
		try {
			if (!loginHandler.isActive()) {
				getStatus();
				getPrograms();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.activity_program, menu);
        return true;
    }
    
    /**
     * Builds the client again from the currently selected device on every resume, so a change of
     * device or credentials made elsewhere takes effect here. The subtitle shows the nickname, or
     * the hostname when there is none.
     */
    @Override
	public void onResume() {
		super.onResume();
		activeDevice = DeviceManager.getInstance().getDevice(
				DeviceManager.getInstance().getSelected());
		if (activeDevice != null) {
			icClient = new CaddyHttpClient("http://" + activeDevice.getHostname() + ":"
					+ (new Integer(activeDevice.getPort())).toString() + "/");
			icClient.setUsernameAndPassword(activeDevice.getUsername(), activeDevice.getPassword());
			icClient.setDebugMode(true);
			getSupportActionBar().setSubtitle(
					activeDevice.getNickName() == null ? activeDevice.getHostname() : activeDevice
							.getNickName());
		} else {
			icClient = null;
			getSupportActionBar().setSubtitle("");
		}
		
		
		// zoneNameUpdater is created in init during onCreate, so it exists by the time the first
		// onResume runs; onPause stops it again.
		zoneNameUpdater.startUpdating(20);
	}
	
	/**
	 * This method is used to load the program data via an asynchronous
	 * request. A JSONArray is the returned object.
	 * 
	 * @throws JSONException
	 */
	private void getPrograms() throws JSONException {
		if (icClient != null) {
			icClient.getProgramData(programDataJSONHandler);
		}
	}
	
	/**
	 * Sends the status request; the reply goes to statusJSONHandler, which shows or hides the
	 * tenth zone row.
	 */
	private void getStatus() throws JSONException {
		if (icClient != null) {
			icClient.getStatus(statusJSONHandler);
		}		
	}

	/**
	 * Dismisses both dialogs and stops the zone name updater while the activity is not in front.
	 */
	@Override
	public void onPause() {
		super.onPause();
		loginHandler.destroy();
		conErrorHandler.destroy();
		zoneNameUpdater.stopUpdating();
	}
	
	/**
	 * Home closes this screen, Save posts the form and Run Now starts the program. Each case still
	 * falls through to the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Current activity should be finished, and previous activity with
			// similar functionality will be restored.
			finish();
			break;
		case R.id.programMenuSave:
			saveProgram();
			break;
		case R.id.programMenuRunNow:
			runNow();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * The login dialog is expected to have updated the stored device. Its credentials are copied
	 * into the existing client before the status and programs are asked for again.
	 */
	@Override
	public void onLoginDialogPositiveClick() {
		
		// If login was successful, then we can attempt to load the data
		// again.
		activeDevice = DeviceManager.getInstance().getDevice(DeviceManager.getInstance().getSelected());
		if (activeDevice != null && icClient != null) {
			icClient.setUsernameAndPassword(activeDevice.getUsername(), activeDevice.getPassword());
		}
		
		loadRequiredData();
		zoneNameUpdater.startUpdating(30);
		
	}

	/**
	 * Declining to log in leaves this screen for the device list.
	 */
	@Override
	public void onLoginDialogNegativeClick() {
		
		Intent intent = new Intent(this, DeviceListActivity.class);
		startActivity(intent);
	}

	
	/**
	 * This method is used to initialize local variables and lists, and to
	 * setup the sliders and the zone name updater.
	 */
	private void init() {
		
		// Setup the name labels...
		zoneNameLabels = new ArrayList<TextView>();
		zoneNameLabels.add((TextView) findViewById(R.id.programZoneName1));
		zoneNameLabels.add((TextView) findViewById(R.id.programZoneName2));
		zoneNameLabels.add((TextView) findViewById(R.id.programZoneName3));
		zoneNameLabels.add((TextView) findViewById(R.id.programZoneName4));
		zoneNameLabels.add((TextView) findViewById(R.id.programZoneName5));
		zoneNameLabels.add((TextView) findViewById(R.id.programZoneName6));
		zoneNameLabels.add((TextView) findViewById(R.id.programZoneName7));
		zoneNameLabels.add((TextView) findViewById(R.id.programZoneName8));
		zoneNameLabels.add((TextView) findViewById(R.id.programZoneName9));
		zoneNameLabels.add((TextView) findViewById(R.id.programZoneName10));
		
		maxZoneLabels = new ArrayList<TextView>();
		maxZoneLabels.add((TextView) findViewById(R.id.programZoneMax1));
		maxZoneLabels.add((TextView) findViewById(R.id.programZoneMax2));
		maxZoneLabels.add((TextView) findViewById(R.id.programZoneMax3));
		maxZoneLabels.add((TextView) findViewById(R.id.programZoneMax4));
		maxZoneLabels.add((TextView) findViewById(R.id.programZoneMax5));
		maxZoneLabels.add((TextView) findViewById(R.id.programZoneMax6));
		maxZoneLabels.add((TextView) findViewById(R.id.programZoneMax7));
		maxZoneLabels.add((TextView) findViewById(R.id.programZoneMax8));
		maxZoneLabels.add((TextView) findViewById(R.id.programZoneMax9));
		maxZoneLabels.add((TextView) findViewById(R.id.programZoneMax10));
		
        zoneTimeLabels = new ArrayList<TextView>();
        zoneTimeLabels.add((TextView) findViewById(R.id.programZoneTime1));
        zoneTimeLabels.add((TextView) findViewById(R.id.programZoneTime2));
        zoneTimeLabels.add((TextView) findViewById(R.id.programZoneTime3));
        zoneTimeLabels.add((TextView) findViewById(R.id.programZoneTime4));
        zoneTimeLabels.add((TextView) findViewById(R.id.programZoneTime5));
        zoneTimeLabels.add((TextView) findViewById(R.id.programZoneTime6));
        zoneTimeLabels.add((TextView) findViewById(R.id.programZoneTime7));
        zoneTimeLabels.add((TextView) findViewById(R.id.programZoneTime8));
        zoneTimeLabels.add((TextView) findViewById(R.id.programZoneTime9));
        zoneTimeLabels.add((TextView) findViewById(R.id.programZoneTime10));
        
        // Setup the sliders
        sliders = new ArrayList<SeekBar>();
        sliders.add((SeekBar) findViewById(R.id.programZoneSeek1));
        sliders.add((SeekBar) findViewById(R.id.programZoneSeek2));
        sliders.add((SeekBar) findViewById(R.id.programZoneSeek3));
        sliders.add((SeekBar) findViewById(R.id.programZoneSeek4));
        sliders.add((SeekBar) findViewById(R.id.programZoneSeek5));
        sliders.add((SeekBar) findViewById(R.id.programZoneSeek6));
        sliders.add((SeekBar) findViewById(R.id.programZoneSeek7));
        sliders.add((SeekBar) findViewById(R.id.programZoneSeek8));
        sliders.add((SeekBar) findViewById(R.id.programZoneSeek9));
        sliders.add((SeekBar) findViewById(R.id.programZoneSeek10));
        
        //Update the Max Times
        updateMaxDuration(60);
        // Must run after sliderListener is assigned, which onCreate does before calling init, or
        // the sliders would get a null listener.
        setupSliders();

		zoneNameUpdater = new ZoneNameUpdater(zoneNameLabels);
	}
	
	private void setupSliders() {
		for (SeekBar bar : sliders) {
			bar.setOnSeekBarChangeListener(sliderListener);
		}
	}
	
	/**
	 * Sets one shared maximum, in minutes, on all ten sliders and their labels. Values are capped
	 * at 780 minutes, which is 13 hours, so a longer stored duration is clamped by setProgress.
	 */
	private void updateMaxDuration(int max) {
    	if (max > 780) {
    		max = 780;
    	}
		for (int i = 0; i < 10; i++) {
			SeekBar bar = sliders.get(i);
			bar.setMax(max);
		}
		updateMaxLabels(max);
	}
	
	/**
	 * Values above 60 are split into hours and minutes, so 90 reads "1 hr 30 min", while exactly
	 * 60 reads "60 min".
	 */
	private void updateMaxLabels(int maxMin) {
		for (int i = 0; i < 10; i++) {
			TextView maxLabel = maxZoneLabels.get(i);
			maxLabel.setText(maxMin > 60 ? 
					maxMin / 60 + " " + hrRes + " " + (maxMin % 60) + " " + minRes : 
						maxMin + " " + minRes);
		}
	}
	
	/**
	 * Sums all ten slider values in minutes and uses the same format as the zone labels, so 45 +
	 * 30 gives 75, shown as "1 hr 15 min".
	 */
	private void recalculateTotalTime() {
		int totalTime = 0;
		
		for (SeekBar bar : sliders) {
			totalTime += bar.getProgress();
		}
		
        TextView totalTimeLabel = (TextView) findViewById(R.id.programTotalTimeNumber);
        totalTimeLabel.setText(totalTime > 60 ? 
        		totalTime / 60 + " " + hrRes + " " + (totalTime % 60) + " " + minRes :
        			totalTime + " " + minRes);
	}
	
	/**
	 * Writes the slider value for one zone, given as a list index, into the matching time label,
	 * so 135 shows as "2 hr 15 min".
	 */
	private void updateZoneTime(int zone) {
		int totalTime = sliders.get(zone).getProgress();
		TextView zoneTime = zoneTimeLabels.get(zone);
		
		zoneTime.setText(totalTime > 60 ? 
				totalTime / 60 + " " + hrRes + " " + (totalTime % 60) + " " + minRes :
					totalTime + " " + minRes);
	}	
	
	
	   /**
	    * Only a RESULT_OK reply to GET_TIMES replaces the start times, with the "starts" Bundle
	    * from the returned extras; a cancelled editor keeps the current times.
	    */
	   @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        if(resultCode == RESULT_OK){
	            switch(requestCode){
	                case(GET_TIMES): {
	                 
	                    if(null != data){
	                    	setStartTimesBundle(data.getExtras().getBundle("starts"));
	                    }
	                }
	            }
	        }
	    }
	   
	   private Bundle getStartTimesBundle() {
		   return startTimesBundle;
	   }
	   
	   private void setStartTimesBundle(Bundle b) {
		   startTimesBundle = b;
	   }
	   
	   /**
	    * Builds an x-www-form-urlencoded body by hand from the current state of the views and
	    * posts it. The values are digits or fixed words, so nothing is escaped. The loading view
	    * is cleared only on success.
	    */
	   private void saveProgram() {
		   
		   // Nothing to save before the program is loaded, or without a device.
		   if (startTimesBundle == null || icClient == null) {
			   return;
		   }
		   
		   // Build the param string...
		   StringBuffer paramsBuffer = new StringBuffer();
		   
		   showLoading(true);
		   
		   // doProgram=1 comes first; every later field is appended with a leading ampersand.
		   paramsBuffer.append("doProgram=1");
		   
		   
		   // Set run
           RadioButton onControl = (RadioButton) findViewById(R.id.programOnControl);
           paramsBuffer.append("&allowRun=" + ((onControl.isChecked() ? "yes" : "no")));
           
           // set days
           paramsBuffer.append("&day_Mon=" + (((CheckBox) findViewById(R.id.programMonCheck)).isChecked() ? "1" : "0"));
           paramsBuffer.append("&day_Tue=" + (((CheckBox) findViewById(R.id.programTueCheck)).isChecked() ? "1" : "0"));
           paramsBuffer.append("&day_Wed=" + (((CheckBox) findViewById(R.id.programWedCheck)).isChecked() ? "1" : "0"));
           paramsBuffer.append("&day_Thu=" + (((CheckBox) findViewById(R.id.programThuCheck)).isChecked() ? "1" : "0"));
           paramsBuffer.append("&day_Fri=" + (((CheckBox) findViewById(R.id.programFriCheck)).isChecked() ? "1" : "0"));
           paramsBuffer.append("&day_Sat=" + (((CheckBox) findViewById(R.id.programSatCheck)).isChecked() ? "1" : "0"));
           paramsBuffer.append("&day_Sun=" + (((CheckBox) findViewById(R.id.programSunCheck)).isChecked() ? "1" : "0"));
           
           // Even Odd
           RadioButton evenOddOnButton = (RadioButton) findViewById(R.id.programEvenOddRadioOn);     
           RadioButton evenOddEvenButton = (RadioButton) findViewById(R.id.programEvenOddEvenRadio);
           // The evenodd field is sent only while even/odd is on: 1 for even, 0 for odd. When it
           // is off, the field is left out altogether.
           if (evenOddOnButton.isChecked()) {
        	   paramsBuffer.append("&evenodd=" + (evenOddEvenButton.isChecked() ? "1" : "0"));
           }
           
           // Every X Days
           int everyNDays = ((Spinner) findViewById(R.id.programEveryXSpinner)).getSelectedItemPosition() + 2;
           
           // Spinner position p gives p + 2 days, and selecting off overrides this with 0, so
           // position 1 with every-N-days on sends everyNDays=3.
           if (((RadioButton) findViewById(R.id.programEveryXOffRadio)).isChecked()) {
        	   everyNDays = 0;
           }
           
           paramsBuffer.append("&everyNDays=" + new Integer(everyNDays).toString());
           
           // Start times
           for (int i = 0; i < 5; i++) {
        	   // Only keys start0 to start4 are read, and any that are missing are skipped. The
        	   // hour is sent as it is stored, with merid set to pm from 12 upward.
        	   Bundle startBundle = startTimesBundle.getBundle("start" + i);
        	   if (startBundle == null) continue;
        	   int hr = startBundle.getInt("hr");
        	   int min = startBundle.getInt("min");
        	   boolean isOn = startBundle.getBoolean("isOn");
        	   paramsBuffer.append("&stHr" + i + "=" + Integer.toString(hr));
        	   paramsBuffer.append("&stMin" + i + "=" + Integer.toString(min));
        	   // stStat is sent only for slots after the first and only when that slot is on; the
        	   // first slot never carries it.
        	   if (isOn && i > 0) paramsBuffer.append("&stStat" + i + "=1");
        	   paramsBuffer.append("&merid" + i + "=" + (hr >= 12 ? "pm" : "am"));
           }
           
           // Zone durations
           int counter = 1;
           // Zones are numbered from 1 in the parameter names, and each slider's minutes are split
           // into hours and minutes, so 135 on the third slider sends z3durHr=2 and z3durMin=15.
           for (SeekBar bar : sliders) {
        	   paramsBuffer.append("&z" + counter + "durHr=" + Integer.toString(bar.getProgress() / 60));
        	   paramsBuffer.append("&z" + counter + "durMin=" + Integer.toString(bar.getProgress() % 60));
        	   counter++;
           }
           
           paramsBuffer.append("&pgmNum=" + Integer.toString(programIndex + 1));
           
            try {
			    String url;
			    
			    // Devices that report the one version string checked here take the form at
			    // index.htm, and all others take program.htm.
			    if (activeDevice != null && activeDevice.getVersion() != null && 
			    		activeDevice.getVersion().equals("1.2.171")) {
			    	url = "index.htm";     	
			    } else {
			    	url = "program.htm";  
			    }
	           
				// The body is sent as a raw StringEntity with an explicit content type, rather
				// than through RequestParams. The StringEntity constructor is what can throw
				// UnsupportedEncodingException.
				icClient.getRawClient().post(ProgramActivity.this, icClient.getBaseUrl() + url, new StringEntity(paramsBuffer.toString()), "application/x-www-form-urlencoded", new AsyncHttpResponseHandler(){
					   @Override
					   public void onSuccess(String response) {
						   showLoading(false);
					   }
					   
						@Override
						public void onFailure(Throwable error, String content) {
							
							// A login dialog that is already open is not shown again, and any
							// other failure opens the connection error dialog.
							if (error != null && error.getMessage() != null && 
									error.getMessage().equalsIgnoreCase("Unauthorized")) {
								
								if (!loginHandler.isActive()) {
									zoneNameUpdater.stopUpdating();
									loginHandler.showDialog(myActivity);
								}
								
							} else {
								showConnectionError();
							}	
						}
						
				});
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}


	   }

	   /**
	    * Asks the device to start this program now and, on success, replaces this screen with
	    * StatusActivity. It does nothing when there is no client.
	    */
	   private void runNow() {
		   if (icClient == null) {
			   return;
		   }
		   
		   RequestParams params = new RequestParams();
		   showLoading(true);
		   
		   // pgmNum is one-based, so slot 0 is sent as 1, the same numbering saveProgram uses.
		   params.put("pgmNum", Integer.toString(programIndex + 1));
		   params.put("doProgram","1");
		   params.put("runNow", "true");

		   String url;
		    
		    if (activeDevice != null && activeDevice.getVersion() != null && 
		    		activeDevice.getVersion().equals("1.2.171")) {
		    	url = "index.htm";     	
		    } else {
		    	url = "runProgram.htm";  
		    }
           
		   
		   icClient.post(url, params, new AsyncHttpResponseHandler() {
			   
			   @Override
			   public void onSuccess(String response) {
				   Intent intent = new Intent(ProgramActivity.this, StatusActivity.class);
				   startActivity(intent);
				   
				   ProgramActivity.this.finish();
			   }
			   
				@Override
				public void onFailure(Throwable error, String content) {
					
					if (error != null && error.getMessage() != null && 
							error.getMessage().equalsIgnoreCase("Unauthorized")) {
						
						if (!loginHandler.isActive()) {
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
	 * Exactly one of the form and the progress bar is visible at a time. INVISIBLE keeps the
	 * form's layout space while loading.
	 */
	private void showLoading(boolean isLoading) {
		
		ScrollView mainScrollView = (ScrollView) findViewById(R.id.programMainScrollView);
		ProgressBar mainProgressBar = (ProgressBar) findViewById(R.id.programLoadingProgress);
	
		if (isLoading) {
			mainScrollView.setVisibility(View.INVISIBLE);
			mainProgressBar.setVisibility(View.VISIBLE);
		} else {
			mainScrollView.setVisibility(View.VISIBLE);
			mainProgressBar.setVisibility(View.INVISIBLE);			
		}
	}	   
	   
	/**
	 * The connection error dialog answers through onCancelClick and onRetryClick below.
	 */
	private void showConnectionError() {
		conErrorHandler.show();
	}	
	   
	/**
	 * Cancelling the connection error leads back to the device list.
	 */
	@Override
	public void onCancelClick() {
		Intent intent = new Intent(this,DeviceListActivity.class);
		startActivity(intent);
	}

	/**
	 * Retry does not reissue the requests; it opens the program list instead.
	 */
	@Override
	public void onRetryClick() {
		Intent intent = new Intent(this,ProgramListActivity.class);
		startActivity(intent);
	}	   
	   
    
}
