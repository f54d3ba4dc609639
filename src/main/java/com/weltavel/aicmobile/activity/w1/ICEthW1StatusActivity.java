/*
 * Shows the live status of the selected irrigation controller and lets the user switch the system
 * on or off and skip the running zone. onResume builds an HTTP client for the device selected in
 * DeviceManager, attaches a fresh list adapter, and schedules a status poll every three seconds on
 * a one-thread executor. onPause cancels that poll, stops the zone-name loader and cancels pending
 * requests, so the two methods must stay paired. Each status reply reaches statusJSONHandler,
 * which fills the header widgets and rebuilds the StatusRow list that StatusListAdapter draws as
 * header or zone views. An Unauthorized failure pauses name loading and opens the shared login
 * dialog; any other failure resets the widgets and shows the connection error.
 */
package com.weltavel.aicmobile.activity.w1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.weltavel.aicmobile.ConnectionErrorDialogHandler;
import com.weltavel.aicmobile.ICEthW1CaddyHttpClient;
import com.weltavel.aicmobile.ICEthW1ZoneNameLoader;
import com.weltavel.aicmobile.ICTimeHelper;
import com.weltavel.aicmobile.IrrigationCaddyApplication;
import com.weltavel.aicmobile.LoginDialogHandler;
import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.activity.DeviceListActivity;
import com.weltavel.aicmobile.activity.cloud.ICCloudBaseActivity;
import com.weltavel.aicmobile.model.Device;
import com.weltavel.aicmobile.model.DeviceManager;
import com.weltavel.aicmobile.row.StatusRow;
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
 * Implements both dialog listener interfaces, so the login dialog's buttons end in
 * onLoginDialogPositiveClick and onLoginDialogNegativeClick, and connection-error dialog events
 * also come back to this activity.
 */
