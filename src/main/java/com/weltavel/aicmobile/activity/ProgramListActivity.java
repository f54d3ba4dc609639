/*
 * Shows the selected device's programs as a fixed list of four rows, three numbered programs and a
 * Run Now entry, and opens the matching screen when a row is tapped. The subtitle names the
 * device, and onResume marks this screen's tab as current in both the application and the action
 * bar. ProgramListAdapter draws each row with a label and an icon chosen by position.
 */
package com.weltavel.aicmobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.weltavel.aicmobile.IrrigationCaddyApplication;
import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.activity.cloud.ICCloudBaseActivity;
import com.weltavel.aicmobile.model.Device;
import com.weltavel.aicmobile.model.DeviceManager;

import java.util.ArrayList;

public class ProgramListActivity extends ICCloudBaseActivity {

	private String progRes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.programs);
		progRes=getResources().getString(R.string.program);

		// The subtitle prefers the nickname, falls back to the hostname, and is blank when no
		// selected device is found.
		Device uDevice=DeviceManager.getInstance().getDevice(DeviceManager.getInstance().getSelected());
		if (uDevice!=null) {
			getSupportActionBar().setSubtitle((uDevice.getNickName()==null) ? uDevice.getHostname() : uDevice.getNickName());
		} else {
			getSupportActionBar().setSubtitle("");
		}
		 
		
		setContentView(R.layout.activity_program_list);
		
		// The click handler and the adapter both depend on this fixed row order: positions 0 to 2
		// are programs and position 3 is Run Now. The labels are the program string followed by "
		// 1" to " 3".
		ArrayList<String> programArray = new ArrayList<String>();
		programArray.add(progRes + " 1");
		programArray.add(progRes + " 2");
		programArray.add(progRes + " 3");
	    programArray.add("Run Now");

	    ProgramListAdapter adapter = new ProgramListAdapter(this, R.layout.program_list_row, programArray);
		ListView programList=(ListView)findViewById(R.id.programListmainList);
		
		programList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
				// Position 3 opens RunNowProgramActivity and positions 0 to 2 open
				// ProgramActivity. Either way the zero-based position goes along as the "position"
				// extra, so the row labelled " 2" sends 1.
				Intent intent=new Intent(parent.getContext(),
						((position==3) ? RunNowProgramActivity.class : ProgramActivity.class));
				intent.putExtra("position", position);
		     	startActivity(intent);
		}});
		
		programList.setAdapter(adapter);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
		super.onTabReselected(tab, transaction);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
		super.onTabSelected(tab, transaction);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
		super.onTabUnselected(tab, transaction);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_program_list, menu);
        return true;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
    	((IrrigationCaddyApplication)getApplicationContext()).setSelectedTabIndex(3);
        getSupportActionBar().setSelectedNavigationItem(2);
	}
	
	/**
	 * Inflates program_list_row itself rather than using ArrayAdapter's default view, so that it
	 * can set an icon for each row.
	 */
	private class ProgramListAdapter extends ArrayAdapter<String> {

	        private ArrayList<String> items;

	        public ProgramListAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
	                super(context, textViewResourceId, items);
	                this.items = items;
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	                // A recycled row is reused as it is, and only a null convertView causes a new
	                // row to be inflated, with no parent.
	                View v = convertView;
	                if (v == null) {
	                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                    v = vi.inflate(R.layout.program_list_row, null);
	                }
	                // A null label leaves the row's previous text and icon unchanged, which
	                // matters when the row is a recycled one.
	                String label = items.get(position);
	                if (label != null) {
	                        TextView programItem = (TextView) v.findViewById(R.id.programListRowItem);
	                        if (programItem != null) {
	                            programItem.setText(label);
	                        }
	                        
	                        ImageView icon=(ImageView) v.findViewById(R.id.programListRowIcon);
	                        // Rows 0 to 2 get the program icon, and any later row, which here is
	                        // Run Now, gets the run-now icon.
	                        if (position <=2) {
		                        icon.setImageResource(R.drawable.ic_action_program);
	                        } else {
		                        icon.setImageResource(R.drawable.ic_action_run_now);	                        	
	                        }
	                        
	                        ImageView disclosureIcon=(ImageView) v.findViewById(R.id.programListRowDisclosureIcon);
	                }
	                return v;
	        }
	}
}
