/*
 * Shows and edits one watering program of the selected controller over HTTP. On create it builds a
 * client for the selected device and requests the settings first; their success handler stores the
 * zone count, master flag, maximum run time and zone names, then requests the program list,
 * because the row build depends on those values. The chosen program is turned into adapter rows (a
 * top section row, a total time row, block header rows and zone rows), and its start times go into
 * a separate Bundle that another screen can replace. Save sends the rows and start times back as a
 * form post, and Run Now posts a run request. Any "Unauthorized" failure stops the zone name
 * loader and shows the shared login dialog, which calls back here to reload.
 */
package com.weltavel.aicmobile.activity.w1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltavel.aicmobile.ConnectionErrorDialogHandler;
import com.weltavel.aicmobile.ICEthW1CaddyHttpClient;
import com.weltavel.aicmobile.ICEthW1ZoneNameLoader;
import com.weltavel.aicmobile.LoginDialogHandler;
import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.activity.DeviceListActivity;
import com.weltavel.aicmobile.adapter.ICEthW1ProgramListAdapter;
import com.weltavel.aicmobile.model.Device;
import com.weltavel.aicmobile.model.DeviceManager;
import com.weltavel.aicmobile.row.ProgramRow;
import com.weltavel.aicmobile.row.ProgramTopSectionRow;
import com.weltavel.aicmobile.row.ProgramTotalTimeRow;
import com.weltavel.aicmobile.row.ProgramZoneBlockHeaderRow;
import com.weltavel.aicmobile.row.ProgramZoneRow;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICEthW1ProgramActivity extends SherlockActivity implements
		LoginDialogHandler.LoginDialogListener,
		ConnectionErrorDialogHandler.ConnectionErrorDialogHandlerListener {

	private static final String TAG = "ProgramActivity";
	/**
	 * Looked up again in onCreate, onResume and after login, so it always reflects the device
	 * currently selected in DeviceManager.
	 */
	private Device activeDevice;
   private LoginDialogHandler loginHandler;
	
	private ICEthW1CaddyHttpClient icClient;
	private ICEthW1ZoneNameLoader zoneNameLoader;
	private ConnectionErrorDialogHandler conErrorHandler;
	/**
	 * Kept so the anonymous response handlers can pass this activity to the login dialog.
	 */
	private ICEthW1ProgramActivity myActivity;
	private ICEthW1ProgramListAdapter zoneListAdapter;
   private String hrRes, minRes, progRes;
	private boolean useMaster = false;
	/**
	 * Defaults used until the settings reply arrives; the settings handler replaces maxZones,
	 * useMaster and maxZRunTime before any program rows are built.
	 */
	private int maxZones = 11;
	private JSONArray jsonBlocks = null;
	/**
	 * Filled by the settings handler in reply order; zone row i takes the name at index i, or an
	 * empty string when the list is shorter.
	 */
	private ArrayList<String> zNames = new ArrayList<String>();
	private int maxZRunTime = 60;
	
	/**
	 * Holds one child Bundle per start time under keys "start0", "start1" and so on, each with
	 * "hr", "min" and "isOn"; null until program data is processed.
	 */
	private Bundle startTimesBundle;
   private JsonHttpResponseHandler programDataJSONHandler;
   private JsonHttpResponseHandler settingsJSONHandler;
	private int programIndex;
	/**
	 * Request code that onActivityResult checks before it takes the returned start times.
	 */
	public static final int GET_TIMES = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.program);
		setContentView(R.layout.icethw1_activity_program);
		conErrorHandler = new ConnectionErrorDialogHandler(this);
		loginHandler = LoginDialogHandler.getInstance();
		myActivity = this;
		startTimesBundle = null;
		
         // Resource strings are read once here; progRes builds the title below.
         hrRes = getResources().getString(R.string.hr);
         minRes = getResources().getString(R.string.min);
         progRes = getResources().getString(R.string.program);
		showLoading(true);
		Intent i = getIntent();
		// Defaults to -1 when the extra is missing, which the 0 to 5 check in processProgramData
		// then rejects, so no rows are ever shown and the progress bar stays visible.
		programIndex = i.getIntExtra("position", -1);
		
		// The title is 1-based, so position 0 shows as the program label followed by 1.
		this.setTitle(progRes + " " +(programIndex+1));
		
		// Must run before any network reply or onResume, since both failure handlers and onResume
		// call methods on zoneNameLoader.
		init();

      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		/**
		 * JSONHandler for the program data request
		 */
		programDataJSONHandler = new JsonHttpResponseHandler() {
         @Override
         public void onFailure(Throwable error, String content) { 
         	// An "Unauthorized" message, compared without case, means the stored credentials were
         	// refused; any other message, or none, falls through to the connection error dialog.
         	if ((error != null) && (error.getMessage() != null)) {
         		if (error.getMessage().equalsIgnoreCase("Unauthorized")) {
         			// Hide zone name updates
               	zoneNameLoader.stopUpdating();
               	// Login error
               	loginHandler.showDialog(myActivity);
         		} else {
         			// Is this a parse error from malformed JSON?
         			String message = error.getMessage();
         			// A parse failure keeps the raw reply in content, so the text can be repaired
         			// and parsed again without a new request.
         			if (message != null && message.startsWith("Expected literal value at")) {
         				// The controller may send a trailing comma after a boolean value, which makes the JSON invalid
         				String jsonString = content.replace("true,}", "true}");
         				// Retry the parsing now with a valid JSON string
         				JSONArray programs;
							try {
								programs = new JSONArray(jsonString);
								processProgramData(programs);
							} catch (JSONException e) {
								e.printStackTrace();
								showConnectionError();
							}	
         			} else {
               		showConnectionError();
         			}
         		}
         	} else {
            	showConnectionError();               		
         	}
         }

         @Override
         public void onSuccess(JSONArray programs) {
         	processProgramData(programs);
         }
		};
		
		// Reply handler for the settings request; it must finish before the program request is
		// sent.
		settingsJSONHandler = new JsonHttpResponseHandler() {
         @Override
         public void onFailure(Throwable error, String content) { 
         	if ((error != null) && (error.getMessage() != null)) {
         		if (error.getMessage().equalsIgnoreCase("Unauthorized")) {
         			// Hide zone name updates
               	zoneNameLoader.stopUpdating();
               	// Login error
               	loginHandler.showDialog(myActivity);
         		} else {
         			showConnectionError();
         		}
         	} else {
            	showConnectionError();               		
         	}
         }
         
         @Override
         public void onSuccess(JSONObject settings) {
        		try {
						maxZones = settings.getInt("maxZones");
						// Older settings use "useMaster" instead of "isMaster"
						int tempMaster;
						try {
							// If "isMaster" is missing, "useMaster" is read; if both are missing
							// the outer catch only logs, and getPrograms is never reached, so the
							// screen stays in the loading state.
							tempMaster = settings.getInt("isMaster");
						} catch (JSONException je1) {
							tempMaster = settings.getInt("useMaster");
						}
						// Only sets the flag, never clears it, so a later settings reply with 0
						// leaves an earlier true in place.
						if (tempMaster == 1) {
							useMaster = true;
						}
						maxZRunTime = settings.getInt("maxZRunTime");
						try {
							JSONArray zoneNames = settings.getJSONArray("zoneNames");
							// Names are appended to zNames, so each settings reply adds entries
							// after any already present.
							for (int i=0; i<zoneNames.length(); i++) {
								String zoneName = zoneNames.getString(i);
								zNames.add(zoneName);					
							}							
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							// The result is kept in jsonBlocks when present; a missing key leaves
							// the field as it was.
							jsonBlocks = settings.getJSONArray("expBlocks");
						} catch (JSONException je2) {
							// Expansion blocks are optional
						}
						// Chained here so the program rows are built only after maxZones,
						// useMaster and zNames are set.
						getPrograms();
					} catch (JSONException e) {
						e.printStackTrace();
					}
         }
		};
		
		activeDevice = DeviceManager.getInstance().getDevice(DeviceManager.getInstance().getSelected());
		
		if (activeDevice != null) {
			icClient = new ICEthW1CaddyHttpClient("http://" + activeDevice.getHostname() + ":" + new Integer(activeDevice.getPort()).toString() + "/");
		} else {
			icClient = null;
		}
		
		if (activeDevice != null) {
			icClient.setUsernameAndPassword(activeDevice.getUsername(), activeDevice.getPassword());			
		}
		
		
		// Starts empty; processProgramData fills it once both replies have arrived.
		zoneListAdapter = new ICEthW1ProgramListAdapter(this, R.layout.icethw1_program_row,new ArrayList<ProgramRow>());
		zoneListAdapter.setRunNow(false);
		zoneListAdapter.setProgramIndex( programIndex);
		zoneListAdapter.setParentActivity(this);
		
		ListView programListV = (ListView)findViewById(R.id.icethw1ProgramList);
		programListV.setAdapter(zoneListAdapter);
		// The adapter gets this activity, the program index and the ListView, so its rows can
		// reach back to this screen.
		zoneListAdapter.setTheListView(programListV);
		
		// Starts the settings-then-programs chain; nothing is requested while the login dialog is
		// already showing.
		loadRequiredData();
	
	}

	
	/**
	 * Builds rows for the program at programIndex from the controller's array of programs and
	 * replaces the adapter contents; any missing key throws JSONException, which is logged and
	 * leaves the earlier rows and loading state in place.
	 */
	private void processProgramData(JSONArray programs) {
		try {
			// Only indices 0 to 5 are accepted; outside that range the reply is ignored and
			// loading stays visible.
			if (programIndex >=0 && programIndex <= 5) {
				
				// Build up the list
				// At the top, program:on, days of week, every x days, even odd
				// Then total runtime -  read Only
				// Then zones to run + runtime
				
				ArrayList<ProgramRow> rows = new ArrayList<ProgramRow>();
				JSONObject program = programs.getJSONObject(programIndex);
				
				ProgramTopSectionRow topRow = new ProgramTopSectionRow();
		
				int id = program.getInt("id");
				
				boolean pAllowRun = program.getBoolean("allowRun");
				topRow.setProgramOn(pAllowRun);
				
				JSONObject daysToRun = program.getJSONObject("daysToRun");
		
				boolean pMonRun = daysToRun.getBoolean("mon");
				topRow.setMonOn(pMonRun);
		
				boolean pTueRun = daysToRun.getBoolean("tue");
				topRow.setTueOn(pTueRun);
				
				boolean pWedRun = daysToRun.getBoolean("wed");
				topRow.setWedOn(pWedRun);
		
				boolean pThuRun = daysToRun.getBoolean("thu");
				topRow.setThuOn(pThuRun);
				
				boolean pFriRun = daysToRun.getBoolean("fri");
				topRow.setFriOn(pFriRun);
				
				boolean pSatRun = daysToRun.getBoolean("sat");
				topRow.setSatOn(pSatRun);
		
				boolean pSunRun = daysToRun.getBoolean("sun");
				topRow.setSunOn(pSunRun);
				
				JSONObject pEvenOdd = program.getJSONObject("evenOdd");
				
				boolean pIsEven = pEvenOdd.getBoolean("isEven");
				boolean pIsEvenOddUse = pEvenOdd.getBoolean("isUse");
				
				topRow.setEven(pIsEven);
				topRow.setUseEvenOdd(pIsEvenOddUse);				
				
				int pEveryNDays = program.getInt("everyNDays");
				topRow.setEveryXDaysNumber(pEveryNDays);
				
				// Start times are kept in a bundle, not as rows
				startTimesBundle = new Bundle();
				
				JSONArray startTimes = program.getJSONArray("startTimes");
				
				for (int i=0; i<startTimes.length(); i++) {
					Bundle b = new Bundle();
					JSONObject start = startTimes.getJSONObject(i);
		
					int pStHr = start.getInt("hr");
					int pStMin = start.getInt("min");
					boolean pStIsOn = start.getBoolean("isOn");
				
					b.putInt("hr", pStHr);
					b.putInt("min", pStMin);
					b.putBoolean("isOn", pStIsOn);		
					// Keys follow array order, so the first start time becomes "start0".
					startTimesBundle.putBundle("start"+ i, b);
					
				}
				
				rows.add(topRow);
				
				// Then total runtime -  read Only
				ProgramTotalTimeRow r = new ProgramTotalTimeRow();
				rows.add(r);
				
				// Then zones to run + runtime
				
				JSONArray pZoneDurations = program.getJSONArray("zoneDuration");
				
				
				// Index i in zoneDuration is zone i+1.
				for (int i=0; i<pZoneDurations.length(); i++) {
					JSONObject pZoneDur = pZoneDurations.getJSONObject(i);
					
					int pZHr = pZoneDur.getInt("hr");
					int pZMin = pZoneDur.getInt("min");
					int zoneNumber = i+1;
						
		
					// With maxZones 11, header rows are inserted before indices 0, 11, 19, 27 and
					// 35, giving labels 1 to 11 (1 to 10 with master), then 12 to 19, 20 to 27, 28
					// to 35 and 36 to 43. A master's zone, maxZones+1, moves the last three on by one.
					if (i == 0) {
						ProgramZoneBlockHeaderRow headerRow = new ProgramZoneBlockHeaderRow();
						headerRow.setHeaderMinRange(1);
						headerRow.setHeaderMaxRange(useMaster?10:11);
						rows.add(headerRow);
					} else if (i == maxZones) {
						ProgramZoneBlockHeaderRow headerRow = new ProgramZoneBlockHeaderRow();
						headerRow.setHeaderMinRange(12);
						headerRow.setHeaderMaxRange(19);
						rows.add(headerRow);
					} else if (i == maxZones+8+(useMaster?1:0)) {
						ProgramZoneBlockHeaderRow headerRow = new ProgramZoneBlockHeaderRow();
						headerRow.setHeaderMinRange(20);
						headerRow.setHeaderMaxRange(27);
						rows.add(headerRow);
					} else if (i == maxZones+16+(useMaster?1:0)) {
						ProgramZoneBlockHeaderRow headerRow = new ProgramZoneBlockHeaderRow();
						headerRow.setHeaderMinRange(28);
						headerRow.setHeaderMaxRange(35);
						rows.add(headerRow);
					} else if (i == maxZones+24+(useMaster?1:0)) {
						ProgramZoneBlockHeaderRow headerRow = new ProgramZoneBlockHeaderRow();
						headerRow.setHeaderMinRange(36);
						headerRow.setHeaderMaxRange(43);
						rows.add(headerRow);
					} 
					// With a master, the zone numbered maxZones+1 gets no row; with maxZones 11
					// that is zone 12 at index 11, while the header for that index is still added.
					if (!(zoneNumber == maxZones+1 && useMaster)) {
						ProgramZoneRow zoneRow = new ProgramZoneRow();
						String zoneName = "";
						if (zNames != null && zNames.size() > i) {
							zoneName = zNames.get(i);
						}
						zoneRow.setZoneNumber(zoneNumber);
						zoneRow.setZoneName(zoneName);
						// Stored as total minutes, for example 1 hr 15 min becomes 75; saveProgram
						// splits it back into hours and minutes.
						zoneRow.setMinutes(pZHr*60 + pZMin);
						zoneRow.setMaxMinutes(maxZRunTime);
						rows.add(zoneRow);			
					}				
				}
				
				
				// Clearing first means a repeated reply replaces the rows instead of adding to
				// them.
				zoneListAdapter.clear();
				for (ProgramRow row : rows) {
					zoneListAdapter.add(row);
				}	
				
				showLoading(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	
	private void loadRequiredData() {	
		try {
			// While the login dialog is up, its positive click calls this method again, so the
			// request is not sent twice.
			if (!loginHandler.isActive()) {
				getSettings();			
			}
		} catch (JSONException e) {			
			e.printStackTrace();
		}		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_program, menu);
		return true;
	}
	
	@Override
	public void onResume() {			
		super.onResume();	
		activeDevice = DeviceManager.getInstance().getDevice(DeviceManager.getInstance().getSelected());
		
		if (activeDevice != null) {
			// The client is rebuilt on every resume so credential or device changes made on other
			// screens are picked up.
			icClient = new ICEthW1CaddyHttpClient("http://" + activeDevice.getHostname() + ":" + new Integer(activeDevice.getPort()).toString() + "/");
			icClient.setUsernameAndPassword(activeDevice.getUsername(), activeDevice.getPassword());
			icClient.setDebugMode(true);
			// The subtitle falls back to the hostname when no nickname is set.
			getSupportActionBar().setSubtitle(( activeDevice.getNickName() == null)?activeDevice.getHostname():activeDevice.getNickName());
		} else {
			icClient = null;
			getSupportActionBar().setSubtitle("");
		}

		// Paired with stopUpdating in onPause and in the Unauthorized branches.
		zoneNameLoader.startUpdating(20);
	}
	
	private void getPrograms() throws JSONException {		
		// With no selected device there is no client, and the request is silently skipped.
		if (icClient != null) {
			icClient.getProgramData(programDataJSONHandler);
		}	
	}

	private void getSettings() throws JSONException {		
		if (icClient != null) {
			icClient.getSettings(settingsJSONHandler);
		}
	}
	
	
	@Override
	public void onPause() {			
		super.onPause();
		// Dialog handlers and zone name updates are released whenever the screen leaves the
		// foreground.
		loginHandler.destroy();
		conErrorHandler.destroy();
		zoneNameLoader.stopUpdating();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.programMenuSave:
			saveProgram();
			break;
		case R.id.programMenuRunNow:
			runNow();
			break;
		}
		
		// Each case falls through to the superclass after its action, whose return value is used.
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onLoginDialogPositiveClick() {
		// Credentials may have just been edited in the dialog, so they are copied into the
		// existing client before the data is requested again.
		activeDevice = DeviceManager.getInstance().getDevice(DeviceManager.getInstance().getSelected());
		if (activeDevice != null && icClient != null) {
			icClient.setUsernameAndPassword(activeDevice.getUsername(), activeDevice.getPassword());
		}		
		loadRequiredData();
		zoneNameLoader.startUpdating(30);
	}

	@Override
	public void onLoginDialogNegativeClick() {
		Intent intent = new Intent(this, DeviceListActivity.class);
		startActivity(intent);
	}
	
	private void init() {
		this.zoneNameLoader = new ICEthW1ZoneNameLoader();		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for GET_TIMES with data replaces the start times; the "starts"
		// extra becomes the new bundle as is.
		if (resultCode == Activity.RESULT_OK && requestCode == GET_TIMES && data != null) {
			setStartTimesBundle(data.getExtras().getBundle("starts"));
		}
	}
	
	/**
	 * Public so code outside this activity can read the current start times.
	 */
	public Bundle getStartTimesBundle() {
		return startTimesBundle;
	}
	
	private void setStartTimesBundle(Bundle b) {
		startTimesBundle = b;
	}
	
	
	
	/**
	 * Builds a form-encoded body by hand from the adapter rows and the start time bundle and posts
	 * it to program.htm; the program number sent is 1-based.
	 */
	private void saveProgram() {
		// Before the program has loaded there is nothing to save.
		if (startTimesBundle == null) {
			return;
		}
		StringBuffer paramsBuffer = new StringBuffer();
		showLoading(true);

		paramsBuffer.append("doProgram=1");
		paramsBuffer.append("&pgmNum="+ Integer.toString(programIndex+1));
		
		// Then loop through the list rows
		for (int i=0; i<zoneListAdapter.getCount();i++) {
			ProgramRow row = zoneListAdapter.getItem(i);
			
			if (row instanceof ProgramTopSectionRow) {
				ProgramTopSectionRow r = (ProgramTopSectionRow) row;
				// The program switch is sent as yes/no, while each day is sent as 1/0.
				paramsBuffer.append("&allowRun=" + (r.isProgramOn()?"yes":"no"));

				paramsBuffer.append("&day_Mon=" + ((r.isMonOn())?"1":"0"));
				paramsBuffer.append("&day_Tue=" + ((r.isTueOn())?"1":"0"));
				paramsBuffer.append("&day_Wed=" + ((r.isWedOn())?"1":"0"));
				paramsBuffer.append("&day_Thu=" + ((r.isThuOn())?"1":"0"));
				paramsBuffer.append("&day_Fri=" + ((r.isFriOn())?"1":"0"));
				paramsBuffer.append("&day_Sat=" + ((r.isSatOn())?"1":"0"));
				paramsBuffer.append("&day_Sun=" + ((r.isSunOn())?"1":"0"));
				
				// The evenodd field is left out when even/odd mode is off.
				if (r.isUseEvenOdd()) {
					paramsBuffer.append("&evenodd=" + ((r.isEven())?"1":"0"));
				}
				
				int everyNDays = r.getEveryXDaysNumber();
				
				paramsBuffer.append("&everyNDays="+ new Integer(everyNDays).toString());
				
			} else if (row instanceof ProgramZoneRow) {
				ProgramZoneRow r = (ProgramZoneRow) row;
				// Minutes are split back into hours and minutes, for example 75 gives durHr 1 and
				// durMin 15.
				paramsBuffer.append("&z" + r.getZoneNumber() + "durHr="+ Integer.toString(r.getMinutes()/60 ));
				paramsBuffer.append("&z" + r.getZoneNumber() + "durMin="+ Integer.toString(r.getMinutes()%60 ));
				
			}
			
		}
		
		// Up to five start slots are sent, read from "start0" to "start4"; a slot the program
		// does not have is left out.
		for (int i=0; i<5; i++) {
			
			Bundle b = startTimesBundle.getBundle("start" + i);
			if (b == null) {
				continue;
			}
			
			int hr = b.getInt("hr");
			int min = b.getInt("min");
			boolean isOn = b.getBoolean("isOn");
		
			paramsBuffer.append("&stHr" + i + "="+ Integer.toString(hr));
			paramsBuffer.append("&stMin" + i + "="+ Integer.toString(min));
			
			// An enabled flag is sent only for slots 1 to 4; slot 0 never gets a stStat field.
			if (isOn && i>0) {
				paramsBuffer.append("&stStat"+i+ "="+ 1);				
			}
			// The meridiem comes from the 24-hour value, so 13 gives pm and 0 gives am.
			paramsBuffer.append("&merid"+i+ "="+ ((hr>=12)?"pm":"am"));
		}
		
		try {
			String url = "program.htm";
			// Posts through the underlying client with the full URL, since the body is a prebuilt
			// string instead of RequestParams.
			icClient.getRawClient().post(this,icClient.getBaseUrl() + url,
					new StringEntity(paramsBuffer.toString()),
					"application/x-www-form-urlencoded",
					new AsyncHttpResponseHandler() {
	
						@Override
						public void onSuccess(String response) {
							// Only a successful post hides the progress bar; on failure the
							// dialogs are shown over it.
							showLoading(false);
						}
						
						@Override
						public void onFailure(Throwable error,String content) {	
							if ((error != null) && (error.getMessage() != null)) {
								if (error.getMessage().equalsIgnoreCase(
										"Unauthorized")) {
										// Showing the login dialog only when it is not already
										// active keeps one dialog even if several requests fail.
										if (!loginHandler.isActive()) {
										// Hide zone name updates
						            	zoneNameLoader.stopUpdating();
						            	// Login error
						            	loginHandler.showDialog(myActivity);
										}
								} else {
									showConnectionError();																		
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
	 * Posts the 1-based program number with the run flags to runProgram.htm; on success it opens
	 * the status screen and closes this one.
	 */
	private void runNow() {
		RequestParams params = new RequestParams();
		showLoading(true);
		
		params.put("pgmNum", Integer.toString(programIndex+1));
		params.put("doProgram", "1");
		params.put("runNow", "true");
		String url = "runProgram.htm";
		
		if (icClient != null) {
			// Without a client nothing is posted, and the loading state set above stays visible.
			icClient.post(
					url,params,
					new AsyncHttpResponseHandler() {
	
						@Override
						public void onSuccess(String response) {
							// Show the status screen
							Intent intent = new Intent(ICEthW1ProgramActivity.this, ICEthW1StatusActivity.class);
							startActivity(intent);
							finish();
						}
						
						@Override
						public void onFailure(Throwable error, String content) {
							if ((error != null) && (error.getMessage() != null)) {
								if (error.getMessage().equalsIgnoreCase(
										"Unauthorized")) {
										if (!loginHandler.isActive()) {
										// Hide zone name updates
						            	zoneNameLoader.stopUpdating();
						            	// Login error
						            	loginHandler.showDialog(myActivity);
										}
								} else {
									showConnectionError();																		
								}
							} else {
					        	showConnectionError();								
							}
						}
					});
		}
	}
	
	/**
	 * INVISIBLE keeps the list's layout space while the progress bar shows over it.
	 */
	private void showLoading(boolean isLoading) {
		ListView zoneListV = (ListView)findViewById(R.id.icethw1ProgramList);
		ProgressBar mainProgressBar = (ProgressBar) findViewById(R.id.icethw1ProgramLoadingProgress);
		if (isLoading) {
			zoneListV.setVisibility(View.INVISIBLE);
			mainProgressBar.setVisibility(View.VISIBLE);
		} else {
			zoneListV.setVisibility(View.VISIBLE);
			mainProgressBar.setVisibility(View.INVISIBLE);
		}
		
	}

	private void showConnectionError() {
		conErrorHandler.show();
	}
	

	@Override
    public void onCancelClick() {
    	// Cancelling the connection error leaves for the device list.
    	Intent intent = new Intent(this, DeviceListActivity.class);
		startActivity(intent);
    }

	@Override
    public void onRetryClick() {
		// Retrying reopens the program list instead of repeating the request here.
		Intent intent = new Intent(this, ICEthW1ProgramListActivity.class);
		startActivity(intent);
    }


}
