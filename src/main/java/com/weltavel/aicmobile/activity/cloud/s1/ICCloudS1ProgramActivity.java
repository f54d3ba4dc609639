/*
 * Shows and edits one watering program of an S1 controller through the cloud service, using ten
 * zone sliders, day checkboxes, even/odd and every-N-days choices, and a set of start times. On
 * create it builds the zone view lists, then asks for the controller settings; when those arrive
 * it fetches the program and fills the views from it. Each slider's value is a run time in
 * minutes, and the zone labels and the total are rebuilt from the sliders whenever one moves.
 * Saving or running now copies the views back into the cached program and posts it. A login
 * broadcast restarts the load, and a canceled login sends the user back to the device list.
 */
package com.weltavel.aicmobile.activity.cloud.s1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltavel.aicmobile.IrrigationCaddyApplication;
import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.activity.DeviceListActivity;
import com.weltavel.aicmobile.activity.LoginActivity;
import com.weltavel.aicmobile.activity.ProgramStartTimesActivity;
import com.weltavel.aicmobile.activity.cloud.ICCloudBaseActivity;
import com.weltavel.aicmobile.controller.cloud.CloudAPIController;
import com.weltavel.aicmobile.fragment.NavigationDrawerFragment;
import com.weltavel.aicmobile.model.StartTime;
import com.weltavel.aicmobile.model.cloud.ExpansionBlock;
import com.weltavel.aicmobile.model.cloud.ZoneDuration;
import com.weltavel.aicmobile.model.cloud.controller.Controller;
import com.weltavel.aicmobile.model.cloud.controllerSettings.S1ControllerSettings;
import com.weltavel.aicmobile.model.cloud.program.Program;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ICCloudS1ProgramActivity extends ICCloudBaseActivity {

    private static final String TAG = "S1ProgramActivity";

    /**
     * Highest program index that this screen fills from the cloud; an index above it gets the
     * run-now menu, and handleProgramData ignores its data.
     */
    private static final int MAX_PROGRAMS = 3;
    /**
     * Request code for the start-times screen, matched again in onActivityResult.
     */
    private static final int GET_TIMES = 0;

    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Zero-based program index from the launching intent, or -1 when none was passed; the cloud
     * request uses programIndex + 1.
     */
    private int programIndex;
    private boolean useMaster = false;
    /**
     * Starts at 11 and is replaced by the controller settings' value before any program data is
     * read.
     */
    private int maxZones = 11;
    private String hrRes;
    private String minRes;
    private String progRes;

    private RadioGroup evenOddControl;
    private RadioGroup everyXDaysControl;

    private S1ControllerSettings settings;
    private List<ExpansionBlock> expBlocks = null;
    /**
     * Zone names by zone index, merged from the controller settings and read through getZoneName.
     */
    private ArrayList<String> zNames = new ArrayList<String>();
    private ArrayList<TextView> zoneNameLabels;
    private ArrayList<TextView> maxZoneLabels;
    private ArrayList<TextView> zoneTimeLabels;
    private ArrayList<SeekBar> sliders;
    private int maxZRunTime = 60;

    /**
     * One nested bundle per start time under the keys "start0", "start1", and so on, each holding
     * "hr", "min" and "isOn". It is built from the loaded program, replaced by the start-times
     * screen's result, and read back when saving.
     */
    private Bundle startTimesBundle;
    /**
     * Last program returned by the cloud. Saving changes this object in place and sends it, so
     * save and run-now need a load to have succeeded first.
     */
    private Program cloudProgram;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.program);
        setContentView(R.layout.activity_cloud_s1_program);
        hrRes = getResources().getString(R.string.hr);
        minRes = getResources().getString(R.string.min);
        progRes = getResources().getString(R.string.program);

        // nav menu
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        // set program number
        programIndex = getIntent().getIntExtra("position", -1);
        setTitle(progRes + " " + (programIndex + 1));

        evenOddControl = (RadioGroup) findViewById(R.id.programEvenOddOnOffControl);
        everyXDaysControl = (RadioGroup) findViewById(R.id.programEveryXDaysOnOffControl);

        // toggle even/odd showing of sub controls
        evenOddControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton myView = (RadioButton)findViewById(R.id.programEvenOddRadioOn);
                RadioGroup subControl = (RadioGroup)findViewById(R.id.programEvenOddGroup);
                subControl.setVisibility(myView.isChecked() ? View.VISIBLE : View.INVISIBLE);
                if (myView.isChecked())
                    ((RadioGroup) findViewById(R.id.programEveryXDaysOnOffControl)).check(R.id.programEveryXOffRadio);

            }
        });

        // toggle every X days showing of sub controls
        everyXDaysControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Spinner myView = (Spinner)findViewById(R.id.programEveryXSpinner);
                RadioButton subControl = (RadioButton)findViewById(R.id.programEveryXOnRadio);
                myView.setVisibility(subControl.isChecked() ? View.VISIBLE : View.INVISIBLE);
                if ( subControl.isChecked())
                    ((RadioGroup) findViewById(R.id.programEvenOddOnOffControl)).check(R.id.programEvenOddRadioOff);

            }
        });

        // show program start times
        ImageView disclosureIndicator = (ImageView)findViewById(R.id.programStartTimesDisclosure);
        // Hands the current start times and the program index, as a string, to the start-times
        // screen; the edited set comes back through onActivityResult.
        disclosureIndicator.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ICCloudS1ProgramActivity.this, ProgramStartTimesActivity.class);
                intent.putExtra("starts", getStartTimesBundle());
                intent.putExtra("program", Integer.toString(programIndex));
                startActivityForResult(intent, GET_TIMES);
            }
        });

        // Login outcomes arrive as broadcasts; the receiver stays registered until onDestroy.
        IntentFilter filter = new IntentFilter(LoginActivity.LOGGED_IN);
        filter.addAction(LoginActivity.LOGIN_CANCELED);
        registerReceiver(loginReceiver, filter);

        // Builds the slider and label lists. It must run before getStatus, because the network
        // callbacks write to these lists.
        init();

        // hook up home button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initialize everyXXDays spinner
        Spinner spinner = (Spinner) findViewById(R.id.programEveryXSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.everyXDaysOptions, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // set the text on the marquee view
        TextView marqueeTextView = (TextView)findViewById(R.id.marqueeTextView);
        marqueeTextView.setText(CloudAPIController.getInstance().userHeaderString());

        // menu and navigation
        ImageButton toggleButton = (ImageButton)findViewById(R.id.nav_menu_button);
        toggleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                mNavigationDrawerFragment.toggleDrawer();
            }
        });

        // kick off the initiation task
        getStatus();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Each time the screen returns to the front, the application-wide tab index and the action
        // bar selection are set again.
        super.onResume();
        ((IrrigationCaddyApplication)getApplicationContext()).setSelectedTabIndex(3);
        getSupportActionBar().setSelectedNavigationItem(2);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(loginReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
         if (programIndex > MAX_PROGRAMS) {
            getSupportMenuInflater().inflate(R.menu.activity_cloud_runnow, menu);
        } else {
            getSupportMenuInflater().inflate(R.menu.activity_cloud_program, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.programCloudRefresh:
                loadProgramData();
                break;

            case R.id.programMenuSave:
                saveProgram();
                break;

            case R.id.programRunNow:
                runNowProgram();
                break;
            default:
                break;
        }
        // The base class still sees every item, including the home button.
        return super.onOptionsItemSelected(item);
    }

    // private methods

    private void getStatus() {
        // get the current controller
        Controller currentController = CloudAPIController.getInstance().currentController;
        CloudAPIController.getInstance().cloudService.getSettingsForS1(currentController.getControllerId(), new Callback<S1ControllerSettings>() {

            @Override
            public void success(S1ControllerSettings s1ControllerSettings, Response response) {
                settings = s1ControllerSettings;
                // Zone names the controller reports; a null list leaves zNames as it was. A
                // slot not stored yet is added even for a null or empty name, so later names
                // keep their zone.
                List<String> zoneNames = settings.getZoneNames();
                if (zoneNames != null) {
                    int i = 0;
                    for (String zoneName : zoneNames) {
                        String zn = getZoneName(i);
                        if (i >= zNames.size() || zoneName != null && !zoneName.equals(zn)) {
                            if (i < zNames.size()) {
                                zNames.set(i, zoneName);
                            } else {
                                zNames.add(zoneName);
                            }
                        }
                        i++;
                    }
                }
                updateZoneNames();
                maxZones = settings.getMaxZones();

                // fill controller connection info
                TextView myView = (TextView)findViewById(R.id.connectionStatusTextView);
                myView.setText("Connected");

                myView = (TextView)findViewById(R.id.lastSeenTimeTextView);
                myView.setText("< 1m ago");

                // disable the spinner and show the main control views
                Handler refresh = new Handler(getMainLooper());
                refresh.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        findViewById(R.id.status_layout).setVisibility(View.GONE);
                        findViewById(R.id.programLoadingProgress).setVisibility(View.GONE);

                        // enable the marquee
                        ((TextView)findViewById(R.id.marqueeTextView)).setSelected(true);

                    }

                }, 500);

                // load the program info
                loadProgramData();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.d(TAG, "Failed with error" + retrofitError.toString());
                // show spinner and loading view
                findViewById(R.id.status_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.programLoadingProgress).setVisibility(View.VISIBLE);

                // An authentication failure leads to the login prompt, whose "logged_in" broadcast
                // calls getStatus again; any other error shows the connection error.
                if (CloudAPIController.getInstance().IsAuthFailure(retrofitError))
                    presentLoginToUser();
                else
                    showConnectionError();
            }

        });
    }

    /**
     * Sets label i to getZoneName(i) for each of the ten name labels; the null check skips the
     * work if the labels have not been built.
     */
    void updateZoneNames() {
        int i = 0;
        if (zoneNameLabels != null) {
            for (TextView zn : zoneNameLabels) {
                zn.setText(getZoneName(i++));
            }
        }
    }

    /**
     * Never returns null: a null entry or an index past the end of zNames gives "". For example,
     * with zNames empty, getZoneName(3) returns "".
     */
    String getZoneName(int idx) {
        String ret = null;
        try {
            ret = zNames.get(idx);
            if (ret == null)
                ret = "";
        } catch (IndexOutOfBoundsException e) {
            ret = "";
        }
        return ret;
    }

    /**
     * Fetches program number programIndex + 1 (index 0 asks for program 1). On success it caches
     * the result in cloudProgram, which save and run-now later change.
     */
    private void loadProgramData() {
        showLoading(true);
        Controller currentController = CloudAPIController.getInstance().currentController;
        CloudAPIController.getInstance().cloudService.getProgram(currentController.getControllerId(), programIndex + 1, new Callback<Program>() {
            @Override
            public void success(Program program, Response response) {
                showLoading(false);
                cloudProgram = program;
                handleProgramData(program);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                showLoading(false);
                // network errors carry no response
                Response errorResponse = retrofitError.getResponse();
                // A network error has no response, so the error's own text is logged instead of a
                // body.
                Log.d(TAG, "Failed to load program " + (errorResponse != null ? String.valueOf(errorResponse.getBody()) : retrofitError.toString()));
                showConnectionError();
            }
        });
    }

    /**
     * Copies a fetched program into the views: the on/off state, the weekdays, even/odd,
     * every-N-days, the start-times bundle and the zone sliders, then the total.
     */
    private void handleProgramData(Program program) {
        if (programIndex < 0 || programIndex > MAX_PROGRAMS) return;

        boolean pAllowRun = program.isAllowRun();
        RadioButton pOnControl = (RadioButton)findViewById(R.id.programOnControl);
        pOnControl.setChecked(pAllowRun);

        Program.DaysToRun daysToRun = program.getDaysToRun();
        CheckBox dayCheck = (CheckBox)findViewById(R.id.programMonCheck);
        dayCheck.setChecked(daysToRun.isMon());
        dayCheck = (CheckBox)findViewById(R.id.programTueCheck);
        dayCheck.setChecked(daysToRun.isTue());
        dayCheck = (CheckBox)findViewById(R.id.programWedCheck);
        dayCheck.setChecked(daysToRun.isWed());
        dayCheck = (CheckBox)findViewById(R.id.programThuCheck);
        dayCheck.setChecked(daysToRun.isThu());
        dayCheck = (CheckBox)findViewById(R.id.programFriCheck);
        dayCheck.setChecked(daysToRun.isFri());
        dayCheck = (CheckBox)findViewById(R.id.programSatCheck);
        dayCheck.setChecked(daysToRun.isSat());
        dayCheck = (CheckBox)findViewById(R.id.programSunCheck);
        dayCheck.setChecked(daysToRun.isSun());

        Program.EvenOdd pEvenOdd = program.getEvenOdd();
        boolean pIsEven = pEvenOdd.isEven();
        boolean pIsEvenOddUse = pEvenOdd.isUse();
        RadioGroup pEvenOddGroup = (RadioGroup)findViewById(R.id.programEvenOddGroup);
        RadioButton pEvenOddEvenControl = (RadioButton)findViewById(R.id.programEvenOddEvenRadio);
        RadioButton pEvenOddOnControl = (RadioButton)findViewById(R.id.programEvenOddRadioOn);
        // The even/odd sub choices are visible only while even/odd is in use.
        pEvenOddGroup.setVisibility(pIsEvenOddUse ? View.VISIBLE : View.INVISIBLE);
        pEvenOddEvenControl.setChecked(pIsEven);
        pEvenOddOnControl.setChecked(pIsEvenOddUse);

        int pEveryNDays = program.getEveryNDays();
        Spinner pEveryNDaysNumber = (Spinner)findViewById(R.id.programEveryXSpinner);
        RadioButton pEveryNDaysOnControl = (RadioButton)findViewById(R.id.programEveryXOnRadio);
        pEveryNDaysNumber.setVisibility(pEveryNDays > 0 ? View.VISIBLE : View.INVISIBLE);
        // Spinner position is N minus 2, so every 5 days selects position 3. Values outside 1 to
        // 30 select position 0 and leave the on radio unchecked; updateProgramInfoFromViews adds
        // the 2 back.
        pEveryNDaysNumber.setSelection(pEveryNDays > 0 && pEveryNDays <= 30 ? pEveryNDays - 2 : 0);
        pEveryNDaysOnControl.setChecked((pEveryNDays > 0 && pEveryNDays <= 30));

        // Rebuilt from scratch on every load, so start-time edits not yet saved are replaced by
        // the cloud values.
        startTimesBundle = new Bundle();
        List<StartTime> pStartTimes = program.getStartTimes();
        for (int s = 0; s < pStartTimes.size(); s++) {
            StartTime st = pStartTimes.get(s);
            Bundle sb = new Bundle();
            int pStHr = st.getHr();
            int pStMin = st.getMin();
            boolean pStIsOn = st.isOn();

            sb.putInt("hr", pStHr);
            sb.putInt("min", pStMin);
            sb.putBoolean("isOn", pStIsOn);

            // For example, the third start time, at 6:30 and on, is stored under "start2" as hr 6,
            // min 30, isOn true.
            startTimesBundle.putBundle("start" + Integer.toString(s), sb);
        }


        // Zone durations
        List<ZoneDuration> pZoneDurations = program.getzoneDuration();
        for (int z = 0; z < pZoneDurations.size(); z++) {
            if (z <= maxZones) {
                ZoneDuration zd = pZoneDurations.get(z);
                int pZHr = zd.getHr();
                int pZMin = zd.getMin();

                TextView zoneTime = null;
                if (zoneTimeLabels.size() > pZoneDurations.size()) {
                    zoneTime = zoneTimeLabels.get(z);
                }

                SeekBar zoneSeek = null;
                if (zoneTime != null) {
                    // Text with zero hours shows only minutes, such as "45" plus minRes; otherwise
                    // hours and minutes, such as 1 h 20 m as "1" hrRes "20" minRes.
                    zoneTime.setText((pZHr == 0 ? Integer.toString(pZMin) + " " + minRes : Integer.toString(pZHr) + " " + hrRes + " " + pZMin + " " + minRes));
                }

                // if we're over the seek max (1 hr at first) raise it; it never drops here, so
                // an earlier, longer zone keeps its time
                int totMin = (pZHr * 60) + pZMin;
                if (totMin > sliders.get(0).getMax()) {
                    updateMaxDuration(totMin);
                }

                zoneSeek = sliders.get(z);
                // setProgress fires sliderListener, which rewrites this zone's label in the slider
                // format and recalculates the total.
                zoneSeek.setProgress((pZHr * 60) + pZMin);
            }
        }

        // update total time
        recalculateTotalTime();

        // hide loading
        showLoading(false);
    }

    /**
     * Collects the ten name, max, time and seek bar views of each kind in zone order, so list
     * index z is always zone z + 1. All four lists share that indexing.
     */
    private void init() {

        zoneNameLabels = new ArrayList<TextView>();
        zoneNameLabels.add((TextView)findViewById(R.id.programZoneName1));
        zoneNameLabels.add((TextView)findViewById(R.id.programZoneName2));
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
        zoneTimeLabels.add((TextView)findViewById(R.id.programZoneTime1));
        zoneTimeLabels.add((TextView)findViewById(R.id.programZoneTime2));
        zoneTimeLabels.add((TextView)findViewById(R.id.programZoneTime3));
        zoneTimeLabels.add((TextView)findViewById(R.id.programZoneTime4));
        zoneTimeLabels.add((TextView)findViewById(R.id.programZoneTime5));
        zoneTimeLabels.add((TextView)findViewById(R.id.programZoneTime6));
        zoneTimeLabels.add((TextView)findViewById(R.id.programZoneTime7));
        zoneTimeLabels.add((TextView)findViewById(R.id.programZoneTime8));
        zoneTimeLabels.add((TextView)findViewById(R.id.programZoneTime9));
        zoneTimeLabels.add((TextView)findViewById(R.id.programZoneTime10));

        sliders = new ArrayList<SeekBar>();
        sliders.add((SeekBar)findViewById(R.id.programZoneSeek1));
        sliders.add((SeekBar)findViewById(R.id.programZoneSeek2));
        sliders.add((SeekBar)findViewById(R.id.programZoneSeek3));
        sliders.add((SeekBar)findViewById(R.id.programZoneSeek4));
        sliders.add((SeekBar)findViewById(R.id.programZoneSeek5));
        sliders.add((SeekBar)findViewById(R.id.programZoneSeek6));
        sliders.add((SeekBar)findViewById(R.id.programZoneSeek7));
        sliders.add((SeekBar)findViewById(R.id.programZoneSeek8));
        sliders.add((SeekBar)findViewById(R.id.programZoneSeek9));
        sliders.add((SeekBar)findViewById(R.id.programZoneSeek10));

        // start off with 1 hr max
        updateMaxDuration(60);
        setupSliders();
    }

    /**
     * One listener serves all ten sliders and tells them apart by view id.
     */
    private void setupSliders() {
        for (SeekBar sk : sliders) {
            sk.setOnSeekBarChangeListener(sliderListener);
        }
    }

    /**
     * Keeps the zone labels and the total in step with the sliders. It runs for user drags and for
     * setProgress calls made in code alike.
     */
    private final SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Maps each seek bar id to its zone index, 0 to 9, which is the same order as the init
            // lists.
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

                default:
                    break;
            }

            // update total time
            recalculateTotalTime();
        }
    };

    /**
     * While loading, the form is hidden (still taking up its space) and the progress bar is shown;
     * otherwise the reverse.
     */
    private void showLoading(boolean loading) {
        ScrollView mv = (ScrollView)findViewById(R.id.programMainScrollView);
        ProgressBar pb = (ProgressBar)findViewById(R.id.programLoadingProgress);

        if (loading) {
            mv.setVisibility(View.INVISIBLE);
            pb.setVisibility(View.VISIBLE);
        } else {
            mv.setVisibility(View.VISIBLE);
            pb.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Caps the range at 13 hours (780 minutes), applies it to all ten sliders and relabels them.
     * For example, 900 becomes 780, and each max label shows "13" hrRes "0" minRes.
     */
    private void updateMaxDuration(int max) {
        if (max > 13 * 60) {
            max = (13 * 60);
        }
        SeekBar seekBar = null;
        for (int t = 0; t < 10; t++) {
            seekBar = sliders.get(t);
            seekBar.setMax(max);
        }
        updateMaxLabels(max);
    }

    /**
     * Values above 60 are split into hours and minutes, so 90 shows as "1" hrRes "30" minRes; 60
     * or less shows minutes only, so exactly 60 reads "60" minRes.
     */
    private void updateMaxLabels(int maxMin) {
        for (int ml = 0; ml < 10; ml++) {
            TextView maxLabel = maxZoneLabels.get(ml);
            maxLabel.setText(maxMin > 60 ? (maxMin / 60) + " " + hrRes + " " + (maxMin % 60)  + " " + minRes : maxMin + " " + minRes);
        }
    }

    /**
     * Sums the progress of all ten sliders in minutes. For example, 45 and 90 give 135, shown as
     * "2" hrRes "15" minRes.
     */
    private void recalculateTotalTime() {
        int total = 0;
        for (SeekBar sk : sliders) {
            total += sk.getProgress();
        }
        TextView totalTime = (TextView)findViewById(R.id.programTotalTimeNumber);
        totalTime.setText((total > 60 ? (total / 60) + " " + hrRes + " " + (total % 60)  + " " + minRes : total + " " + minRes));
    }

    /**
     * Uses the same format as the total, built from this zone's slider progress alone.
     */
    private void updateZoneTime(int zone) {
        SeekBar mySeekBar = sliders.get(zone);
        int total = mySeekBar.getProgress();
        TextView zoneTime = zoneTimeLabels.get(zone);
        zoneTime.setText((total > 60 ? (total / 60) + " " + hrRes + " " + (total % 60)  + " " + minRes : total + " " + minRes));
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        // Only a RESULT_OK reply with data replaces the start times; a cancel keeps the current
        // bundle.
        if (resCode == RESULT_OK) {
            switch (reqCode) {
                case GET_TIMES:
                    if (data != null) {
                        // The returned "starts" bundle replaces the current one as a whole,
                        // keeping the same key layout.
                        setStartTimesBundle(data.getExtras().getBundle("starts"));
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
     * Copies the form into cloudProgram, clears the run-now flag and posts it; the loading view
     * stays up until the callback answers.
     */
    private void saveProgram() {
        if (cloudProgram == null) return; // no program loaded yet: nothing to save
        showLoading(true);

        // now save the program
        updateProgramInfoFromViews();
        cloudProgram.setRunNow(false);
        updateProgramOnCloud();
    }

    /**
     * Same as saveProgram, except the run-now flag is set, so a successful post opens the status
     * screen.
     */
    private void runNowProgram() {
        if (cloudProgram == null) return;
        showLoading(true);

        // now save the program
        updateProgramInfoFromViews();
        cloudProgram.setRunNow(true);
        updateProgramOnCloud();
    }

    /**
     * Posts the program as HTTP parameters. Both callbacks hand their work to the UI thread before
     * touching views or showing a toast.
     */
    private void updateProgramOnCloud() {
        CloudAPIController.getInstance().cloudService.updateProgram(cloudProgram.programAsHTTPParams(), new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                ICCloudS1ProgramActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                        Toast.makeText(ICCloudS1ProgramActivity.this, "Successful save", Toast.LENGTH_SHORT).show();
                        // The run-now flag set just before posting decides whether to move to the
                        // status screen after success.
                        if (cloudProgram.isRunNow()) {
                            Intent intent = new Intent(ICCloudS1ProgramActivity.this, ICCloudS1StatusActivity.class);
                            startActivity(intent);
                        }
                    }
                });
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                ICCloudS1ProgramActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                        Toast.makeText(ICCloudS1ProgramActivity.this, "Failed to save", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Writes every editable value back into the cached cloudProgram: the on/off state, the
     * weekdays, even/odd, every-N-days, five start times and ten zone durations.
     */
    private void updateProgramInfoFromViews() {
        RadioButton myButton = (RadioButton)findViewById(R.id.programOnControl);
        cloudProgram.setAllowRun(myButton.isChecked());

        Program.DaysToRun dtr = cloudProgram.getDaysToRun();
        CheckBox myCheck = (CheckBox)findViewById(R.id.programMonCheck);
        dtr.setMon(myCheck.isChecked());
        myCheck = (CheckBox)findViewById(R.id.programTueCheck);
        dtr.setTue(myCheck.isChecked());
        myCheck = (CheckBox)findViewById(R.id.programWedCheck);
        dtr.setWed(myCheck.isChecked());
        myCheck = (CheckBox)findViewById(R.id.programThuCheck);
        dtr.setThu(myCheck.isChecked());
        myCheck = (CheckBox)findViewById(R.id.programFriCheck);
        dtr.setFri(myCheck.isChecked());
        myCheck = (CheckBox)findViewById(R.id.programSatCheck);
        dtr.setSat(myCheck.isChecked());
        myCheck = (CheckBox)findViewById(R.id.programSunCheck);
        dtr.setSun(myCheck.isChecked());

        Program.EvenOdd pEvenOdd = cloudProgram.getEvenOdd();
        RadioButton onOffCtlr = (RadioButton)findViewById(R.id.programEvenOddRadioOn);
        pEvenOdd.setUse(onOffCtlr.isChecked());
        RadioButton evenCtlr = (RadioButton)findViewById(R.id.programEvenOddEvenRadio);
        pEvenOdd.setEven(evenCtlr.isChecked());

        Spinner spinner = (Spinner)findViewById(R.id.programEveryXSpinner);
        // Reverses the N - 2 mapping used when loading: spinner position 3 sends every 5 days. The
        // off radio overrides this and sends 0.
        int everyNDays = spinner.getSelectedItemPosition() + 2;
        RadioButton onOffSpinner = (RadioButton)findViewById(R.id.programEveryXOffRadio);
        if (onOffSpinner.isChecked())
            everyNDays = 0;
        cloudProgram.setEveryNDays(everyNDays);

        // Reads the keys "start0" through "start4" from startTimesBundle into the first five start
        // times of the program, in order.
        for (int s = 0; s < 5; s++) {
            Bundle b = startTimesBundle.getBundle("start" + s);
            int hr = b.getInt("hr");
            int min = b.getInt("min");
            boolean isOn = b.getBoolean("isOn");

            StartTime st = cloudProgram.getStartTimes().get(s);
            st.setHr(hr);
            st.setMin(min);
            st.setOn(isOn);
        }

        SeekBar mySeek = null;
        // Splits each slider's minutes into hours and minutes. For example, 135 becomes hr 2, min
        // 15, so it reloads as the same value.
        for (int i = 0; i < sliders.size(); i++) {
            mySeek = sliders.get(i);
            ZoneDuration zone = cloudProgram.getzoneDuration().get(i);
            zone.setMin(mySeek.getProgress() % 60);
            zone.setHr(mySeek.getProgress() / 60);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        super.onTabReselected(tab, ft);
    }


    /**
     * "logged_in" restarts the load with getStatus. "canceled" returns to the device list with
     * FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
     */
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LoginActivity.LOGGED_IN.equals(action)) {
                getStatus();
            } else if (LoginActivity.LOGIN_CANCELED.equals(action)) {
                // user canceled login so bounce back to device lists
                Intent gotoDevices = new Intent(ICCloudS1ProgramActivity.this, DeviceListActivity.class);
                gotoDevices.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(gotoDevices);
                ICCloudS1ProgramActivity.this.finish();
            }
        }
    };

}
