/*
 * Shows an S1 cloud controller's programs as a list of three numbered program rows followed by a
 * "Run Now" row. Tapping a row opens either the program screen or the run-now screen and passes
 * the row position along. On every resume it marks the programs tab and asks the cloud service for
 * the controller status. The reply controls the connection status bar: success shows "Connected"
 * and hides the bar after 500 ms. Failure shows the bar and then either the login screen or the
 * connection-error dialog from the base class.
 */
package com.weltavel.aicmobile.activity.cloud.s1;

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

public class ICCloudS1ProgramListActivity extends ICCloudBaseActivity {

	private NavigationDrawerFragment mNavigationDrawerFragment;
	private static final String TAG = "S1 Program List";
	/**
	 * Number of program rows, which is also the index of the Run Now row. List building, click
	 * routing and icon choice all use it.
	 */
	private int numOfPrograms = 3;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.programs);
        setContentView(R.layout.activity_cloud_s1_program_list);
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        
        mNavigationDrawerFragment.setUp(
        		R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        
        ArrayList<String> programArray = new ArrayList<String>();
        
        // Labels are the program string followed by 1, 2 and 3, while the list positions are 0, 1
        // and 2.
        for(int i=0;i<numOfPrograms;i++) {
        	int programIndex = i+1;
        	programArray.add(getResources().getString(R.string.program) + " " + programIndex);
        }
        // Added last, so with three programs it sits at position 3.
        programArray.add("Run Now");
        
        ProgramListAdapter adapter = new ProgramListAdapter(this, R.layout.program_list_row, programArray);
        
        ListView programList = (ListView) findViewById(R.id.programListmainList);
        programList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View view, int position,
					long id) {
								
				// Position 3 opens the run-now screen, and positions 0 to 2 open the program
				// screen. The "position" extra is zero-based, one less than the number in the
				// label.
				Intent i = new Intent(av.getContext(), position == numOfPrograms ? ICCloudS1RunNowActivity.class :  ICCloudS1ProgramActivity.class);
				i.putExtra("position", position);
				startActivity(i);
			}
        	
        });
        programList.setAdapter(adapter);
        TextView marqueeTextView = (TextView)findViewById(R.id.marqueeTextView);
		marqueeTextView.setText(CloudAPIController.getInstance().userHeaderString());
		ImageButton toggleButton = (ImageButton) findViewById(R.id.nav_menu_button);
		toggleButton.setOnClickListener(new View.OnClickListener(){
	
			@Override
			public void onClick(View v) {
				mNavigationDrawerFragment.toggleDrawer();
				
			}
			
		});
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        final IrrigationCaddyApplication app = (IrrigationCaddyApplication)getApplicationContext();
		// The stored index counts from 1 while navigation items count from 0, so tab 3 selects
		// item 2. Storing it first means the resulting onTabSelected call finds no change and
		// starts nothing.
		app.setSelectedTabIndex(3);
		getSupportActionBar().setSelectedNavigationItem(app.getSelectedTabIndex() - 1);
		// The current controller must be set here, because its id is read to build the status
		// request.
		Controller controller = CloudAPIController.getInstance().currentController;
        Callback<W1ControllerStatus> cb = new Callback<W1ControllerStatus> () {

			@Override
			public void success(W1ControllerStatus status, Response response) {			
				TextView statusTextView = (TextView)ICCloudS1ProgramListActivity.this.findViewById(R.id.connectionStatusTextView);
				statusTextView.setText("Connected");
				statusTextView = (TextView)ICCloudS1ProgramListActivity.this.findViewById(R.id.lastSeenTimeTextView);
				statusTextView.setText("< 1m ago");
				// Hide the status bar shortly after a successful connection
				Handler h = new Handler(ICCloudS1ProgramListActivity.this.getMainLooper());
				Runnable r = new Runnable() {

					@Override
					public void run() {
						ICCloudS1ProgramListActivity.this.findViewById(R.id.status_layout).setVisibility(View.GONE);
						// Selecting the header TextView lets its marquee start scrolling once the
						// status bar has gone.
						ICCloudS1ProgramListActivity.this.findViewById(R.id.marqueeTextView).setSelected(true);
					}
					
				};
				// Hides the status bar 500 ms after success, on the main looper so the view
				// changes run on the UI thread.
				h.postDelayed(r, 500);
				
			}

			@Override
			public void failure(RetrofitError error) {
				Log.d(TAG, "Failed with error" + error.toString());
				ICCloudS1ProgramListActivity.this.findViewById(R.id.status_layout).setVisibility(View.VISIBLE);
				// Auth failures send the user to the login screen, and every other failure shows
				// the retry/cancel connection dialog.
				if(CloudAPIController.getInstance().IsAuthFailure(error)) {
					ICCloudS1ProgramListActivity.this.presentLoginToUser();
				} else {
					ICCloudS1ProgramListActivity.this.showConnectionError();
				}
			}					
        };
        CloudAPIController.getInstance().cloudService.getControllerStatus(controller.getControllerId(), cb);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
    }
    
//----------ADAPTER FOR PROGRAM LIST---------------------------
    
    private class ProgramListAdapter extends ArrayAdapter<String>{

        private ArrayList<String> items;

        public ProgramListAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
                View v = convertView;
                // Reuses a recycled row when one is given and inflates a new one only when
                // convertView is null.
                if(v == null){
                        LayoutInflater inflater = (LayoutInflater)ICCloudS1ProgramListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = inflater.inflate(R.layout.program_list_row, null);
                }
                String item = items.get(position);
                if(item != null){
                        TextView label = (TextView) v.findViewById(R.id.programListRowItem);
                        if(label != null){
                              label.setText(item);                            
                        }
                        
                        ImageView icon = (ImageView)v.findViewById(R.id.programListRowIcon);
                        // Program rows get the program icon, and the final Run Now row gets the
                        // run-now icon.
                        if(position < numOfPrograms) {
                        	icon.setImageResource(R.drawable.ic_action_program);
                        } else {
                        	icon.setImageResource(R.drawable.ic_action_run_now);
                        }
                        
                        
                        
                }
                return v;
        }

     }
}