public class ICEthW1StatusActivity extends ICCloudBaseActivity implements
    LoginDialogHandler.LoginDialogListener, ConnectionErrorDialogHandler.ConnectionErrorDialogHandlerListener {

    /**
     * Holds the same object as this, so the anonymous response handlers can pass the activity to
     * loginHandler.showDialog.
     */
    private Activity myActivity;
    private LoginDialogHandler loginHandler;
    /**
     * Supplies the zone names that status rows show by list index. init creates it; onResume,
     * onPause and the login paths start and stop it.
     */
    private ICEthW1ZoneNameLoader zoneNameLoader;

    /**
     * Rebuilt for the selected device on every onResume, and null when no device is selected;
     * getStatus and onPause check for null before using it.
     */
    private ICEthW1CaddyHttpClient icClient;

    /**
     * Reply handler for the next-zone stop request. It only hides the spinner; the next button
     * comes back through a later status reply that reports a zone running.
     */
    private AsyncHttpResponseHandler stopSprinklersHandler;
    /**
     * Turns each status reply into widget state and list rows; its failure branch is shared in
     * shape with stopSprinklersHandler.
     */
    private JsonHttpResponseHandler statusJSONHandler;

    /**
     * Periodic task that asks for status; scheduled on executor in onResume, and the returned
     * handle is stored in statusRunnableHandle so onPause can cancel it.
     */
    private Runnable statusRunnable;
    private ScheduledExecutorService executor;
    private ScheduledFuture statusRunnableHandle;

    /**
     * Read again from DeviceManager on every resume and after login, so host, port and credentials
     * follow the current selection.
     */
    private Device activeDevice;

    /**
     * Replaced by a new, empty adapter on each resume that finds a device; every status reply
     * clears it and refills it.
     */
    private StatusListAdapter statusRowsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.status);

        this.myActivity = this;
        loginHandler = LoginDialogHandler.getInstance();

        setContentView(R.layout.activity_status_icethw1);

        // init creates zoneNameLoader, which onResume and the handlers below call, so it has to
        // run before any of them.
        init();

        // Final copy of this, used inside the anonymous classes below.
        final ICEthW1StatusActivity activity = this;

        //used to stop sprinklers
        this.stopSprinklersHandler = new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable e, String response) {
                // The spinner is hidden before the cause is checked, so it never stays up after a
                // failed stop request.
                activity.findViewById(R.id.icethw1StatusNextZoneProgress).setVisibility(ProgressBar.INVISIBLE);

                //If unauthorized, show login dialog
                if(e != null && e.getMessage() != null && e.getMessage().equalsIgnoreCase("Unauthorized")){
                    // Nothing happens while loginHandler reports itself active, so repeated
                    // Unauthorized replies from polling do not stack further prompts.
                    if(!loginHandler.isActive()){
                        // Name loading is paused before the prompt opens;
                        // onLoginDialogPositiveClick starts it again.
                        zoneNameLoader.stopUpdating();
                        loginHandler.showDialog(myActivity);
                    }
                }else{
                    //General Connection Error Message
                    ICEthW1StatusActivity.this.setToDefaults();
                    // Any other failure first hides the status widgets through setToDefaults, so
                    // values from an older reply are not left on screen beside the error.
                    showConnectionError();
                }
            }

            @Override
            public void onSuccess(String response) {
                //flip progress image / buttons
                ProgressBar progress = (ProgressBar) activity
                    .findViewById(R.id.icethw1StatusNextZoneProgress);

                // Only the spinner is changed here; the button hidden by the click stays hidden
                // until a status reply sets it again.
                progress.setVisibility(ProgressBar.INVISIBLE);

            }

        };

        // Every top-level key read with get... below is required: if one is missing, JSONException
        // jumps to the catch at the end. Widgets already set keep their new values, and the later
        // ones and the whole list keep the old ones.
        this.statusJSONHandler = new JsonHttpResponseHandler() {

            @Override
            public void onFailure(final Throwable e, final String response) {
                //If unauthorized, show login dialog
                if(e != null && e.getMessage() != null && e.getMessage().equalsIgnoreCase("Unauthorized")){

                    // Same single-prompt rule as the stop handler: an active login dialog absorbs
                    // further Unauthorized replies.
                    if(!loginHandler.isActive()){
                        zoneNameLoader.stopUpdating();
                        loginHandler.showDialog(myActivity);
                    }

                }else{
                    //General Connection Error Message
                    ICEthW1StatusActivity.this.setToDefaults();
                    showConnectionError();
                }

            }

            @Override
            public void onSuccess(final JSONObject json) {
                try {

                    // Names are read once per reply. The list may be null or shorter than the
                    // zones, and then the affected rows simply get no name.
                    ArrayList<String> zoneNames = zoneNameLoader.getZonesNames();

                    boolean allowRun = json.getBoolean("allowRun");

                    RadioGroup systemOnOffRadioGroup = (RadioGroup) findViewById(R.id.icethw1StatusSystemOnOffRadioGroup);
                    // setToDefaults hides this group after a failure; a successful reply makes it
                    // visible again.
                    systemOnOffRadioGroup.setVisibility(RadioGroup.VISIBLE);

                    // check() only mirrors the device state. The click listeners that send on/off
                    // commands fire on user taps, not on this programmatic check.
                    if(allowRun){
                        systemOnOffRadioGroup.check(R.id.icethw1StatusSystemRadioOn);
                    }else{
                        systemOnOffRadioGroup.check(R.id.icethw1StatusSystemRadioOff);
                    }

                    int maxZones = json.getInt("maxZones");
                    int totalZones = json.getInt("totalZones");

                    boolean useMaster = json.getBoolean("useMaster");

                    boolean useSensor1 = json.getBoolean("useSensor1");

                    //Rain Sensor State
                    TextView sensorState1 = (TextView) activity
                        .findViewById(R.id.icethw1StatusRainSensorState1);

                    sensorState1.setVisibility(TextView.VISIBLE);
                    // The rain sensor's enabled state is always shown; its wet/dry line and icon
                    // below depend on it.
                    sensorState1.setText(useSensor1 ? R.string.enabled : R.string.disabled);

                    //Rain Sensor State
                    TextView sensorState2 = (TextView) activity
                        .findViewById(R.id.icethw1StatusRainSensorState2);

                    ImageView rainImage = (ImageView) activity
                        .findViewById(R.id.icethw1StatusRainSensorIcon);

                    // isRaining is read only when sensor 1 is in use, so a reply without that key
                    // is accepted while the sensor is disabled.
                    if(useSensor1) {
                        boolean isRaining = json.getBoolean("isRaining");

                        sensorState2.setVisibility(TextView.VISIBLE);
                        sensorState2.setText(isRaining ? R.string.sensor_is_wet : R.string.sensor_is_dry);

                        rainImage.setVisibility(ImageView.VISIBLE);
                        rainImage.setImageResource(isRaining ? R.drawable.rain : R.drawable.sun);
                    }else{
                        // INVISIBLE, not GONE, keeps the layout space, so the widgets around them
                        // do not shift when the sensor is toggled.
                        sensorState2.setVisibility(TextView.INVISIBLE);
                        rainImage.setVisibility(ImageView.INVISIBLE);
                    }

                    boolean useSensor2 = json.getBoolean("useSensor2");

                    //Flow Sensor State
                    TextView sensorState3 = (TextView) activity
                        .findViewById(R.id.icethw1StatusFlowSensorState);

                    sensorState3.setVisibility(TextView.VISIBLE);
                    sensorState3.setText(useSensor2 ? R.string.enabled : R.string.disabled);

                    // flowRate is required in every reply even when sensor 2 is off; the label is
                    // then only hidden.
                    double flowRate = json.getDouble("flowRate");

                    //Flow Rate Label
                    final TextView flowRateLabel = (TextView) activity
                        .findViewById(R.id.icethw1StatusFlowRateLabel);

                    // The raw double is shown, for example flowRate 1.5 gives "1.5 Gallons/s".
                    flowRateLabel.setText( flowRate + " Gallons/s");
                    flowRateLabel.setVisibility(useSensor2 ? TextView.VISIBLE : TextView.INVISIBLE );

                    boolean isRunning = json.getBoolean("running");

                    // setup the next button
                    final Button nextButton = (Button) activity
                        .findViewById(R.id.icethw1StatusNextZoneButton);

                    // The skip button is offered only while a zone is running. This is also how it
                    // reappears after a stop request hid it.
                    nextButton.setVisibility(isRunning ? Button.VISIBLE : Button.INVISIBLE);

                    //Program and Zone Details
                    int programNumber = json.getInt("progNumber");
                    int zoneNumber = json.getInt("zoneNumber");

                    final TextView progNumberText = (TextView) activity
                        .findViewById(R.id.icethw1StatusProgramNumber);
                    final TextView zoneNumberText = (TextView) activity
                        .findViewById(R.id.icethw1StatusZoneNumber);

                    final TextView progTimeLeftView = (TextView) activity
                        .findViewById(R.id.icethw1StatusProgTimeRemain);
                    final TextView zoneTimeLeftView = (TextView) activity
                        .findViewById(R.id.icethw1StatusZoneTimeRemain);

                    // Two-digit display: 7 becomes "07", while 12 stays "12" because only length-1
                    // strings get a leading zero.
                    String pn = new Integer(programNumber).toString();
                    if(pn.length() == 1){
                        pn = "0" + pn;
                    }

                    String zn = new Integer(zoneNumber).toString();
                    if(zn.length() == 1){
                        zn = "0" + zn;
                    }

                    progNumberText.setText(pn);
                    zoneNumberText.setText(zn);

                    // zoneSecLeft belongs to the running zone, yet it is copied into every row
                    // below; only the row marked on uses it for progress and countdown.
                    long progSecLeft = json.getLong("progSecLeft");
                    long zoneSecLeft = json.getLong("zoneSecLeft");

                    // Both countdowns are formatted by ICTimeHelper, matching the "--:--:--"
                    // placeholder shape used when no zone details arrive.
                    String progSecLeftStr = ICTimeHelper.getTimeHHMMSS(progSecLeft);
                    String zoneSecLeftStr = ICTimeHelper.getTimeHHMMSS(zoneSecLeft);

                    progTimeLeftView.setText(progSecLeftStr);
                    zoneTimeLeftView.setText(zoneSecLeftStr);

                    //****************** Update Status Rows ************************
                    JSONArray jsonZones = null;
                    // A reply without a zones array is allowed: jsonZones stays null and the else
                    // branch builds placeholder rows from totalZones.
                    try{
                        jsonZones = json.getJSONArray("zones");
                    }catch(JSONException j){
                        //no zone details provided
                    }

                    ArrayList<StatusRow> rows = new ArrayList<StatusRow>();

                    if(jsonZones != null){
                        for(int i = 0; i < jsonZones.length() ; i++){
                            JSONObject zone = jsonZones.getJSONObject(i);
                            // Zone numbers are 1-based positions in the array, not values taken
                            // from the reply.
                            int statusZoneNumber = i + 1;
                            int hr = zone.getInt("hr");
                            int min = zone.getInt("min");

                            boolean isRun = zone.getBoolean("isRun");

                            boolean isOn = false;
                            boolean isWaiting = false;

                            StatusRow row = new StatusRow();

                            // Header rows go in before the zones at fixed indexes: 0, then
                            // maxZones, then 8, 16 and 24 past maxZones, with one index added when
                            // useMaster. Example with maxZones 11 and no master: headers precede
                            // indexes 0, 11, 19, 27 and 35 (zones 1, 12, 20, 28, 36), labelled
                            // 1-11, 12-19, 20-27, 28-35 and 36-43.
                            if(i == 0) {
                                row.setHeader(true);
                                row.setHeaderMinRange(1);
                                row.setHeaderMaxRange(useMaster ? 10 : 11);

                                rows.add(row);

                                // After a header is added, row is replaced by a new object, so the
                                // same index still produces its own zone row below.
                                row = new StatusRow();
                            }else if(i == maxZones){
                                row.setHeader(true);
                                row.setHeaderMinRange(12);
                                row.setHeaderMaxRange(19);

                                rows.add(row);

                                row = new StatusRow();
                            }else if(i == maxZones + 8 + (useMaster ? 1 : 0)){
                                row.setHeader(true);
                                row.setHeaderMinRange(20);
                                row.setHeaderMaxRange(27);

                                rows.add(row);

                                row = new StatusRow();
                            }else if(i == maxZones + 16 + (useMaster ? 1 : 0)){
                                row.setHeader(true);
                                row.setHeaderMinRange(28);
                                row.setHeaderMaxRange(35);

                                rows.add(row);

                                row = new StatusRow();
                            }else if(i == maxZones + 24 + (useMaster ? 1 : 0)){
                                row.setHeader(true);
                                row.setHeaderMinRange(36);
                                row.setHeaderMaxRange(43);

                                rows.add(row);

                                row = new StatusRow();
                            }

                            //Zone is the last one on the list but thats also the master valve zone
                            //If master valve is enabled then dont show zone
                            if(!(statusZoneNumber == (maxZones + 1) && useMaster)){
                                //check to see if this is the active zone
                                if(statusZoneNumber == zoneNumber){

                                    isOn = true;

                                }else if(statusZoneNumber < zoneNumber || statusZoneNumber > zoneNumber && hr == 0 && min == 0){

                                    isOn = false;
                                    isWaiting = false;

                                }else if(statusZoneNumber > zoneNumber){

                                    isOn = false;
                                    isWaiting = true;

                                }

                                row.setZoneNumber(statusZoneNumber);
                                row.setHr(hr);
                                row.setMin(min);
                                row.setOn(isOn);
                                row.setRun(isRun);
                                row.setWaiting(isWaiting);
                                row.setZoneSecLeft(zoneSecLeft);

                                // Names are matched by array index i, so the skipped master entry
                                // still uses up its slot in the name list.
                                if(zoneNames !=null && zoneNames.size() > i){
                                    String zName = zoneNames.get(i);
                                    row.setZoneName(zName);
                                }

                                rows.add(row);

                            }

                        }

                        // The adapter notifies on change, so clear and each add refresh the list;
                        // the explicit notifyDataSetChanged after the setters also picks up the
                        // new maxZones, totalZones and useMaster.
                        statusRowsAdapter.clear();
                        for(StatusRow row : rows){
                            statusRowsAdapter.add(row);
                        }
                        statusRowsAdapter.setUseMaster(useMaster);
                        // getView builds nothing while maxZones is 0, so this value is what lets
                        // rows appear after the adapter is recreated on resume.
                        statusRowsAdapter.setMaxZones(maxZones);
                        statusRowsAdapter.setTotalZones(totalZones);
                        statusRowsAdapter.notifyDataSetChanged();
                    }else{
                        // Fallback without zone details: one placeholder row for each of
                        // totalZones, using the same header and master-skip rules. Each row is
                        // off, not waiting, marked run, and set to 0 h 0 min.
                        for(int i = 0; i < totalZones ; i++){
                            int statusZoneNumber = i + 1;

                            StatusRow row = new StatusRow();

                            if(i == 0) {
                                row.setHeader(true);
                                row.setHeaderMinRange(1);
                                row.setHeaderMaxRange(useMaster ? 10 : 11);

                                rows.add(row);

                                row = new StatusRow();
                            }else if(i == maxZones){
                                row.setHeader(true);
                                row.setHeaderMinRange(12);
                                row.setHeaderMaxRange(19);

                                rows.add(row);

                                row = new StatusRow();
                            }else if(i == maxZones + 8 + (useMaster ? 1 : 0)){
                                row.setHeader(true);
                                row.setHeaderMinRange(20);
                                row.setHeaderMaxRange(27);

                                rows.add(row);

                                row = new StatusRow();
                            }else if(i == maxZones + 16 + (useMaster ? 1 : 0)){
                                row.setHeader(true);
                                row.setHeaderMinRange(28);
                                row.setHeaderMaxRange(35);

                                rows.add(row);

                                row = new StatusRow();
                            }else if(i == maxZones + 24 + (useMaster ? 1 : 0)){
                                row.setHeader(true);
                                row.setHeaderMinRange(36);
                                row.setHeaderMaxRange(43);

                                rows.add(row);

                                row = new StatusRow();
                            }

                            //Zone is the last one on the list but thats also the master valve zone
                            //If master valve is enabled then dont show zone
                            if(!(statusZoneNumber == (maxZones + 1) && useMaster)){

                                row.setZoneNumber(statusZoneNumber);
                                row.setHr(0);
                                row.setMin(0);
                                row.setOn(false);
                                row.setRun(true);
                                row.setWaiting(false);
                                row.setZoneSecLeft(zoneSecLeft);

                                if(zoneNames != null && zoneNames.size() > i){
                                    String zName = zoneNames.get(i);
                                    row.setZoneName(zName);
                                }

                                rows.add(row);

                            }

                        }

                        statusRowsAdapter.clear();
                        for(StatusRow row : rows){
                            statusRowsAdapter.add(row);
                        }
                        statusRowsAdapter.setUseMaster(useMaster);
                        statusRowsAdapter.setMaxZones(maxZones);
                        statusRowsAdapter.setTotalZones(totalZones);
                        statusRowsAdapter.notifyDataSetChanged();

                        // Without zone details, the program and zone fields show placeholders,
                        // replacing the numbers written above from the same reply.
                        progNumberText.setText("--");
                        zoneNumberText.setText("--");

                        progTimeLeftView.setText("--:--:--");
                        zoneTimeLeftView.setText("--:--:--");
                    }
                    //****************** Finished Parsing Status Rows ************************

                } catch (JSONException e) {
                    // Parse errors are only logged; polling goes on, and the next reply is parsed
                    // from scratch.
                    e.printStackTrace();
                }

            }

        };

        //setup background timer

        statusRunnable = new Runnable() {
            public void run() {
                try {
                    // No status request is sent while the login dialog is active; the task keeps
                    // firing and requests start again once the dialog is no longer active.
                    if(!loginHandler.isActive()){
                        getStatus();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // A single thread means runs of statusRunnable never overlap. It is shut down only in
        // onDestroy, because onPause and onResume cancel and reschedule the task on the same
        // executor.
        executor = Executors.newScheduledThreadPool(1);

        // setup the system on/off button
        final RadioButton systemOnRadio = (RadioButton) findViewById(R.id.icethw1StatusSystemRadioOn);
        systemOnRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // onClick comes after the radio has been checked, so a tap on On normally finds it
                // checked and sends setSystemOn. The null handler means the reply is not
                // inspected; the next poll's allowRun shows the outcome.
                if(((RadioButton)v).isChecked()){
                    //set system on
                    ICEthW1StatusActivity.this.icClient.setSystemOn(null);
                }else{
                    //set system off
                    ICEthW1StatusActivity.this.icClient.setSystemOff(null);
                }

            }

        });

        final RadioButton systemOffRadio = (RadioButton) findViewById(R.id.icethw1StatusSystemRadioOff);
        systemOffRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirror of the On button: a checked Off radio sends setSystemOff, and the reply
                // is likewise ignored.
                if(((RadioButton)v).isChecked()){
                    //set system off
                    ICEthW1StatusActivity.this.icClient.setSystemOff(null);
                }else{
                    //set system on
                    ICEthW1StatusActivity.this.icClient.setSystemOn(null);
                }

            }

        });

        // setup the next button
        final Button nextButton = (Button) activity
            .findViewById(R.id.icethw1StatusNextZoneButton);

        // Hides the button and shows the spinner until stopSprinklersHandler answers, which
        // prevents repeat taps while the stop request is in flight.
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //flip progress image / buttons
                Button nextButton = (Button) activity
                    .findViewById(R.id.icethw1StatusNextZoneButton);

                nextButton.setVisibility(Button.INVISIBLE);

                ProgressBar progress = (ProgressBar) activity
                    .findViewById(R.id.icethw1StatusNextZoneProgress);

                progress.setVisibility(ProgressBar.VISIBLE);

                // The stop request's reply handling is left to stopSprinklersHandler: it clears
                // the spinner and routes Unauthorized to the login dialog.
                ICEthW1StatusActivity.this.icClient.stopZone(stopSprinklersHandler);

            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();

        ((IrrigationCaddyApplication) this.getApplicationContext()).setSelectedTabIndex(2);
        getSupportActionBar().setSelectedNavigationItem(1);

        //get a new client in case selected
        //device changed.

        activeDevice = DeviceManager.getInstance().getDevice( DeviceManager.getInstance().getSelected() );

        if(activeDevice != null){
            this.icClient = new ICEthW1CaddyHttpClient("http://" + activeDevice.getHostname() + ":" + new Integer(activeDevice.getPort()).toString() + "/");
            this.icClient.setDebugMode(true);

            // Credentials are set on every new client, because a fresh client is built on each
            // resume.
            this.icClient.setUsernameAndPassword(activeDevice.getUsername(),
                activeDevice.getPassword());

            // The nickname is shown when one is set; otherwise the hostname.
            getSupportActionBar().setSubtitle(activeDevice.getNickName() == null ?
                activeDevice.getHostname() : activeDevice.getNickName() );

            // A fresh, empty adapter drops rows left from a previous device; its maxZones starts
            // at 0, so no row view is built until the first reply.
            statusRowsAdapter = new StatusListAdapter(this,
                R.layout.icethw1_status_list_row, new ArrayList<StatusRow>() );

            statusRowsAdapter.setNotifyOnChange(true);

            ListView statusList = (ListView)this.findViewById(R.id.icethw1StatusRowList);
            statusList.setAdapter(statusRowsAdapter);

        }else{
            this.icClient = null;
            getSupportActionBar().setSubtitle("");
        }

        // The first poll runs at once and then every 3 seconds. It is scheduled even with no
        // device selected, and in that case getStatus sends nothing.
        this.statusRunnableHandle = executor.scheduleAtFixedRate(statusRunnable, 0, 3, TimeUnit.SECONDS);

        this.zoneNameLoader.startUpdating(20);

    }

    @Override
    public void onPause() {
        super.onPause();

        loginHandler.destroy();

        // cancel(true) stops future runs and interrupts one in progress. Together with the new
        // task from onResume, this keeps at most one live polling task on the executor.
        this.statusRunnableHandle.cancel(true);

        this.zoneNameLoader.stopUpdating();

        //cancel any pending requests
        if(this.icClient != null){
            // Pending HTTP requests tied to this activity are dropped, so replies do not arrive
            // while the screen is paused.
            this.icClient.cancelRequests(this);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The executor is shut down only here; scheduling on it afterwards would be rejected with
        // RejectedExecutionException.
        executor.shutdown();
    }

    /**
     * The View parameter gives this the shape of a layout click handler. It triggers one immediate
     * status request, and JSON errors are only logged.
     */
    public void getStatus(View v) {
        try {
            getStatus();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while no device is selected; the reply goes to statusJSONHandler like the
     * periodic polls.
     */
    private void getStatus() throws JSONException {
        if (this.icClient != null) {
            this.icClient.getStatus(this.statusJSONHandler);
        }
    }

    /**
     * Hides the on/off group, the rain sensor texts and icon and the next button, and puts dashes
     * in the program, zone and time fields. The flow widgets and the list rows are left as they
     * were.
     */
    private void setToDefaults(){
        RadioGroup systemOnOffGroup = (RadioGroup) this.findViewById(R.id.icethw1StatusSystemOnOffRadioGroup);
        systemOnOffGroup.setVisibility(RadioGroup.INVISIBLE);

        TextView sensorState1 = (TextView) this
            .findViewById(R.id.icethw1StatusRainSensorState1);

        sensorState1.setVisibility(TextView.INVISIBLE);

        //Rain Sensor State
        TextView sensorState2 = (TextView) this
            .findViewById(R.id.icethw1StatusRainSensorState2);

        sensorState2.setVisibility(TextView.INVISIBLE);

        ImageView rainImage = (ImageView) this
            .findViewById(R.id.icethw1StatusRainSensorIcon);

        rainImage.setVisibility(ImageView.INVISIBLE);

        // hide the next button
        Button nextButton = (Button) this
            .findViewById(R.id.icethw1StatusNextZoneButton);

        nextButton.setVisibility(Button.INVISIBLE);

        //Program Numbers and Zone Numbers and times remaining
        TextView progNumberText = (TextView) this
            .findViewById(R.id.icethw1StatusProgramNumber);

        TextView zoneNumberText = (TextView) this
            .findViewById(R.id.icethw1StatusZoneNumber);

        TextView progTimeLeftView = (TextView) this
            .findViewById(R.id.icethw1StatusProgTimeRemain);

        TextView zoneTimeLeftView = (TextView) this
            .findViewById(R.id.icethw1StatusZoneTimeRemain);

        progNumberText.setText("--");
        zoneNumberText.setText("--");

        progTimeLeftView.setText("--:--:--");
        zoneTimeLeftView.setText("--:--:--");

    }

    private void init() {
        // The loader is only created here; updating is started and stopped by onResume, onPause
        // and the login paths.
        this.zoneNameLoader = new ICEthW1ZoneNameLoader(null);

    }

    @Override
    public void onLoginDialogPositiveClick() {

        // Re-reads the selected device so the client uses that device's current username and
        // password before polling continues.
        activeDevice = DeviceManager.getInstance().getDevice( DeviceManager.getInstance().getSelected() );

        if(activeDevice != null){
            this.icClient.setUsernameAndPassword(activeDevice.getUsername(),
                activeDevice.getPassword());
        }

        // Restarts name loading, which was stopped when the login prompt opened.
        zoneNameLoader.startUpdating(30);
    }

    @Override
    public void onLoginDialogNegativeClick() {

        //Launch device list activity
        Intent intent = new Intent(this, DeviceListActivity.class);
        // Declining to log in sends the user to the device list instead of leaving this screen
        // polling with rejected credentials.
        startActivity(intent);

    }

    /**
     * Draws StatusRow items with two layouts, a range header or a zone row, and tags each view
     * with "HEADER" or "ZONE" so recycled views can be checked.
     */
    private class StatusListAdapter extends ArrayAdapter<StatusRow> {
        /**
         * Set by the status handler after each reply. maxZones 0, the constructor default, means
         * no reply has been applied yet; totalZones and useMaster are stored but not read in
         * getView.
         */
        private boolean useMaster;
        private int maxZones;
        private int totalZones;

        public StatusListAdapter(Context context, int textViewResourceId, ArrayList<StatusRow> items) {
            super(context, textViewResourceId, items);

            this.maxZones = 0;
            this.totalZones = 0;
            this.useMaster = false;
        }

        public boolean isUseMaster() {
            return useMaster;
        }

        public void setUseMaster(boolean useMaster) {
            this.useMaster = useMaster;
        }

        public int getMaxZones() {
            return maxZones;
        }

        public void setMaxZones(int maxZones) {
            this.maxZones = maxZones;
        }

        public int getTotalZones() {
            return totalZones;
        }

        public void setTotalZones(int totalZones) {
            this.totalZones = totalZones;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // While maxZones is 0, null is returned and no view is built.
            if(this.getMaxZones() == 0){
                v = null;
            }else {
                StatusRow o = getItem(position);

                //If the previous view is a different type then
                //we need to recreate the view.
                if( (v == null ||
                    (!v.getTag().toString().equals("HEADER")
                        && !v.getTag().toString().equals("ZONE")))
                    ||   (o != null && o.isHeader() &&
                        v != null && v.getTag() != null && !v.getTag().toString().equals("HEADER"))

                    ||  (o != null && !o.isHeader() &&
                        v != null && v.getTag() != null && !v.getTag().toString().equals("ZONE")) ) {

                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    if(o.isHeader()){
                        v = vi.inflate(R.layout.icethw1_status_list_row_header, null);
                        v.setTag("HEADER");
                    }else{
                        v = vi.inflate(R.layout.icethw1_status_list_row, null);
                        v.setTag("ZONE");
                    }
                }

                if(o.isHeader()){
                    TextView zoneRangeView = (TextView) v.findViewById(R.id.icethw1StatusListRowHeaderLabel);
                    // Header rows show their range, for example "12 - 19".
                    zoneRangeView.setText(o.getHeaderMinRange() + " - " + o.getHeaderMaxRange());

                }else{

                    TextView zoneNumberView = (TextView) v.findViewById(R.id.icethw1StatusRow_statusZoneMainNumber);
                    zoneNumberView.setText(new Integer(o.getZoneNumber()).toString());

                    TextView zoneNameV = (TextView) v.findViewById(R.id.icethw1StatusRow_zoneNameLabel);
                    zoneNameV.setText(o.getZoneName() == null ? "" : o.getZoneName());

                    if( o.isOn() ){

                        // Progress is elapsed time over scheduled time. Example: 0 h 10 min gives
                        // 600 s, and with 150 s left that is (600 - 150) / 600 * 100 = 75. A zero
                        // duration gives 0, which avoids dividing by zero.
                        long totalTime = o.getHr() * 60 * 60 + o.getMin() * 60;
                        int progress = totalTime == 0 ? 0 : (int) (((float) totalTime - o.getZoneSecLeft()) / totalTime * 100.0);

                        ProgressBar progressBarV = (ProgressBar) v.findViewById(R.id.icethw1StatusRow_statusProgressBar);
                        progressBarV.setVisibility(ProgressBar.VISIBLE);
                        progressBarV.setProgress(progress);

                        ImageView stateBarV = (ImageView) v.findViewById(R.id.icethw1StatusRow_statusOffbar);
                        TextView stateBarLabelV = (TextView) v.findViewById(R.id.icethw1StatusRow_statusZoneStateLabel);
                        stateBarV.setVisibility(ImageView.INVISIBLE);
                        stateBarLabelV.setVisibility(TextView.INVISIBLE);

                        TextView remainV = (TextView) v.findViewById(R.id.icethw1StatusRow_remainingLabel);
                        remainV.setVisibility(TextView.VISIBLE);
                        remainV.setText(R.string.remaining);

                        TextView hrV = (TextView) v.findViewById(R.id.icethw1StatusRow_hrLabel);
                        hrV.setVisibility(TextView.VISIBLE);

                        TextView hrNumV = (TextView) v.findViewById(R.id.icethw1StatusRow_hrNumLabel);
                        hrNumV.setVisibility(TextView.VISIBLE);
                        // The countdown is split from zoneSecLeft: 3725 s gives 3725/60/60 = 1
                        // hour and (3725/60) % 60 = 2 minutes, each padded by ICTimeHelper.
                        hrNumV.setText(ICTimeHelper.padTimeComponent(
                            new Integer((int) (o.getZoneSecLeft()/60/60)).toString()));

                        TextView minV = (TextView) v.findViewById(R.id.icethw1StatusRow_minLabel);
                        minV.setVisibility(TextView.VISIBLE);

                        TextView minNumV = (TextView) v.findViewById(R.id.icethw1StatusRow_minNumLabel);
                        minNumV.setVisibility(TextView.VISIBLE);
                        minNumV.setText(ICTimeHelper.padTimeComponent(
                            new Integer((int) ((o.getZoneSecLeft() / 60) % 60)).toString()));

                    }else if(!o.isOn() && !o.isWaiting()){
                        ProgressBar progressBarV = (ProgressBar) v.findViewById(R.id.icethw1StatusRow_statusProgressBar);
                        progressBarV.setVisibility(ProgressBar.INVISIBLE);

                        ImageView stateBarV = (ImageView) v.findViewById(R.id.icethw1StatusRow_statusOffbar);
                        TextView stateBarLabelV = (TextView) v.findViewById(R.id.icethw1StatusRow_statusZoneStateLabel);
                        stateBarV.setVisibility(ImageView.VISIBLE);
                        stateBarV.setImageResource(R.drawable.offbar);
                        stateBarLabelV.setVisibility(TextView.VISIBLE);
                        stateBarLabelV.setText(R.string.zone_is_off);

                        TextView remainV = (TextView) v.findViewById(R.id.icethw1StatusRow_remainingLabel);
                        remainV.setVisibility(TextView.INVISIBLE);
                        remainV.setText(R.string.remaining);

                        TextView hrV = (TextView) v.findViewById(R.id.icethw1StatusRow_hrLabel);
                        hrV.setVisibility(TextView.INVISIBLE);

                        TextView hrNumV = (TextView) v.findViewById(R.id.icethw1StatusRow_hrNumLabel);
                        hrNumV.setVisibility(TextView.INVISIBLE);
                        hrNumV.setText(ICTimeHelper.padTimeComponent(
                            new Integer((int) (o.getZoneSecLeft()/60/60)).toString()));

                        TextView minV = (TextView) v.findViewById(R.id.icethw1StatusRow_minLabel);
                        minV.setVisibility(TextView.INVISIBLE);

                        TextView minNumV = (TextView) v.findViewById(R.id.icethw1StatusRow_minNumLabel);
                        minNumV.setVisibility(TextView.INVISIBLE);
                        minNumV.setText(ICTimeHelper.padTimeComponent(
                            new Integer((int) ((o.getZoneSecLeft() / 60) % 60)).toString()));

                    }else if(!o.isOn() && o.isWaiting()){
                        ProgressBar progressBarV = (ProgressBar) v.findViewById(R.id.icethw1StatusRow_statusProgressBar);
                        progressBarV.setVisibility(ProgressBar.INVISIBLE);

                        ImageView stateBarV = (ImageView) v.findViewById(R.id.icethw1StatusRow_statusOffbar);
                        TextView stateBarLabelV = (TextView) v.findViewById(R.id.icethw1StatusRow_statusZoneStateLabel);
                        stateBarV.setVisibility(ImageView.VISIBLE);
                        stateBarV.setImageResource(R.drawable.waitingbar);
                        stateBarLabelV.setVisibility(TextView.VISIBLE);
                        stateBarLabelV.setText(R.string.zone_is_waiting);

                        TextView remainV = (TextView) v.findViewById(R.id.icethw1StatusRow_remainingLabel);
                        remainV.setVisibility(TextView.VISIBLE);
                        remainV.setText(R.string.will_run_for);

                        TextView hrV = (TextView) v.findViewById(R.id.icethw1StatusRow_hrLabel);
                        hrV.setVisibility(TextView.VISIBLE);

                        TextView hrNumV = (TextView) v.findViewById(R.id.icethw1StatusRow_hrNumLabel);
                        hrNumV.setVisibility(TextView.VISIBLE);
                        hrNumV.setText(ICTimeHelper.padTimeComponent(new Integer(o.getHr()).toString()));

                        TextView minV = (TextView) v.findViewById(R.id.icethw1StatusRow_minLabel);
                        minV.setVisibility(TextView.VISIBLE);

                        TextView minNumV = (TextView) v.findViewById(R.id.icethw1StatusRow_minNumLabel);
                        minNumV.setVisibility(TextView.VISIBLE);
                        minNumV.setText(ICTimeHelper.padTimeComponent(new Integer(o.getMin()).toString()));

                    }

                }

            }

            return v;
        }
    }

}
