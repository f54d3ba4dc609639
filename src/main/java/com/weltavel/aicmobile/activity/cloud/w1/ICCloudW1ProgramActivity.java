/*
 * Shows and edits one irrigation program of a cloud-connected W1 controller. On create it reads
 * the program position from the intent, then loadRequiredData fetches the controller settings
 * (zone count, master flag, maximum run time, zone names) and only after that fetches the program.
 * processProgramData turns the program into list rows for the adapter, and the start times into a
 * bundle. Saving or run-now reads the rows and that bundle back into the same Program object
 * before sending it. A login broadcast receiver restarts the fetch chain after re-authentication.
 */
package com.weltavel.aicmobile.activity.cloud.w1;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.weltavel.aicmobile.ICEthW1ZoneNameLoader;
import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.activity.DeviceListActivity;
import com.weltavel.aicmobile.activity.cloud.ICCloudBaseActivity;
import com.weltavel.aicmobile.adapter.ICCloudW1ProgramListAdapter;
import com.weltavel.aicmobile.controller.cloud.CloudAPIController;
import com.weltavel.aicmobile.fragment.NavigationDrawerFragment;
import com.weltavel.aicmobile.model.StartTime;
import com.weltavel.aicmobile.model.cloud.ExpansionBlock;
import com.weltavel.aicmobile.model.cloud.ZoneDuration;
import com.weltavel.aicmobile.model.cloud.controller.Controller;
import com.weltavel.aicmobile.model.cloud.controllerSettings.W1ControllerSettings;
import com.weltavel.aicmobile.model.cloud.program.Program;
import com.weltavel.aicmobile.row.ProgramRow;
import com.weltavel.aicmobile.row.ProgramTopSectionRow;
import com.weltavel.aicmobile.row.ProgramTotalTimeRow;
import com.weltavel.aicmobile.row.ProgramZoneBlockHeaderRow;
import com.weltavel.aicmobile.row.ProgramZoneRow;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ICCloudW1ProgramActivity extends ICCloudBaseActivity {

    private static final String TAG = "ProgramActivity";

    public static final int GET_TIMES = 0;
    private Bundle startTimesBundle;

    /* Navigation drawer */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /* Navigation drawer variables end */


    /*
    * Cloud variables
    * */
    private Program cloudProgram;
    /**
     * Zero-based position taken from the intent extra "position" (defaults to -1); the cloud API
     * and the title use it plus one.
     */
    private int programIndex;
    /**
     * Set from the controller settings; when true the first block header ends at 10 and the zone
     * just after maxZones gets no row.
     */
    private boolean useMaster = false;
    /**
     * Default until the settings call replaces it; processProgramData uses it to place the block
     * headers.
     */
    private int maxZones = 11;
    private List<ExpansionBlock> expBlocks = null;
    /**
     * Filled from the settings response; the program's zone list is cut to this many entries, so
     * it has to be loaded before getPrograms runs.
     */
    private ArrayList<String> zNames = new ArrayList<String>();
    private W1ControllerSettings settings;
    /**
     * Upper limit handed to every zone row; the default of 60 holds until the settings arrive.
     */
    private int maxZRunTime=60;
    /**
     * Used both as the program-number threshold for the menu choice and as the number of
     * start-time entries copied back on save.
     */
    private static final int MAX_PROGRAMS = 5;
    /* End local variables */

    private String hrRes;
    private String minRes;
    private String progRes;

    /**
     * Holds the rows built by processProgramData; updateProgramFromViews later reads the edited
     * values back out of it.
     */
    private ICCloudW1ProgramListAdapter zoneListAdapter;
    private ICEthW1ZoneNameLoader zoneNameLoader;

    // Reloads data after login, or returns to the device list when login is canceled.
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("logged_in".equals(action))
            {
                loadRequiredData();
            }
            else if ("canceled".equals(action))
            {
                Intent rootActivity = new Intent(ICCloudW1ProgramActivity.this, DeviceListActivity.class);
                rootActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(rootActivity);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setTitle(R.string.program);

        this.setContentView(R.layout.activity_cloud_w1_program);

        this.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        /*** navigation drawer related code ****/
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        /*** end: navigation drawer related code ***/

        hrRes = this.getResources().getString(R.string.hr);
        minRes = this.getResources().getString(R.string.min);
        progRes = this.getResources().getString(R.string.program);

        this.showLoading(true);

        // A missing extra yields -1, which gives a title of "Program 0" and makes
        // processProgramData build no rows.
        this.programIndex = this.getIntent().getIntExtra("position", -1);
        this.setTitle(progRes + " " + (this.programIndex+1));

        // Registered here and unregistered in onDestroy, so login results are received for the
        // whole life of the activity.
        IntentFilter filter = new IntentFilter("logged_in");
        filter.addAction("canceled");
        this.registerReceiver(loginReceiver, filter);

        // Creates zoneNameLoader; this must happen before onResume, which starts it.
        this.init();

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        zoneListAdapter = new ICCloudW1ProgramListAdapter(this, R.layout.icethw1_program_row, new ArrayList<ProgramRow>());
        zoneListAdapter.setRunNow(false);
        zoneListAdapter.setProgramIndex(this.programIndex);
        zoneListAdapter.setParentActivity(this);
        ListView programListV = (ListView) this.findViewById(R.id.icethw1ProgramList);
        programListV.setAdapter(zoneListAdapter);
        zoneListAdapter.setTheListView(programListV);

        TextView marqueeTextView = (TextView)findViewById(R.id.marqueeTextView);
        marqueeTextView.setText(CloudAPIController.getInstance().userHeaderString());

        ImageButton toggleButton = (ImageButton)findViewById(R.id.nav_menu_button);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNavigationDrawerFragment.toggleDrawer();
            }
        });

        // The first fetch of the settings-then-program chain; the loading spinner shown above
        // stays up until the program arrives or fails.
        this.loadRequiredData();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Started and stopped in step with onResume/onPause, so updates run only while the
        // activity is in the foreground.
        zoneNameLoader.startUpdating(20);
    }

    @Override
    public void onPause() {
        super.onPause();

        zoneNameLoader.stopUpdating();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.unregisterReceiver(loginReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu)
    {
        // Indices above MAX_PROGRAMS get the run-now menu; indices 0 to 5 get the regular program
        // menu.
        boolean isRunNowProgram = this.programIndex > MAX_PROGRAMS;
        if(isRunNowProgram)
            getSupportMenuInflater().inflate(R.menu.activity_cloud_runnow, menu);
        else
            getSupportMenuInflater().inflate(R.menu.activity_cloud_program, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.programMenuSave:
                this.saveProgram();
                break;
            case R.id.programRunNow:
                this.runNowProgram();
                break;
            case R.id.programCloudRefresh:
                this.getPrograms();
                break;
        }

        // Handled items still fall through to the superclass so that any base handling, such as
        // home/up, keeps working.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(resultCode == Activity.RESULT_OK)
        {
            // The GET_TIMES result carries the edited start times under "starts"; they replace the
            // current bundle, which the next save then reads.
            if(requestCode == GET_TIMES)
            {
                if(data != null)
                {
                    Bundle extras = data.getExtras();
                    Bundle dataBundle = extras.getBundle("starts");
                    this.setStartTimesBundle(dataBundle);
                }
            }
        }
    }

    private void init()
    {
        zoneNameLoader = new ICEthW1ZoneNameLoader();
    }

    private void loadRequiredData()
    {
        //1. Fetch cloud controller settings.
        Controller activeController = CloudAPIController.getInstance().currentController;
        // The program fetch starts only from this success callback, so the zone count, master flag
        // and zone names are set before rows are built.
        CloudAPIController.getInstance().cloudService.getSettingsForW1(activeController.getControllerId(), new Callback<W1ControllerSettings>() {
            @Override
            public void success(W1ControllerSettings w1ControllerSettings, Response response) {
                settings = w1ControllerSettings;
                maxZones = settings.getMaxZones();
                useMaster = settings.isUseMaster();
                maxZRunTime = settings.getMaxZRunTime();

                //Reset all connection/update views.
                hideCloudViews();

                //Populate zone names
                w1ControllerSettings.getZoneNames();
                if(w1ControllerSettings.getZoneNames()!=null)
                {
                    // The names of an earlier load are dropped first; the list size then sets how
                    // many zones get rows.
                    zNames.clear();
                    for (String zn: w1ControllerSettings.getZoneNames())
                    {
                        zNames.add(zn);
                    }
                }


                expBlocks = w1ControllerSettings.getExpBlocks();

                getPrograms();
            }

            @Override
            public void failure(RetrofitError retrofitError) {

                // Auth failure: send user to login.
                if(CloudAPIController.getInstance().IsAuthFailure(retrofitError))
                {
                    // Login is shown instead of an error; a later "logged_in" broadcast reaches
                    // loginReceiver and runs this method again.
                    presentLoginToUser();
                    return;
                }

                showConnectionError();
            }
        });
    }

    private void hideCloudViews()
    {

        // The text is set on the UI thread because the callback may arrive off it.
        this.runOnUiThread(new Runnable() {
            public void run() {
                TextView connected = (TextView)findViewById(R.id.connectionStatusTextView);
                connected.setText("Connected"); //TODO: min localization
                TextView lastSeen = (TextView)findViewById(R.id.lastSeenTimeTextView);
                lastSeen.setText("< 1m ago"); //TODO: min localization
            }
        });

        Handler h = new Handler(getMainLooper());
        Runnable r = new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.status_layout).setVisibility(View.GONE);
                findViewById(R.id.marqueeTextView).setSelected(true);
            }
        };
        // The status bar is hidden 500 ms later; selecting the marquee TextView is what lets its
        // text scroll.
        h.postDelayed(r, 500);
    }

    private void getPrograms() {

        this.showLoading(true);

        Controller activeController = CloudAPIController.getInstance().currentController;
        // The API numbers programs from one, so position 0 asks for program 1.
        CloudAPIController.getInstance().cloudService.getProgram(activeController.getControllerId(), this.programIndex+1, new Callback<Program>() {
            @Override
            public void success(Program program, Response response) {

                cloudProgram = program;
                // Rows are rebuilt from the response, and cloudProgram is kept as the object that
                // save and run-now later change and send back.
                processProgramData(program);
                showLoading(false);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                showLoading(false);
                showConnectionError();
            }
        });
    }

    private void processProgramData(Program program)
    {
        // Other indices leave the list untouched; the caller still hides the spinner afterwards.
        if(this.programIndex< 0 || this.programIndex > MAX_PROGRAMS) // only program indices 0..5 are shown
            return;

        ArrayList<ProgramRow> rows = new ArrayList<ProgramRow>();

        // top section
        ProgramTopSectionRow row = new ProgramTopSectionRow(); //W1
        program.getId();

        boolean pAllowRun = program.isAllowRun();
        row.setProgramOn(pAllowRun);

        Program.DaysToRun daysToRun = program.getDaysToRun();
        row.setMonOn(daysToRun.isMon());
        row.setTueOn(daysToRun.isTue());
        row.setWedOn(daysToRun.isWed());
        row.setThuOn(daysToRun.isThu());
        row.setFriOn(daysToRun.isFri());
        row.setSatOn(daysToRun.isSat());
        row.setSunOn(daysToRun.isSun());

        Program.EvenOdd pEvenOdd = program.getEvenOdd();
        boolean pIsEven = pEvenOdd.isEven();
        boolean pIsEvenOddUse = pEvenOdd.isUse();

        row.setEven(pIsEven);
        row.setUseEvenOdd(pIsEvenOddUse);

        int pEveryNDays= program.getEveryNDays();
        row.setEveryXDaysNumber(pEveryNDays);

        // Rebuilt on every load, with one inner bundle per start time under keys "start0",
        // "start1" and so on, each holding "hr", "min" and "isOn"; the start-times editor and
        // updateProgramFromViews share this layout.
        startTimesBundle = new Bundle();

        List<StartTime> pStartTimes = program.getStartTimes();
        for(int i=0;i<pStartTimes.size();i++)
        {
            Bundle b = new Bundle();
            StartTime pStart = pStartTimes.get(i);
            int pStHr = pStart.getHr();
            int pStMin= pStart.getMin();
            boolean pStIsOn = pStart.isOn();
            b.putInt("hr", pStHr);
            b.putInt("min",pStMin);
            b.putBoolean("isOn",pStIsOn);
            this.startTimesBundle.putBundle("start"+i, b);
        }

        rows.add(row);

        //Total time row
        ProgramTotalTimeRow totalRow = new ProgramTotalTimeRow();
        // The total-time row follows the top section and comes before the zone block headers and
        // rows.
        rows.add(totalRow);

        // Zones:
        List<ZoneDuration> pZoneDurations = program.getzoneDuration();


        // Index i is the zero-based zone; each zone row keeps zoneNumber = i + 1, which
        // updateProgramFromViews turns back into a list index.
        for(int i=0;i<pZoneDurations.size();i++)
        {
            ZoneDuration pZoneDur = pZoneDurations.get(i);

            int pZHr = pZoneDur.getHr();
            int pZMin= pZoneDur.getMin();

            int zoneNumber = i+1;

            boolean isValidZone = (zoneNumber <= this.zNames.size());



            // Zones past the number of loaded names get no header and no row; with 8 names,
            // durations 9 and up are dropped.
            if(!isValidZone)
                continue;

            //TODO: Zone header condition.
            //first block:
            if(i==0)
            {
                // The first block covers zones 1 to 11, or 1 to 10 when the master flag is on.
                ProgramZoneBlockHeaderRow headerRow = new ProgramZoneBlockHeaderRow();
                headerRow.setHeaderMinRange(1);
                headerRow.setHeaderMaxRange((this.useMaster)?10:11);
                rows.add(headerRow);
            }
            else if(i == this.maxZones)
            {
                ProgramZoneBlockHeaderRow headerRow = new ProgramZoneBlockHeaderRow();
                headerRow.setHeaderMinRange(12);
                headerRow.setHeaderMaxRange(19);
                rows.add(headerRow);
            }
            else if(i == this.maxZones+8+1)
            {
                ProgramZoneBlockHeaderRow headerRow = new ProgramZoneBlockHeaderRow();
                headerRow.setHeaderMinRange(20);
                headerRow.setHeaderMaxRange(27);
                rows.add(headerRow);
            }
            else if(i == this.maxZones+16+1)
            {
                ProgramZoneBlockHeaderRow headerRow = new ProgramZoneBlockHeaderRow();
                headerRow.setHeaderMinRange(28);
                headerRow.setHeaderMaxRange(35);
                rows.add(headerRow);
            }
            else if(i == this.maxZones+24+1)
            {
                ProgramZoneBlockHeaderRow headerRow = new ProgramZoneBlockHeaderRow();
                headerRow.setHeaderMinRange(36);
                headerRow.setHeaderMaxRange(43);
                rows.add(headerRow);
            }

            // The check comes after the header code, so the header before index maxZones is still
            // added even when this zone's row is skipped; with maxZones 11 and the master flag on,
            // zone 12 gets a header but no row.
            boolean skipZoneRow = ( (zoneNumber == (this.maxZones + 1)) && this.useMaster);
            if(skipZoneRow)
            {
                continue;
            }

            ProgramZoneRow zRow = new ProgramZoneRow();

            String zoneName = (zNames!=null && zNames.size()>i)?zNames.get(i):"";
            zRow.setZoneNumber(zoneNumber);
            zRow.setZoneName(zoneName);
            // The duration is stored as total minutes; 1 hr 15 min becomes 75.
            int totalRunTime = (pZHr*(60))+pZMin;
            zRow.setMinutes(totalRunTime);
            zRow.setMaxMinutes(this.maxZRunTime);


            rows.add(zRow);


        }




        // The old rows are cleared first, so a refresh replaces the list instead of adding to it.
        zoneListAdapter.clear();
        for(ProgramRow r : rows)
        {
            zoneListAdapter.add(r);
        }




        this.showLoading(false);


    }

    private void showLoading(boolean isLoading)
    {
        // Both views are looked up on each call; INVISIBLE keeps the list's layout space while the
        // spinner shows.
        ListView zoneListV = (ListView) this.findViewById(R.id.icethw1ProgramList);
        ProgressBar mainProgressBar = (ProgressBar) this.findViewById(R.id.icethw1ProgramLoadingProgress);

        if(isLoading)
        {
            zoneListV.setVisibility(View.INVISIBLE);
            mainProgressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            zoneListV.setVisibility(View.VISIBLE);
            mainProgressBar.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Exposes the bundle as last built by processProgramData or replaced by onActivityResult.
     */
    public Bundle getStartTimesBundle()
    {
        return this.startTimesBundle;
    }

    private void setStartTimesBundle(Bundle b)
    {
        this.startTimesBundle = b;
    }

    /**
     * Writes the adapter's edited row state back into cloudProgram in place. It needs a loaded
     * program, and it needs start times for keys "start0" to "start4" with at least five StartTime
     * entries.
     */
    private void updateProgramFromViews()
    {

        for(int i=0; i<this.zoneListAdapter.getCount(); i++)
        {
            ProgramRow row = this.zoneListAdapter.getItem(i);
            if(row instanceof ProgramTopSectionRow)
            {
                ProgramTopSectionRow r = (ProgramTopSectionRow)row;
                this.cloudProgram.setAllowRun(r.isProgramOn());

                Program.DaysToRun daysToRun = this.cloudProgram.getDaysToRun();
                daysToRun.setMon(r.isMonOn());
                daysToRun.setTue(r.isTueOn());
                daysToRun.setWed(r.isWedOn());
                daysToRun.setThu(r.isThuOn());
                daysToRun.setFri(r.isFriOn());
                daysToRun.setSat(r.isSatOn());
                daysToRun.setSun(r.isSunOn());

                Program.EvenOdd evenOdd = this.cloudProgram.getEvenOdd();
                evenOdd.setUse(r.isUseEvenOdd());
                evenOdd.setEven(r.isEven());

                // set the 'every x days' data
                cloudProgram.setEveryNDays(r.getEveryXDaysNumber());
            }
            else if(row instanceof ProgramZoneRow)
            {
                ProgramZoneRow r = (ProgramZoneRow)row;
                Log.d(TAG, String.valueOf(r.getZoneNumber()));
                // zoneNumber minus one points to the same zoneDuration entry the row was built
                // from, so rows skipped for master or missing names leave their durations
                // unchanged.
                ZoneDuration zoneDuration = this.cloudProgram.getzoneDuration().get(r.getZoneNumber()-1);
                // Splits total minutes back into hours and minutes; 75 becomes 1 hr 15 min, the
                // reverse of the load step.
                zoneDuration.setHr(r.getMinutes()/60);
                zoneDuration.setMin(r.getMinutes()%60);
            }
        }


        // Start times are matched by position: bundle "start" + i goes into list entry i, for i
        // from 0 to 4.
        for(int i=0; i<MAX_PROGRAMS; i++)
        {
            Bundle b = this.startTimesBundle.getBundle("start"+i);
            int hr = b.getInt("hr");
            int min= b.getInt("min");
            boolean isOn = b.getBoolean("isOn");
            StartTime startTime = this.cloudProgram.getStartTimes().get(i);
            startTime.setHr(hr);
            startTime.setMin(min);
            startTime.setOn(isOn);
        }
    }

    /**
     * The view state is copied into cloudProgram before the run-now flag is set, and only then is
     * it sent; save and run-now differ only in that flag.
     */
    private void saveProgram()
    {
        // Until a program has loaded there is nothing to send, so the press is ignored.
        if (this.cloudProgram == null)
            return;
        this.showLoading(true);
        this.updateProgramFromViews();
        this.cloudProgram.setRunNow(false);
        this.updateProgramOnCloud();
    }

    private void runNowProgram()
    {
        if (this.cloudProgram == null)
            return;
        this.showLoading(true);
        this.updateProgramFromViews();
        this.cloudProgram.setRunNow(true);
        this.updateProgramOnCloud();
    }

    private void updateProgramOnCloud()
    {
        // The whole program is sent as HTTP parameters, built from cloudProgram after
        // updateProgramFromViews has changed it.
        CloudAPIController.getInstance().cloudService.updateProgram(this.cloudProgram.programAsHTTPParams(), new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                //TODO: update runnow state
                showLoading(false);

                // Only a run-now request opens the status screen; a plain save stays on this
                // screen.
                if(cloudProgram.isRunNow())
                {
                    Intent i  = new Intent(ICCloudW1ProgramActivity.this, ICCloudW1StatusActivity.class);
                    startActivity(i);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {

                // Zone-name updates stop on a failed upload and are started again only by the next
                // onResume.
                zoneNameLoader.stopUpdating();
                showLoading(false);
                //TODO: Auth failure. Send user to login.
                showConnectionError();

            }
        });
    }
}
