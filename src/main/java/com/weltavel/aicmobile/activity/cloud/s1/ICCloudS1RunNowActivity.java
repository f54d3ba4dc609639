/*
 * Shows a "run now" screen for an S1 cloud controller, with one slider per zone (ten in all) for
 * setting how long each zone runs. onCreate loads the unit strings, gathers the zone views into
 * parallel lists and attaches one shared slider listener. Each onResume fetches the controller
 * settings and then program 4, which fill the sliders and labels. Moving a slider updates that
 * zone's label and the total. The Run Now menu item writes slider values back into the fetched
 * program, sends it to the cloud service, and on success opens the S1 status screen.
 */
package com.weltavel.aicmobile.activity.cloud.s1;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.ZoneNameUpdater;
import com.weltavel.aicmobile.activity.cloud.ICCloudBaseActivity;
import com.weltavel.aicmobile.controller.cloud.CloudAPIController;
import com.weltavel.aicmobile.fragment.NavigationDrawerFragment;
import com.weltavel.aicmobile.model.cloud.ZoneDuration;
import com.weltavel.aicmobile.model.cloud.controller.Controller;
import com.weltavel.aicmobile.model.cloud.controllerSettings.S1ControllerSettings;
import com.weltavel.aicmobile.model.cloud.program.Program;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ICCloudS1RunNowActivity extends ICCloudBaseActivity {

    private static final String TAG = "S1 Run Now";
    /**
     * Localized "hr" and "min" words, joined with numbers in every duration label; set in onCreate
     * before init() runs, because init() already formats the max labels with them.
     */
    private String hrRes;
    private String minRes;
    NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Program last fetched by getProgram(); runNow() does nothing while this is still null, and it
     * edits this same object in place before sending it.
     */
    private Program cloudProgram;
    private S1ControllerSettings settings;

    /**
     * The four lists below are parallel: index i in each is zone i+1's view, and each holds
     * exactly ten entries, which updateMaxDuration and updateMaxLabels rely on.
     */
    private ArrayList<TextView> zoneNameLabels;
    private ArrayList<TextView> maxZoneLabels;
    private ArrayList<TextView> zoneTimeLabels;
    private ArrayList<SeekBar> sliders;

    /**
     * Built in init() from the zone name labels; started in onResume and stopped in onPause so it
     * only works while the screen is in front.
     */
    private ZoneNameUpdater zoneNameUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.run_now);

        setContentView(R.layout.activity_cloud_s1_runnow);

        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout)findViewById(R.id.drawer_layout));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // These must load before init(), since init() calls updateMaxDuration, which formats
        // labels with hrRes and minRes.
        this.hrRes = getResources().getString(R.string.hr);
        this.minRes = getResources().getString(R.string.min);

        // Runs after setContentView, so every findViewById in init() finds its view in the
        // inflated layout.
        init();

        // Show the user header in the marquee text view
        TextView marqueeTextView = (TextView) findViewById(R.id.marqueeTextView);
        marqueeTextView.setText(CloudAPIController.getInstance().userHeaderString());

        // Make navigation button toggle the drawer
        ImageButton toggleButton = (ImageButton) findViewById(R.id.nav_menu_button);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNavigationDrawerFragment.toggleDrawer();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with startUpdating in onResume, so each resume/pause cycle starts and stops the
        // updater once.
        this.zoneNameUpdater.stopUpdating();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads settings and program every time the screen returns to the front, so sliders
        // reflect the latest server state.
        getSettings();

        // Keep zone names up to date
        this.zoneNameUpdater.startUpdating(20);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }





    /**
     * First step of a two-call chain: settings, then program, then handleProgramData. The loading
     * spinner stays up until the program call finishes. An auth failure sends the user to login;
     * any other failure shows a connection error.
     */
    private void getSettings() {
        showLoading(true);

        Controller controller = CloudAPIController.getInstance().currentController;
        CloudAPIController.getInstance().cloudService.getSettingsForS1(controller.getControllerId(), new Callback<S1ControllerSettings>() {
            @Override
            public void success(S1ControllerSettings s1ControllerSettings, Response response) {
                ICCloudS1RunNowActivity.this.settings = s1ControllerSettings;
                // The program is only requested once settings have arrived, so both requests never
                // run at the same time.
                getProgram();
                showCloudSync(false);
            }

            @Override
            public void failure(RetrofitError error) {
                showLoading(false);
                if (CloudAPIController.getInstance().IsAuthFailure(error)) {
                    presentLoginToUser();
                } else {
                    showConnectionError();
                }
            }
        });
    }

    /**
     * Requests program number 4, the same number runNow() writes back before sending. Both
     * outcomes hide the spinner; a failure also shows a connection error.
     */
    private void getProgram() {
        Controller controller = CloudAPIController.getInstance().currentController;
        CloudAPIController.getInstance().cloudService.getProgram(controller.getControllerId(), 4, new Callback<Program>() {
            @Override
            public void success(Program program, Response response) {
                ICCloudS1RunNowActivity.this.cloudProgram = program;
                handleProgramData(program);
                showLoading(false);
            }
            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "Error ");
                showLoading(false);
                showConnectionError();
            }
        });
    }


    /**
     * Copies each returned zone duration onto the matching slider and label by index, raising the
     * shared slider maximum when a zone runs longer than it (an hour at first). It finishes by
     * refreshing the total.
     */
    private void handleProgramData(Program program) {
        List<ZoneDuration> zoneDurs = program.getzoneDuration();

        for (int i=0; i<zoneDurs.size(); i++) {
            ZoneDuration zoneDur = zoneDurs.get(i);
            int hr = zoneDur.getHr();
            int min = zoneDur.getMin();

            TextView zoneTimeTextView;

            // A label is set here only when the ten labels outnumber the returned durations. With
            // 8 durations, labels 1 to 8 are filled. With 10 or more, none are, and the slider
            // listener fired by setProgress below writes the label instead.
            if(zoneTimeLabels.size() > zoneDurs.size()){
                zoneTimeTextView = zoneTimeLabels.get(i);
            }else{
                zoneTimeTextView = null;
            }

            if (zoneTimeTextView != null) {
                String text;
                // Example: hr 0 min 45 gives "45 min"; hr 1 min 0 gives "1 hr 0 min".
                if (hr == 0) {
                    text = min + " " + this.minRes;
                } else {
                    text = hr + " " + this.hrRes + " " + min + " " + this.minRes;
                }
                zoneTimeTextView.setText(text);
            }

            // Max durations change dynamically
            int zoneTimeInMin = hr*60 + min;
            // The maximum only grows, and it applies to all ten sliders. With zones of 30 and 90
            // minutes, every slider gets max 90, and all max labels read "1 hr 30 min". Raising
            // the max before setProgress matters, because a SeekBar clamps progress to its max: 90
            // would otherwise be cut to 60.
            if (zoneTimeInMin > this.sliders.get(0).getMax()) {
                updateMaxDuration(hr*60 + min);
            }

            // Handle slider setup
            if (i < this.sliders.size()) {
                SeekBar slider = this.sliders.get(i);
                slider.setProgress(hr*60 + min);
            }
        }

        // Done once after the loop, so the total counts every slider's final value.
        recalculateTotalTime();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.activity_cloud_runnow, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Starts the run with whatever the sliders show now, not the values last fetched.
            case R.id.programCloudRunNow:
                runNow();
                break;
            // Refresh reruns the full settings-then-program chain, so slider edits not yet sent
            // are overwritten.
            case R.id.programCloudRefresh:
                getSettings();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    // Show loading icon for run now page
    private void showLoading(boolean shouldShow) {

        ScrollView mainScrollView = (ScrollView) findViewById(R.id.rnProgramMainScrollView);
        ProgressBar mainProgressBar = (ProgressBar) findViewById(R.id.rnProgramLoadingProgress);

        if (shouldShow) {
            mainScrollView.setVisibility(View.INVISIBLE);
            mainProgressBar.setVisibility(View.VISIBLE);

        } else {
            mainScrollView.setVisibility(View.VISIBLE);
            mainProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    // Show cloud sync layout
    private void showCloudSync(final boolean shouldShow) {
        // Posted to the UI thread because the view text changes here must happen on the main
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView connectionStatus = (TextView) findViewById(R.id.connectionStatusTextView);
                connectionStatus.setText("Connected");
                TextView lastSeen = (TextView) findViewById(R.id.lastSeenTimeTextView);
                lastSeen.setText("< 1m ago");
            }
        });

        // The visibility change and marquee selection run 500 ms later on the main looper. A
        // TextView marquee only scrolls while the view is selected. With shouldShow false,
        // status_layout is set to GONE.
        Handler mainHandler = new Handler(this.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.status_layout).setVisibility(shouldShow?View.VISIBLE:View.GONE);
                findViewById(R.id.marqueeTextView).setSelected(true);
            }
        };
        mainHandler.postDelayed(myRunnable, 500);
    }




    // Create arrays of views so we can reference all the views easily and handle updates quickly
    private void init() {

        // Zone name labels
        this.zoneNameLabels = new ArrayList<>();
        this.zoneNameLabels.add((TextView) findViewById(R.id.rnProgramZoneName1));
        this.zoneNameLabels.add((TextView) findViewById(R.id.rnProgramZoneName2));
        this.zoneNameLabels.add((TextView) findViewById(R.id.rnProgramZoneName3));
        this.zoneNameLabels.add((TextView) findViewById(R.id.rnProgramZoneName4));
        this.zoneNameLabels.add((TextView) findViewById(R.id.rnProgramZoneName5));
        this.zoneNameLabels.add((TextView) findViewById(R.id.rnProgramZoneName6));
        this.zoneNameLabels.add((TextView) findViewById(R.id.rnProgramZoneName7));
        this.zoneNameLabels.add((TextView) findViewById(R.id.rnProgramZoneName8));
        this.zoneNameLabels.add((TextView) findViewById(R.id.rnProgramZoneName9));
        this.zoneNameLabels.add((TextView) findViewById(R.id.rnProgramZoneName10));

        // Max zone label set
        this.maxZoneLabels = new ArrayList<>();
        this.maxZoneLabels.add((TextView) findViewById(R.id.rnProgramZoneMax1));
        this.maxZoneLabels.add((TextView) findViewById(R.id.rnProgramZoneMax2));
        this.maxZoneLabels.add((TextView) findViewById(R.id.rnProgramZoneMax3));
        this.maxZoneLabels.add((TextView) findViewById(R.id.rnProgramZoneMax4));
        this.maxZoneLabels.add((TextView) findViewById(R.id.rnProgramZoneMax5));
        this.maxZoneLabels.add((TextView) findViewById(R.id.rnProgramZoneMax6));
        this.maxZoneLabels.add((TextView) findViewById(R.id.rnProgramZoneMax7));
        this.maxZoneLabels.add((TextView) findViewById(R.id.rnProgramZoneMax8));
        this.maxZoneLabels.add((TextView) findViewById(R.id.rnProgramZoneMax9));
        this.maxZoneLabels.add((TextView) findViewById(R.id.rnProgramZoneMax10));

        // Zone duration label set
        this.zoneTimeLabels = new ArrayList<>();
        this.zoneTimeLabels.add((TextView) findViewById(R.id.rnProgramZoneTime1));
        this.zoneTimeLabels.add((TextView) findViewById(R.id.rnProgramZoneTime2));
        this.zoneTimeLabels.add((TextView) findViewById(R.id.rnProgramZoneTime3));
        this.zoneTimeLabels.add((TextView) findViewById(R.id.rnProgramZoneTime4));
        this.zoneTimeLabels.add((TextView) findViewById(R.id.rnProgramZoneTime5));
        this.zoneTimeLabels.add((TextView) findViewById(R.id.rnProgramZoneTime6));
        this.zoneTimeLabels.add((TextView) findViewById(R.id.rnProgramZoneTime7));
        this.zoneTimeLabels.add((TextView) findViewById(R.id.rnProgramZoneTime8));
        this.zoneTimeLabels.add((TextView) findViewById(R.id.rnProgramZoneTime9));
        this.zoneTimeLabels.add((TextView) findViewById(R.id.rnProgramZoneTime10));

        // Sliders
        this.sliders = new ArrayList<>();
        this.sliders.add((SeekBar) findViewById(R.id.rnProgramZoneSeek1));
        this.sliders.add((SeekBar) findViewById(R.id.rnProgramZoneSeek2));
        this.sliders.add((SeekBar) findViewById(R.id.rnProgramZoneSeek3));
        this.sliders.add((SeekBar) findViewById(R.id.rnProgramZoneSeek4));
        this.sliders.add((SeekBar) findViewById(R.id.rnProgramZoneSeek5));
        this.sliders.add((SeekBar) findViewById(R.id.rnProgramZoneSeek6));
        this.sliders.add((SeekBar) findViewById(R.id.rnProgramZoneSeek7));
        this.sliders.add((SeekBar) findViewById(R.id.rnProgramZoneSeek8));
        this.sliders.add((SeekBar) findViewById(R.id.rnProgramZoneSeek9));
        this.sliders.add((SeekBar) findViewById(R.id.rnProgramZoneSeek10));

        // Start with a default max duration of 60 minutes
        updateMaxDuration(60);
        setupSliders();

        // Created last, from the already filled name labels; onResume and onPause both assume this
        // object exists.
        this.zoneNameUpdater = new ZoneNameUpdater(zoneNameLabels);
    }

    // Attach the change listener to every slider
    private void setupSliders() {
        // All ten sliders share one listener, which tells them apart by view id.
        for (SeekBar slider : this.sliders) {
            slider.setOnSeekBarChangeListener(sliderListener);
        }
    }

    // Update the SeekBars to have a new max value
    private void updateMaxDuration(int newDuration) {
        // Update seek bars
        for (int i=0; i<10; i++) {
            SeekBar seekBar = this.sliders.get(i);
            seekBar.setMax(newDuration);
        }

        // Update labels
        updateMaxLabels(newDuration);
    }

    // Update the max text labels to represent the new maximum
    private void updateMaxLabels(int newDuration) {
        for (int i=0; i<10; i++) {
            TextView label = this.maxZoneLabels.get(i);

            String text;
            // Above 60 the value is split into hours and minutes: 125 gives "2 hr 5 min". Exactly
            // 60 stays "60 min".
            if (newDuration > 60) {
                text = (newDuration/60) + " " + hrRes + " " + (newDuration%60) + " " + minRes;
            } else {
                text = newDuration + " " + minRes;
            }
            label.setText(text);
        }
    }



    // Recalculate the total time of all the zones, update the total time label
    private void recalculateTotalTime() {
        int totalTime = 0;

        for (SeekBar seekBar : this.sliders) {
            totalTime += seekBar.getProgress();
        }

        TextView label = (TextView) findViewById(R.id.rnProgramTotalTimeNumber);
        String text;
        if (totalTime > 60) {
            text = (totalTime/60) + " " + hrRes + " " + (totalTime%60) + " " + minRes;
        } else {
            text = totalTime + " " + minRes;
        }
        label.setText(text);
    }

    // Update the label to represent the sliders new time
    private void updateZoneTime(int index) {
        SeekBar slider = this.sliders.get(index);
        int totalTime = slider.getProgress();
        TextView label = this.zoneTimeLabels.get(index);

        String text;
        if (totalTime > 60) {
            text = (totalTime/60) + " " + hrRes + " " + (totalTime%60) + " " + minRes;
        } else {
            text = totalTime + " " + minRes;
        }
        label.setText(text);
    }


    private void runNow() {
        // Nothing is sent until a program has loaded, since the request is built from the fetched
        // program.
        if (this.cloudProgram == null) return;

        showLoading(true);
        // This is the same object as cloudProgram, not a new one, so the changes below also change
        // the cached program.
        Program updatedProgram = this.cloudProgram;
        updatedProgram.setProgramNumber(4);
        updatedProgram.setAllowRun(true);
        updatedProgram.setRunNow(true);

        // counter walks the sliders in order, so slider i writes duration i. When the program has
        // fewer durations than sliders, the missing ones are appended. Example: with 8 durations,
        // sliders 9 and 10 add two new entries. A slider at 75 becomes hr 1, min 15.
        int counter = 0;
        for (SeekBar slider : this.sliders) {
            // If there is no zone to assign a value to, make a new one
            if(counter >= cloudProgram.getzoneDuration().size()){
                ZoneDuration currentZoneDur = new ZoneDuration();
                currentZoneDur.setHr(slider.getProgress() / 60);
                currentZoneDur.setMin(slider.getProgress() % 60);

                updatedProgram.getzoneDuration().add(currentZoneDur);
            }else {

                ZoneDuration currentZoneDur = this.cloudProgram.getzoneDuration().get(counter);
                currentZoneDur.setHr(slider.getProgress() / 60);
                currentZoneDur.setMin(slider.getProgress() % 60);
            }
            counter++;
        }

        // The edited program is sent as HTTP parameters. On success the S1 status screen is
        // opened; on failure the spinner goes and the connection error is shown.
        CloudAPIController.getInstance().cloudService.updateProgram(updatedProgram.programAsHTTPParams(), new Callback<Object>() {
            @Override
            public void success(Object ret, Response response) {
                Intent intent = new Intent(ICCloudS1RunNowActivity.this, ICCloudS1StatusActivity.class);
                startActivity(intent);
            }

            @Override
            public void failure(RetrofitError error) {
                showLoading(false);
                showConnectionError();
            }
        });
    }




    // Listener to perform actions when the sliders are moved
    private final SeekBar.OnSeekBarChangeListener sliderListener =new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // The switch maps each slider's view id to its list index; an id not listed only
            // recalculates the total.
            int id = seekBar.getId();
            switch (id) {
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
            }

            // The total is recomputed on every change, so it always counts all ten sliders'
            // current values.
            recalculateTotalTime();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };
}
