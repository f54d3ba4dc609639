/*
 * Shows a W1 controller's programs as a list of five numbered entries followed by a Run Now entry,
 * and opens either the program screen or the Run Now screen for the tapped row. onCreate builds
 * the rows and wires up the navigation drawer and its menu button. onResume marks the programs tab
 * and asks the cloud service for the current controller's status. It then shows the connection
 * banner briefly, or a login or connection-error prompt. Both the row count and the point where
 * program rows give way to the Run Now row depend on numOfPrograms.
 */
package com.weltavel.aicmobile.activity.cloud.w1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltavel.aicmobile.IrrigationCaddyApplication;
import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.activity.cloud.ICCloudBaseActivity;
import com.weltavel.aicmobile.controller.cloud.CloudAPIController;
import com.weltavel.aicmobile.fragment.NavigationDrawerFragment;
import com.weltavel.aicmobile.model.cloud.controller.Controller;
import com.weltavel.aicmobile.model.cloud.status.W1ControllerStatus;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ICCloudW1ProgramListActivity extends ICCloudBaseActivity {

    private NavigationDrawerFragment mNavigationDrawerFragment;
    final private static String TAG = "W1 Program List";

    /**
     * Number of regular program rows. The Run Now row sits at exactly this position, so the click
     * handler and the adapter's icon choice both compare against it.
     */
    private int numOfPrograms = 5;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.programs);
        setContentView(R.layout.activity_cloud_s1_program_list);

        // Set up the drawer.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(
                R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        // Labels are the localized program word plus a 1-based number, so position 0 shows as
        // program 1. Run Now is appended last, so it lands at index numOfPrograms, which is 5.
        ArrayList<String> programArray = new ArrayList<String>();
        for (int i=0; i < numOfPrograms; i++) {
            programArray.add( getResources().getString(R.string.program) + " " + (i+1) );
        }
        programArray.add("Run Now");

        ProgramListAdapter adapter = new ProgramListAdapter(this, R.layout.program_list_row, programArray);

        ListView programList = (ListView) findViewById(R.id.programListmainList);
        programList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                // A position equal to numOfPrograms is the final Run Now row. Every smaller
                // position is a regular program.
                if (position == numOfPrograms)
                {
                    intent = new Intent(parent.getContext(), ICCloudW1RunNowActivity.class);
                }
                else {
                    intent = new Intent(parent.getContext(), ICCloudW1ProgramActivity.class);
                }
                // The zero-based list position is passed on unchanged, so the program screen
                // receives 0 for the first program.
                intent.putExtra("position", position);
                startActivity(intent);
            }
        });

        programList.setAdapter(adapter);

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

        // set selected tab index
        IrrigationCaddyApplication globalVariable = (IrrigationCaddyApplication) this.getApplicationContext();
        // The stored tab index is one-based while the action bar's navigation items are
        // zero-based, so tab 3 selects item 2.
        globalVariable.setSelectedTabIndex(3);
        getSupportActionBar().setSelectedNavigationItem(globalVariable.getSelectedTabIndex() - 1);

        Controller currentController = CloudAPIController.getInstance().currentController;
        // The status call serves as a connection check for the current controller. The returned
        // status body is never read; only success or failure matters.
        CloudAPIController.getInstance().cloudService.getControllerStatus(currentController.getControllerId(), new Callback<W1ControllerStatus>() {
            @Override
            public void success(W1ControllerStatus w1ControllerStatus, Response response) {
                // update status view
                TextView textView = (TextView) findViewById(R.id.connectionStatusTextView);
                // On success the labels are fixed text, not values taken from the returned status.
                textView.setText("Connected");

                textView = (TextView) findViewById(R.id.lastSeenTimeTextView);
                textView.setText("< 1m ago");

                (new Handler(getMainLooper())).postDelayed(
                    new Runnable() {
                        // After half a second the status banner is removed and the header text is
                        // selected, because a TextView only scrolls its marquee while selected.
                        public void run() {
                            // hide status
                            findViewById(R.id.status_layout).setVisibility(View.GONE);

                            //init rotation
                            findViewById(R.id.marqueeTextView).setSelected(true);
                        }
                    }, 500L);
            }
            @Override
            public void failure(RetrofitError retrofitError) {
                Log.d(TAG, "Failed with error" + retrofitError.toString());
                // The banner is made visible again, in case an earlier success had hidden it.
                findViewById(R.id.status_layout).setVisibility(View.VISIBLE);

                // An authentication failure sends the user to log in. Any other failure shows the
                // generic connection error.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /********************************************************************************************************/
    /* Adapter
    /********************************************************************************************************/
    private class ProgramListAdapter extends ArrayAdapter<String> {

        /**
         * The same list the base ArrayAdapter was built with, kept for direct reads by position.
         */
        private ArrayList<String> items;

        public ProgramListAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row view is reused when the list hands one over. A new row is inflated
            // only when it does not.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.program_list_row, null);
            }

            String o = items.get(position);
            if (o != null) {
                TextView programItem = (TextView) v.findViewById(R.id.programListRowItem);
                if (programItem != null) {
                    programItem.setText(o);
                }

                ImageView icon = (ImageView) v.findViewById(R.id.programListRowIcon);
                // Rows before numOfPrograms get the program icon, and the trailing Run Now row
                // gets the run icon.
                if (position < numOfPrograms)
                {
                    icon.setImageResource(R.drawable.ic_action_program);
                }
                else
                {
                    icon.setImageResource(R.drawable.ic_action_run_now);
                }

                ImageView disclosureIcon = (ImageView) v.findViewById(R.id.programListRowDisclosureIcon);

            }
            return v;
        }
    }
}
