/*
 * Presents the W1 controller's one-off run-now program as an editable list of per-zone durations
 * and sends it to the cloud service to start it. Each resume fetches the controller settings first
 * and only then the program, because building the rows needs the zone names, zone count and
 * run-time cap from the settings. handleProgramData turns these into a total-time row, block
 * header rows and zone rows in the adapter. runNow walks the adapter back, copies the edited
 * minutes into the program's zone durations and posts the update. The zone name loader runs only
 * between onResume and onPause.
 */
package com.weltavel.aicmobile.activity.cloud.w1;

import android.content.Intent;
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
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltavel.aicmobile.ConnectionErrorDialogHandler;
import com.weltavel.aicmobile.ICEthW1ZoneNameLoader;
import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.activity.cloud.ICCloudBaseActivity;
import com.weltavel.aicmobile.adapter.ICEthW1ProgramListAdapter;
import com.weltavel.aicmobile.controller.cloud.CloudAPIController;
import com.weltavel.aicmobile.fragment.NavigationDrawerFragment;
import com.weltavel.aicmobile.model.cloud.ZoneDuration;
import com.weltavel.aicmobile.model.cloud.controller.Controller;
import com.weltavel.aicmobile.model.cloud.controllerSettings.W1ControllerSettings;
import com.weltavel.aicmobile.model.cloud.program.Program;
import com.weltavel.aicmobile.row.ProgramRow;
import com.weltavel.aicmobile.row.ProgramTotalTimeRow;
import com.weltavel.aicmobile.row.ProgramZoneBlockHeaderRow;
import com.weltavel.aicmobile.row.ProgramZoneRow;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ICCloudW1RunNowActivity  extends ICCloudBaseActivity implements ConnectionErrorDialogHandler.ConnectionErrorDialogHandlerListener {

    final private static String TAG = "W1 Run Now";
    private static final int MAX_PROGRAMS = 5;
    private int maxZones;
    private int useMaster;
    private String hrRes;
    private String minRes;
    private ICEthW1ProgramListAdapter zoneListAdapter;
    private ICEthW1ZoneNameLoader zoneNameLoader;

    /**
     * Set by getSettings before handleProgramData reads it. It stays null until the first settings
     * call succeeds.
     */
    private W1ControllerSettings settings;

    /**
     * The program last loaded from the service. runNow does nothing while this is null, and it
     * edits this same object before sending it.
     */
    private Program cloudProgram;

    // Navigation Drawer fragment handling all Menus
    private NavigationDrawerFragment mNavigationDrawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.run_now);
        setContentView(R.layout.activity_cloud_w1_runnow);

        // Standard navigation mode drops the tab bar used by the list screens, and the home button
        // is shown as up.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set up the drawer.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(
                R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        hrRes = getResources().getString(R.string.hr);
        minRes = getResources().getString(R.string.min);

        init();
        // The adapter starts empty and is filled only once the program arrives. Run-now mode and
        // the list view reference are set on it before any rows exist.
        zoneListAdapter = new ICEthW1ProgramListAdapter(this, R.layout.icethw1_program_row, new ArrayList<ProgramRow>());
        zoneListAdapter.setRunNow(true);
        ListView programListV = (ListView)findViewById(R.id.icethw1RunNowList);
        programListV.setAdapter(zoneListAdapter);
        zoneListAdapter.setTheListView(programListV);

        // The list stays hidden behind the progress bar until getProgram succeeds.
        showLoading(true);

        // display user header.
        TextView marqueeTextView = (TextView) findViewById(R.id.marqueeTextView);
        marqueeTextView.setText(CloudAPIController.getInstance().userHeaderString());

        // nav menu
        ImageButton toggleButton = (ImageButton) findViewById(R.id.nav_menu_button);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNavigationDrawerFragment.toggleDrawer();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings and program are fetched again on every resume, and the rows are rebuilt from
        // them each time.
        getSettings();
        // Paired with stopUpdating in onPause, so the loader only runs while this screen is in the
        // foreground.
        zoneNameLoader.startUpdating(20);
    }

    @Override
    protected void onPause() {
        super.onPause();
        zoneNameLoader.stopUpdating();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * initialize the zone name loader
     */
    private void init ()
    {
        zoneNameLoader = new ICEthW1ZoneNameLoader();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.activity_cloud_runnow, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.programCloudRunNow:
            {
                Log.d(TAG, "Run now pressed");
                // The press still falls through to the superclass handler after runNow.
                runNow();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Retrieve the W1 controller settings from the cloud service
     */
    private void getSettings() {

        Controller controller = CloudAPIController.getInstance().currentController;
        CloudAPIController.getInstance().cloudService.getSettingsForW1(controller.getControllerId(), new Callback<W1ControllerSettings>() {
            @Override
            public void success(W1ControllerSettings w1ControllerSettings, Response response) {
                // Settings are stored before getProgram is chained, because handleProgramData
                // reads them when the program arrives.
                settings = w1ControllerSettings;
                hideCloudViews();

                getProgram();
            }
            @Override
            public void failure(RetrofitError retrofitError) {
                // An authentication failure sends the user to log in. Any other failure shows the
                // connection error.
                if( CloudAPIController.getInstance().IsAuthFailure(retrofitError) )
                {
                    presentLoginToUser();
                }
                else
                {
                    showConnectionError();
                }
            }
        });
    }

    /**
     * get the 'run now' program of the current controller from the cloud service
     */
    private void getProgram() {

        Controller controller = CloudAPIController.getInstance().currentController;
        // program number 6 (beyond the regular programs) requests the 'run now' program
        CloudAPIController.getInstance().cloudService.getProgram(controller.getControllerId(), 6, new Callback<Program>() {
            @Override
            public void success(Program program, Response response) {
                // Kept so that runNow can send the same object back with the edited durations.
                cloudProgram = program;
                handleProgramData(program);
                showLoading(false);
            }
            @Override
            public void failure(RetrofitError retrofitError) {
                // Every failure here shows the connection error. The progress bar stays visible,
                // because showLoading(false) only runs on success.
                showConnectionError();
            }
        });
    }

    /**
     * remove cloud views and enable auto-scroll
     */
    private void hideCloudViews()
    {
        // The status labels are set on the UI thread. The banner is hidden half a second later, so
        // the Connected text is briefly visible first.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // update status view
                TextView textView = (TextView) findViewById(R.id.connectionStatusTextView);
                textView.setText("Connected");

                textView = (TextView) findViewById(R.id.lastSeenTimeTextView);
                textView.setText("< 1m ago");
            }
        });

        (new Handler(getMainLooper())).postDelayed(
                new Runnable() {
                    public void run() {
                        // hide status
                        findViewById(R.id.status_layout).setVisibility(View.GONE);

                        //init rotation
                        findViewById(R.id.marqueeTextView).setSelected(true);
                    }
                }, 500L);

    }

    /**
     * generate data to populate the list view for presentation.
     *
     * @param program data regarding the program being generated
     */
    private void handleProgramData(Program program)
    {
        // The total-time row always comes first, ahead of every header and zone row.
        ArrayList<ProgramRow> rows = new ArrayList<ProgramRow>();
        ProgramTotalTimeRow totalTimeRow = new ProgramTotalTimeRow();
        rows.add(totalTimeRow);
        List<String> zNames = new ArrayList<String>();
        // If reading the names throws, zNames stays empty and every zone row gets an empty name.
        try
        {
            List<String> progZNames = settings.getZoneNames();
            for(int i=0; i<progZNames.size(); i++)
                zNames.add(progZNames.get(i));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        int maxZones = settings.getMaxZones();
        boolean useMaster = settings.isUseMaster();
        int maxZRunTime = settings.getMaxZRunTime();

        // The number of zone rows comes from the program's duration list, not from maxZones.
        int zoneCount = program.getzoneDuration().size();

        for (int i = 0; i < zoneCount; i++) {

            int zoneNr = i+1; // zone list is zero based, HW zone numbers are 1-based.

            // Headers go in before the zone row at fixed indices. With maxZones 11, they precede i
            // = 0, 11, 20, 28 and 36, labelled 1 to 10 (or 11 without a master), 12–19, 20–27,
            // 28–35 and 36–43. These labels are constants and do not follow maxZones.
            if (i == 0) {
                // add normal zone header.
                ProgramZoneBlockHeaderRow headerRow = new ProgramZoneBlockHeaderRow();
                headerRow.setHeaderMinRange(1);
                headerRow.setHeaderMaxRange(useMaster ? 10 : 11);
                rows.add(headerRow);
            } else if (i == (maxZones)) {
                // add sn1 zone header
                ProgramZoneBlockHeaderRow headerRow = new ProgramZoneBlockHeaderRow();
                headerRow.setHeaderMinRange(12);
                headerRow.setHeaderMaxRange(19);
                rows.add(headerRow);
            } else if (i == (maxZones + 8 + 1)) {
                // add sn1 zone header
                ProgramZoneBlockHeaderRow headerRow = new ProgramZoneBlockHeaderRow();
                headerRow.setHeaderMinRange(20);
                headerRow.setHeaderMaxRange(27);
                rows.add(headerRow);
            } else if (i == (maxZones + 16 + 1)) {
                // add sn1 zone header
                ProgramZoneBlockHeaderRow headerRow = new ProgramZoneBlockHeaderRow();
                headerRow.setHeaderMinRange(28);
                headerRow.setHeaderMaxRange(35);
                rows.add(headerRow);
            } else if (i == (maxZones + 24 + 1)) {
                // add sn1 zone header
                ProgramZoneBlockHeaderRow headerRow = new ProgramZoneBlockHeaderRow();
                headerRow.setHeaderMinRange(36);
                headerRow.setHeaderMaxRange(43);
                rows.add(headerRow);
            }

            // When useMaster is set, the zone numbered maxZones + 1 gets no row; with maxZones 11
            // that is zone 12. A header row falling at that index is still added.
            if ((zoneNr == maxZones + 1) && useMaster)
            {
                // master zone, ignore or add as separate.
            }
            else
            {
                String zoneName = "";
                // Zones beyond the end of the name list get an empty name.
                if (zNames != null && zNames.size() > i)
                    zoneName = zNames.get(i);

                ProgramZoneRow row = new ProgramZoneRow();
                row.setZoneNumber(zoneNr);
                row.setZoneName(zoneName);
                // Only the number, name and run-time cap are set on each row. The program's stored
                // durations are not copied into it here.
                row.setMaxMinutes(maxZRunTime);
                rows.add(row);
            }

        }

        // The adapter's contents are replaced wholesale, and then a single change notification
        // redraws the list.
        zoneListAdapter.clear();
        for (ProgramRow r : rows) {
            zoneListAdapter.add(r);
        }
        zoneListAdapter.notifyDataSetChanged();
    }

    /**
     * indicate whether loading graphic should be present
     *
     * @param loading flag which defines whether or not a loading indicator is presented
     */
    private void showLoading(boolean loading)
    {
        ListView zoneListV = (ListView)findViewById(R.id.icethw1RunNowList);
        ProgressBar mainProgressBar = (ProgressBar)findViewById(R.id.icethw1RunNowProgramLoadingProgress);

        if (loading)
        {
            // INVISIBLE rather than GONE keeps the list's space in the layout while the progress
            // bar shows.
            zoneListV.setVisibility(View.INVISIBLE);
            mainProgressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            zoneListV.setVisibility(View.VISIBLE);
            mainProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /*
     * Run a one-off program, normally called only from within the 'Run Now' tab
     */
    private void runNow() {
        // Until a program has loaded there is nothing to send, so the press is ignored.
        if (cloudProgram != null)
        {
            showLoading(true);
            Program program = cloudProgram;
            // Number 6 addresses the run-now program. The two flags mark it as allowed to run and
            // as starting immediately.
            program.setProgramNumber(6);
            program.setAllowRun(true);
            program.setRunNow(true);

            // update the program object with the data from the adapter, as this might have changed in the 'run now' tab
            int numZones = program.getzoneDuration().size();

            // Each zone row's 1-based zone number is turned back into a duration index, so the
            // master zone, which has no row, keeps its entry. For example, zone 13 is index 12.
            for (int i = 0; i < zoneListAdapter.getCount(); i++)
            {
                ProgramRow row = zoneListAdapter.getItem(i);
                if (row instanceof ProgramZoneRow)
                {
                    ProgramZoneRow zoneRow = (ProgramZoneRow)row;
                    // Row minutes are split into hours and minutes, so 135 becomes 2 hr and 15
                    // min.
                    int minutes = zoneRow.getMinutes() % 60;
                    int hours = zoneRow.getMinutes() / 60;

                    int index = zoneRow.getZoneNumber() - 1;
                    // Rows past the end of the program's durations get a new entry appended.
                    // Earlier rows update the existing entry in place.
                    if (index >= numZones)
                    {
                        ZoneDuration zoneDuration = new ZoneDuration();
                        zoneDuration.setMin(minutes);
                        zoneDuration.setHr(hours);
                        program.getzoneDuration().add(zoneDuration);
                    }
                    else
                    {
                        ZoneDuration zoneDuration = program.getzoneDuration().get(index);
                        zoneDuration.setMin(minutes);
                        zoneDuration.setHr(hours);
                    }

                }
            }

            // On success the user is taken to the status screen. A failure shows the connection
            // error, and the progress bar stays up.
            CloudAPIController.getInstance().cloudService.updateProgram(program.programAsHTTPParams(), new Callback<Object>() {
                @Override
                public void success(Object o, Response response) {
                    Intent dashboardIntent = new Intent(ICCloudW1RunNowActivity.this, ICCloudW1StatusActivity.class);
                    startActivity(dashboardIntent);
                }
                @Override
                public void failure(RetrofitError retrofitError) {
                    showConnectionError();
                }
            });
        }
    }
}
