/*
 * Shows the live status of the currently selected W1 cloud controller and refreshes it every three
 * seconds while the screen is in the foreground. Each tick runs loadSettings, which fetches the
 * controller settings to refresh the zone names and, only on success, chains into loadStatus;
 * loadStatus stores the returned status and hands off to updateUIItems on the UI thread, which
 * rebuilds the rows shown by the nested list adapter. The on/off radio buttons and the next-zone
 * button send commands through the same cloud service, and the next poll shows their effect.
 * onResume starts the polling, onPause cancels it and onDestroy shuts the executor down.
 */
package com.weltavel.aicmobile.activity.cloud.w1;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.weltavel.aicmobile.model.StartTime;
import com.weltavel.aicmobile.model.cloud.controller.Controller;
import com.weltavel.aicmobile.model.cloud.controllerSettings.W1ControllerSettings;
import com.weltavel.aicmobile.model.cloud.status.W1ControllerStatus;
import com.weltavel.aicmobile.row.StatusRow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ICCloudW1StatusActivity extends ICCloudBaseActivity {

private static final String TAG = "W1 Status Activity";
    /**
     * Single-thread scheduler created once in onCreate and shut down in onDestroy, so it cannot be
     * restarted after destruction.
     */
    private ScheduledExecutorService executor;
    /**
     * The scheduled task only starts the settings request; the rendering happens later in the
     * callbacks.
     */
    private Runnable statusRunnable;
    /**
     * Handle of the repeating task scheduled in onResume; it is cancelled in onPause and again in
     * onDestroy.
     */
    private ScheduledFuture statusRunnableHandle;

    /**
     * Last settings returned by the cloud service; here only its zone names are used.
     */
    private W1ControllerSettings settings;
    /**
     * Last status returned by loadStatus; updateUIItems reads every field it displays from this
     * object.
     */
    private W1ControllerStatus status;
    /**
     * Replaced with a fresh, empty adapter on every onResume that finds a selected controller.
     */
    private StatusListAdapter statusRowsAdapter;
    private Button nextZoneButton;
    /**
     * Zone names indexed by zone position (0-based); replaced by a new list on each settings fetch
     * that returns names, and kept unchanged when the names come back null.
     */
    private ArrayList<String> zNames = new ArrayList<String>();
    NavigationDrawerFragment mNavigationDrawerFragment;
	/**
	 * Creates the executor and the polling task here, before onResume schedules them, and wires
	 * the buttons that send commands.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setTitle(R.string.status);
		setContentView(R.layout.activity_cloud_w1_status);

        // The drawer fragment must be set up with the drawer layout before the menu button below
        // can toggle it.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        statusRunnable = new Runnable(){
            public void run() {
                loadSettings();
            }
        };
        // A pool of one thread is enough because each tick only issues an asynchronous request and
        // returns.
        executor = Executors.newScheduledThreadPool( 1 );
        RadioButton systemOnRadio = (RadioButton)findViewById(R.id.icethw1StatusSystemRadioOn);
        // After a click on the On button it is checked, so isChecked() is true and the device is
        // turned on.
        systemOnRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDeviceOnOff(((RadioButton) v).isChecked());
            }
        });

        RadioButton systemOffRadio = (RadioButton)findViewById(R.id.icethw1StatusSystemRadioOff);
        // After a click on the Off button it is checked, so the negation passes false and the
        // device is turned off.
        systemOffRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDeviceOnOff(!((RadioButton) v).isChecked());
            }
        });

        ImageButton toggleButton = (ImageButton) findViewById(R.id.nav_menu_button);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNavigationDrawerFragment.toggleDrawer();
            }
        });


        nextZoneButton = (Button) findViewById(R.id.icethw1StatusNextZoneButton);
        nextZoneButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Does nothing when no controller is selected; the request's success and failure
                // are both ignored, and the next poll hides the button once nothing is running.
                Controller current = CloudAPIController.getInstance().currentController;
                if(current != null) {
                    CloudAPIController.getInstance().cloudService.stopActiveZone(current.getControllerId(), new Callback<Object>() {
                        @Override
                        public void success(Object o, Response response) {

                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {

                        }
                    });
                }
            }
        });
	}

	@Override
	protected void onResume(){
		super.onResume();

        // Stores 2 as the selected tab, and the action bar is then given 2 - 1 = 1, the zero-based
        // index of the same tab.
        IrrigationCaddyApplication application = (IrrigationCaddyApplication)getApplicationContext();
        application.setSelectedTabIndex(2);

        //Needs to load initial status page and sync navigaton tab controls.
        getSupportActionBar().setSelectedNavigationItem(application.getSelectedTabIndex() - 1);

        // The header text, a new adapter and an immediate load are set up only when a controller
        // is selected; the polling below is scheduled either way, and each tick checks for a
        // controller itself.
        Controller current = CloudAPIController.getInstance().currentController;
        if( current != null){
            TextView marquee = (TextView)this.findViewById(R.id.marqueeTextView);
            marquee.setText(CloudAPIController.getInstance().userHeaderString());

            statusRowsAdapter = new StatusListAdapter(this, R.layout.icethw1_status_list_row, new ArrayList<StatusRow>());
            // With notify-on-change on, every add() in updateUIItems also triggers a redraw.
            statusRowsAdapter.setNotifyOnChange(true);

            ListView statusList = (ListView) findViewById(R.id.icethw1StatusRowList);
            statusList.setAdapter(statusRowsAdapter);

            Log.d(TAG, "Controller is " + current.toString());
            loadSettings();
        }

        // Initial delay 0 makes the first tick run at once, so together with the direct
        // loadSettings call above two loads start on resume.
        statusRunnableHandle = executor.scheduleAtFixedRate( statusRunnable, 0, 3, TimeUnit.SECONDS );
	}

    @Override
    protected void onPause(){
        super.onPause();
        // Stops the polling while the activity is not visible; onResume schedules a new task on
        // the same executor.
        this.statusRunnableHandle.cancel(true);
    }

    protected void onDestroy(){
        // Cancels before shutdown so no further ticks are queued, then releases the executor
        // thread.
        statusRunnableHandle.cancel(true);
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Settings are fetched first so the zone names in zNames are current before loadStatus renders
     * rows; a settings failure means no status request is made on that tick.
     */
    private void loadSettings(){
        Controller current = CloudAPIController.getInstance().currentController;
        if( current != null ) {
            //query api for result.
            CloudAPIController.getInstance().cloudService.getSettingsForW1(current.getControllerId(), new Callback<W1ControllerSettings>() {
                @Override
                public void success(W1ControllerSettings w1ControllerSettings, Response response) {
                    settings = w1ControllerSettings; //get the controllers settings to get the zone names
                    // A null name list leaves the previous zNames in place rather than clearing
                    // it.
                    List<String> names = settings.getZoneNames();
                    if( names != null ) {
                        zNames = new ArrayList<String>();
                        zNames.addAll(names);
                    }
                    //////////////// Load view with settings
                    loadStatus();

                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.d(TAG, "Failed with error " + retrofitError.toString());
                    // Authentication failures send the user to the login screen; any other failure
                    // shows the connection error instead.
                    if(CloudAPIController.getInstance().IsAuthFailure(retrofitError)){
                        //present login window to the user
                        presentLoginToUser();
                    }else {
                        showConnectionError();
                    }
                }
            });
        }
    }

    /**
     * Requests the controller status; on success the text and list are updated on the UI thread,
     * and on failure the status layout is shown again.
     */
    private void loadStatus(){
        Controller current = CloudAPIController.getInstance().currentController;
        if(current != null ){
            CloudAPIController.getInstance().cloudService.getControllerStatus(current.getControllerId(), new Callback<W1ControllerStatus>() {
                @Override
                public void success(W1ControllerStatus w1ControllerStatus, Response response) {
                    //get current status
                    status = w1ControllerStatus;
                    // View changes are posted with runOnUiThread so they run on the main thread
                    // whatever thread delivers the callback.
                    runOnUiThread(new Runnable(){
                        public void run(){
                            TextView connStatus = (TextView)findViewById(R.id.connectionStatusTextView);
                            connStatus.setText("Connected");

                            TextView lastSeen = (TextView)findViewById(R.id.lastSeenTimeTextView);
                            // The last-seen text is a fixed string set on every successful status
                            // fetch, not a time computed from the response.
                            lastSeen.setText("< 1m ago");
                            updateUIItems();
                        }
                    });


                    // Remove the loading animation shortly after.
                    final Handler handler = new Handler(getMainLooper());
                    final Runnable r = new Runnable(){
                        public void run(){
                            findViewById(R.id.status_layout).setVisibility(View.GONE);
                            findViewById(R.id.marqueeTextView).setSelected(true);
                        }
                    };
                    handler.postDelayed(r, 500);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.d(TAG, "Failed with error"+retrofitError.toString());
                    // Shows the same layout that a successful fetch hides, so it stays visible
                    // until a later fetch succeeds.
                    runOnUiThread(new Runnable(){
                        public void run(){
                            findViewById(R.id.status_layout).setVisibility(View.VISIBLE);
                        }
                    });
                }
            });

        }
    }

    /**
     * Rebuilds every status view and the zone list from the status field; any exception, including
     * a null status before the first fetch, is caught and printed, leaving the views as far as
     * they had been updated.
     */
    void updateUIItems(){
        try {
            boolean allowRun = status.allowRun;

            RadioGroup systemOnOffRadioGroup = (RadioGroup) findViewById(R.id.icethw1StatusSystemOnOffRadioGroup);
            systemOnOffRadioGroup.setVisibility(View.VISIBLE);
            // RadioGroup.check fires change listeners, not the OnClickListeners set in onCreate,
            // so refreshing the selection here never sends an on/off command.
            systemOnOffRadioGroup.check(allowRun ? R.id.icethw1StatusSystemRadioOn : R.id.icethw1StatusSystemRadioOff);

            int maxZones = status.maxZones;
            int totalZones = status.totalZones;

            boolean useMaster = status.useMaster;
            boolean showSensor = status.useSensor1;
            TextView sensorStateLabel = (TextView) findViewById(R.id.icethw1StatusRainSensorState1);
            sensorStateLabel.setVisibility(View.VISIBLE);
            // useSensor1 drives the rain sensor views: enabled or disabled text, then wet/dry text
            // and a rain or sun icon.
            sensorStateLabel.setText(showSensor ? R.string.enabled : R.string.disabled);

            TextView sensorStateLabel2 = (TextView) findViewById(R.id.icethw1StatusRainSensorState2);
            ImageView sensorImage = (ImageView) findViewById(R.id.icethw1StatusRainSensorIcon);

            if (showSensor) {
                boolean isRaining = status.isRaining;
                sensorStateLabel2.setVisibility(View.VISIBLE);
                sensorStateLabel2.setText(isRaining ? R.string.sensor_is_wet : R.string.sensor_is_dry);
                sensorImage.setVisibility(View.VISIBLE);
                sensorImage.setImageResource(isRaining ? R.drawable.rain : R.drawable.sun);
            } else {
                // INVISIBLE rather than GONE keeps the space of the hidden views so the layout
                // does not shift.
                sensorStateLabel2.setVisibility(View.INVISIBLE);
                sensorImage.setVisibility(View.INVISIBLE);
            }

            // useSensor2 drives the flow views; the rate text is set even when hidden, for example
            // flowRate 2.5 gives "2.5 Gallons/s".
            boolean showFlow = status.useSensor2;
            double flow = status.flowRate;
            TextView flowLabelTop = (TextView) findViewById(R.id.icethw1StatusFlowSensorState);
            flowLabelTop.setVisibility(View.VISIBLE);
            flowLabelTop.setText(showFlow ? R.string.enabled : R.string.disabled);
            TextView flowLabel = (TextView) findViewById(R.id.icethw1StatusFlowRateLabel);
            flowLabel.setText(flow + " Gallons/s");
            flowLabel.setVisibility(showFlow ? View.VISIBLE : View.INVISIBLE);

            boolean running = status.running;
            Button skipButton = (Button) findViewById(R.id.icethw1StatusNextZoneButton);
            // The next-zone button only appears while the controller reports it is running.
            skipButton.setVisibility(running ? View.VISIBLE : View.INVISIBLE);

            //Program  details.
            int progNumber = status.progNumber;
            int zoneNumber = status.zoneNumber;

            TextView currentProgram = (TextView) findViewById(R.id.icethw1StatusProgramNumber);
            TextView currentZone = (TextView) findViewById(R.id.icethw1StatusZoneNumber);
            TextView currentProgramRemaining = (TextView) findViewById(R.id.icethw1StatusProgTimeRemain);
            TextView currentZoneRemaining = (TextView) findViewById(R.id.icethw1StatusZoneTimeRemain);

            // Pads single-digit numbers to two characters: 7 becomes "07", while 12 stays "12".
            String pNum = new Integer(progNumber).toString();
            if (pNum.length() == 1) {
                pNum = "0" + pNum;
            }
            String zNum = new Integer(zoneNumber).toString();
            if (zNum.length() == 1) {
                zNum = "0" + zNum;
            }
            currentProgram.setText(pNum);
            currentZone.setText(zNum);

            //Program and zone seconds Left
            long secLeft = status.progSecLeft;
            long zoneSecLeft = status.zoneSecLeft;

            String programSec = ICTimeHelper.getTimeHHMMSS(secLeft);
            String zoneSec = ICTimeHelper.getTimeHHMMSS(zoneSecLeft);

            currentProgramRemaining.setText(programSec);
            currentZoneRemaining.setText(zoneSec);

            // A non-empty zone list builds real rows from it; a null or empty list falls through
            // to placeholder rows for totalZones zones.
            List<StartTime> jsonZones = status.zones;

            //create rows
            List<StatusRow> rowsList = new ArrayList<StatusRow>();

            if (jsonZones != null && jsonZones.size() > 0) {
                Log.d(TAG, "Zones returned " + jsonZones.size());

                // The index i is the 0-based position; the zone number shown is i + 1.
                for (int i = 0; i < jsonZones.size(); i++) {

                    StartTime zone = jsonZones.get(i);

                    int statusZoneNumber = i + 1;
                    int hr = zone.getHr();
                    int min = zone.getMin();
                    boolean isRun = zone.isOn(); //this is to know is us run time for percentages.
                    boolean isOn = false; // This is to know which zone is on and which is waiting
                    boolean isWaiting = false; // This is to know which zone is on and which is waiting

                    StatusRow row = new StatusRow();
                    // Header rows are inserted before the zone at positions 0, maxZones, maxZones
                    // + 9, maxZones + 17 and maxZones + 25; for maxZones 11 these are zones 1, 12,
                    // 21, 29 and 37. The header labels are fixed ranges and do not change with
                    // maxZones.
                    if (i == 0) {
                        row.setHeader(true);
                        row.setHeaderMinRange(1);
                        // The first header ends at 10 when a master valve is used and at 11
                        // otherwise.
                        row.setHeaderMaxRange(useMaster ? 10 : 11);
                        rowsList.add(row);
                        // After adding a header a fresh row is started, so one position can add
                        // both a header row and a zone row.
                        row = new StatusRow();
                    } else if (i == maxZones) {
                        row.setHeader(true);
                        row.setHeaderMinRange(12);
                        row.setHeaderMaxRange(19);
                        rowsList.add(row);
                        row = new StatusRow();
                    } else if (i == maxZones + 8 + 1) {
                        row.setHeader(true);
                        row.setHeaderMinRange(20);
                        row.setHeaderMaxRange(27);
                        rowsList.add(row);
                        row = new StatusRow();
                    } else if (i == maxZones + 16 + 1) {
                        row.setHeader(true);
                        row.setHeaderMinRange(28);
                        row.setHeaderMaxRange(35);
                        rowsList.add(row);
                        row = new StatusRow();
                    } else if (i == maxZones + 24 + 1) {
                        row.setHeader(true);
                        row.setHeaderMinRange(36);
                        row.setHeaderMaxRange(43);
                        rowsList.add(row);
                        row = new StatusRow();
                    }

                    // With a master valve, zone maxZones + 1 gets no row; a header inserted for
                    // that position just above is still kept, e.g. maxZones 11 adds the 12 - 19
                    // header and then skips zone 12.
                    if (statusZoneNumber == maxZones + 1 && useMaster) {
                        //Disregard and continue to next.
                        continue;
                    }

                    // Classifies each zone against the running zone number: equal is on; lower, or
                    // higher with zero hours and minutes, is off; higher with a nonzero time is
                    // waiting. With zoneNumber 3, zone 1 is off, zone 3 on, zone 5 at 0:10 waiting
                    // and zone 6 at 0:00 off; with zoneNumber 0 every zone with a nonzero time
                    // shows as waiting.
                    if (statusZoneNumber == zoneNumber) {
                        isOn = true;
                    } else if (statusZoneNumber < zoneNumber ||
                            (statusZoneNumber > zoneNumber && hr == 0 && min == 0)) {
                        isWaiting = false;
                        isOn = false;
                    } else if (statusZoneNumber > zoneNumber) {
                        isWaiting = true;
                        isOn = false;
                    }

                    row.setZoneNumber(statusZoneNumber);
                    row.setHr(hr);
                    row.setMin(min);
                    row.setOn(isOn);
                    // The run flag comes from the zone's own isOn() and is stored separately from
                    // the on/waiting state computed above.
                    row.setRun(isRun);
                    row.setWaiting(isWaiting);
                    // Every row carries the same zone seconds left; only the row that is on uses
                    // it for its progress bar and remaining time.
                    row.setZoneSecLeft(zoneSecLeft);
                    // The name is looked up by position i, so the names list must be in the same
                    // order as the zones list.
                    row.setZoneName(getZoneName(i));

                    rowsList.add(row);
                }

                // Rows are swapped in all at once after the loop; the adapter fields are set
                // before the final notify so getView sees the new maxZones.
                statusRowsAdapter.clear();
                for (StatusRow row : rowsList) {
                    statusRowsAdapter.add(row);
                }

                statusRowsAdapter.setUseMaster(useMaster);
                statusRowsAdapter.setMaxZones(maxZones);
                statusRowsAdapter.setTotalZones(totalZones);

                statusRowsAdapter.notifyDataSetChanged();
            } else {
                // Builds totalZones placeholder rows with the same header and master-valve rules;
                // with totalZones 0 the list ends up empty.
                Log.d(TAG, "No zones returned. Total zones " + totalZones);
                for (int i = 0; i < totalZones; i++) {
                    int statusZoneNumber = i + 1;
                    StatusRow row = new StatusRow();
                    if (i == 0) {
                        row.setHeader(true);
                        row.setHeaderMinRange(1);
                        row.setHeaderMaxRange(useMaster ? 10 : 11);
                        rowsList.add(row);
                        row = new StatusRow();
                    } else if (i == maxZones) {
                        row.setHeader(true);
                        row.setHeaderMinRange(12);
                        row.setHeaderMaxRange(19);
                        rowsList.add(row);
                        row = new StatusRow();
                    } else if (i == maxZones + 8 + 1) {
                        row.setHeader(true);
                        row.setHeaderMinRange(20);
                        row.setHeaderMaxRange(27);
                        rowsList.add(row);
                        row = new StatusRow();
                    } else if (i == maxZones + 16 + 1) {
                        row.setHeader(true);
                        row.setHeaderMinRange(28);
                        row.setHeaderMaxRange(35);
                        rowsList.add(row);
                        row = new StatusRow();
                    } else if (i == maxZones + 24 + 1) {
                        row.setHeader(true);
                        row.setHeaderMinRange(36);
                        row.setHeaderMaxRange(43);
                        rowsList.add(row);
                        row = new StatusRow();
                    }

                    if (statusZoneNumber == maxZones + 1 && useMaster) {
                        //Disregard and continue to next.
                        continue;
                    }

                    // These are all false because we dont know where we are.
                    row.setZoneNumber(statusZoneNumber);
                    row.setHr(0);
                    row.setMin(0);
                    row.setOn(false);
                    row.setRun(true);
                    row.setWaiting(false);
                    row.setZoneSecLeft(zoneSecLeft);
                    row.setZoneName(getZoneName(i));

                    rowsList.add(row);
                }

                statusRowsAdapter.clear();
                for (StatusRow row : rowsList) {
                    statusRowsAdapter.add(row);
                }

                statusRowsAdapter.setUseMaster(useMaster);
                statusRowsAdapter.setMaxZones(maxZones);
                statusRowsAdapter.setTotalZones(totalZones);

                statusRowsAdapter.notifyDataSetChanged();

                // Clear program info
                currentProgram.setText("--");
                currentZone.setText("--");
                currentProgramRemaining.setText("--:--:--");
                currentZoneRemaining.setText("--:--:--");


            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string when the index is past the end of zNames or the stored name is null;
     * with eight names, position 10 gives "".
     */
    String getZoneName( int i){
        String zoneName = null ;
        try {
            zoneName = zNames.get(i);
            if( zoneName == null){
                zoneName= "";
            }
        } catch (IndexOutOfBoundsException e){
            zoneName = "";
        }
        return zoneName;
    }


    /**
     * Sends turnON or turnOFF for the current controller and only logs the result; the radio
     * buttons are set back to the reported state by the next updateUIItems.
     */
    void toggleDeviceOnOff(boolean turnOn){

        if(turnOn){
            Log.d(TAG, "Turn device on");
            CloudAPIController.getInstance().cloudService.turnON(CloudAPIController.getInstance().currentController.getControllerId(), new Callback<Object>() {
                @Override
                public void success(Object o, Response response) {
                    Log.d(TAG, "Turned on device");
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.d(TAG, "Failed to turn on: " + retrofitError.toString());
                }
            });
        } else {
            Log.d(TAG, "Turn device off");

            CloudAPIController.getInstance().cloudService.turnOFF(CloudAPIController.getInstance().currentController.getControllerId(), new Callback<Object>() {
                @Override
                public void success(Object o, Response response) {
                    Log.d(TAG, "Turned off device");
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.d(TAG, "Failed to turn off: " + retrofitError.toString());
                }
            });

        }
    }


    /**
     * List adapter that inflates one of two row layouts per item: a header label or a zone row
     * with progress and state views.
     */
    private class StatusListAdapter extends ArrayAdapter<StatusRow> {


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

        /**
         * getView reads only maxZones from these three fields; while it is 0 no row view is built
         * and null is returned.
         */
        private int maxZones = 0;
        private int totalZones = 0;
        private boolean useMaster = false;

        public StatusListAdapter(Context context, int textViewResourceId, ArrayList<StatusRow> items) {
            super(context, textViewResourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if(getMaxZones() == 0){
                v = null;
            }else {
                StatusRow o = getItem(position);

                // Inflate a new row when the recycled view is missing or of the wrong kind
                if (v == null
                        || (!v.getTag().toString().equals("HEADER") && !v.getTag().toString().equals("ZONE"))
                        || (o != null && o.isHeader() && v != null && v.getTag() != null && !v.getTag().toString().equals("HEADER"))
                        || (o != null && !o.isHeader() && v != null && v.getTag() != null && !v.getTag().toString().equals("ZONE"))) {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The tag set on inflation is what the recycling check above compares on the
                    // next call.
                    if (o.isHeader()) {
                        v = vi.inflate(R.layout.icethw1_status_list_row_header, null);
                        v.setTag("HEADER");
                    } else {
                        v = vi.inflate(R.layout.icethw1_status_list_row, null);
                        v.setTag("ZONE");
                    }
                }
                if (o.isHeader()) {
                    TextView zoneRangeView = (TextView) v.findViewById(R.id.icethw1StatusListRowHeaderLabel);
                    zoneRangeView.setText(o.getHeaderMinRange() + " - " + o.getHeaderMaxRange());

                } else {
                    TextView zoneNumberView = (TextView) v.findViewById(R.id.icethw1StatusRow_statusZoneMainNumber);
                    zoneNumberView.setText(new Integer(o.getZoneNumber()).toString());

                    TextView zoneNameV = (TextView) v.findViewById(R.id.icethw1StatusRow_zoneNameLabel);
                    zoneNameV.setText(o.getZoneName() == null ? "" : o.getZoneName());

                    // For the running zone the bar shows percent complete: with hr 0, min 10 the
                    // total is 600 s, and 150 s left gives (600 - 150) / 600 * 100 = 75.
                    if (o.isOn()) {
                        //Progress Bar on
                        //Percentage is Percentage complete!
                        long totalTimeProgramed = o.getHr() * 60 * 60 + o.getMin() * 60;
                        int percentComplete = (int) (((float) totalTimeProgramed - (float) o.getZoneSecLeft()) / (float) totalTimeProgramed * 100.0); //force float calculation.

                        ProgressBar progressBarV = (ProgressBar) v.findViewById(R.id.icethw1StatusRow_statusProgressBar);
                        progressBarV.setVisibility(View.VISIBLE);
                        progressBarV.setProgress(percentComplete);

                        ImageView stateBarV = (ImageView) v.findViewById(R.id.icethw1StatusRow_statusOffbar);
                        TextView stateBarLabelV = (TextView) v.findViewById(R.id.icethw1StatusRow_statusZoneStateLabel);
                        stateBarV.setVisibility(View.INVISIBLE);
                        stateBarLabelV.setVisibility(View.INVISIBLE);

                        TextView remainV = (TextView) v.findViewById(R.id.icethw1StatusRow_remainingLabel);
                        remainV.setVisibility(View.VISIBLE);
                        remainV.setText(R.string.remaining);

                        TextView hrV = (TextView) v.findViewById(R.id.icethw1StatusRow_hrLabel);
                        hrV.setVisibility(View.VISIBLE);

                        TextView hrNumV = (TextView) v.findViewById(R.id.icethw1StatusRow_hrNumLabel);
                        hrNumV.setVisibility(View.VISIBLE);
                        // Remaining hours are zoneSecLeft / 3600 and minutes zoneSecLeft / 60 %
                        // 60; 3725 s gives 1 hour and 62 % 60 = 2 minutes.
                        hrNumV.setText(ICTimeHelper.padTimeComponent(new Integer((int) (o.getZoneSecLeft() / 60 / 60)).toString()));

                        TextView minV = (TextView) v.findViewById(R.id.icethw1StatusRow_minLabel);
                        minV.setVisibility(View.VISIBLE);

                        TextView minNumV = (TextView) v.findViewById(R.id.icethw1StatusRow_minNumLabel);
                        minNumV.setVisibility(View.VISIBLE);
                        minNumV.setText(ICTimeHelper.padTimeComponent(new Integer((int) (o.getZoneSecLeft() / 60 % 60)).toString()));

                    } else if (!o.isOn() && !o.isWaiting()) {
                        //ProgressBar
                        ProgressBar progressBarV = (ProgressBar) v.findViewById(R.id.icethw1StatusRow_statusProgressBar);
                        progressBarV.setVisibility(View.INVISIBLE);

                        //State Bar
                        ImageView stateBarV = (ImageView) v.findViewById(R.id.icethw1StatusRow_statusOffbar);
                        TextView stateBarLabelV = (TextView) v.findViewById(R.id.icethw1StatusRow_statusZoneStateLabel);
                        stateBarV.setVisibility(View.VISIBLE);
                        stateBarV.setImageResource(R.drawable.offbar);
                        stateBarLabelV.setVisibility(View.VISIBLE);
                        stateBarLabelV.setText(R.string.zone_is_off);

                        TextView remainV = (TextView) v.findViewById(R.id.icethw1StatusRow_remainingLabel);
                        remainV.setVisibility(View.INVISIBLE);
                        remainV.setText(R.string.remaining);

                        TextView hrV = (TextView) v.findViewById(R.id.icethw1StatusRow_hrLabel);
                        hrV.setVisibility(View.INVISIBLE);

                        TextView hrNumV = (TextView) v.findViewById(R.id.icethw1StatusRow_hrNumLabel);
                        hrNumV.setVisibility(View.INVISIBLE);
                        hrNumV.setText(ICTimeHelper.padTimeComponent(new Integer((int) (o.getZoneSecLeft() / 60 / 60)).toString()));

                        TextView minV = (TextView) v.findViewById(R.id.icethw1StatusRow_minLabel);
                        minV.setVisibility(View.INVISIBLE);

                        TextView minNumV = (TextView) v.findViewById(R.id.icethw1StatusRow_minNumLabel);
                        minNumV.setVisibility(View.INVISIBLE);
                        minNumV.setText(ICTimeHelper.padTimeComponent(new Integer((int) (o.getZoneSecLeft() / 60 % 60)).toString()));
                    } else if (!o.isOn() && o.isWaiting()) {
                        //ProgressBar
                        ProgressBar progressBarV = (ProgressBar) v.findViewById(R.id.icethw1StatusRow_statusProgressBar);
                        progressBarV.setVisibility(View.INVISIBLE);

                        //State Bar
                        ImageView stateBarV = (ImageView) v.findViewById(R.id.icethw1StatusRow_statusOffbar);
                        TextView stateBarLabelV = (TextView) v.findViewById(R.id.icethw1StatusRow_statusZoneStateLabel);
                        stateBarV.setVisibility(View.VISIBLE);
                        stateBarV.setImageResource(R.drawable.waitingbar);
                        stateBarLabelV.setVisibility(View.VISIBLE);
                        stateBarLabelV.setText(R.string.zone_is_waiting);

                        TextView remainV = (TextView) v.findViewById(R.id.icethw1StatusRow_remainingLabel);
                        remainV.setVisibility(View.VISIBLE);
                        remainV.setText(R.string.will_run_for);

                        TextView hrV = (TextView) v.findViewById(R.id.icethw1StatusRow_hrLabel);
                        hrV.setVisibility(View.VISIBLE);

                        TextView hrNumV = (TextView) v.findViewById(R.id.icethw1StatusRow_hrNumLabel);
                        hrNumV.setVisibility(View.VISIBLE);
                        hrNumV.setText(ICTimeHelper.padTimeComponent(new Integer(o.getHr()).toString()));

                        TextView minV = (TextView) v.findViewById(R.id.icethw1StatusRow_minLabel);
                        minV.setVisibility(View.VISIBLE);

                        TextView minNumV = (TextView) v.findViewById(R.id.icethw1StatusRow_minNumLabel);
                        minNumV.setVisibility(View.VISIBLE);
                        minNumV.setText(ICTimeHelper.padTimeComponent(new Integer(o.getMin()).toString()));
                    }

                }
            }
            return v;
        }
    }

    /**
     * Tab and drawer callbacks pass straight through to the base activity.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft){
        super.onTabSelected(tab, ft);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft){
        super.onTabUnselected(tab, ft);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft){
        super.onTabReselected(tab, ft);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        super.onNavigationDrawerItemSelected(position);
    }
}
