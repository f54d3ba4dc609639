/*
 * Edits five start times for one program, each a time of day plus an on/off choice, which are
 * passed in and handed back as a Bundle under the "starts" extra. onResume fills the fields from
 * the launching intent. Tapping a field opens the StartTimeDialogHandler dialog, and its positive
 * callback writes the chosen time back. getStartsDataBundle reads the fields back into the same
 * shape, which onPause saves into the intent and the up and back actions return as the result.
 */
package com.weltavel.aicmobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltavel.aicmobile.ICTimeHelper;
import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.StartTimeDialogHandler;
import com.weltavel.aicmobile.model.Device;
import com.weltavel.aicmobile.model.DeviceManager;

import java.util.ArrayList;

public class ProgramStartTimesActivity 
	extends SherlockActivity 
	implements StartTimeDialogHandler.StartTimeDialogListener 
{
	/**
	 * Five fields and five radio groups, filled by init in layout order, so index i in each list
	 * is start i.
	 */
	private ArrayList<EditText> timeFields;
	private ArrayList<RadioGroup> onOffRadioGroups;
	private StartTimeDialogHandler startTimeDialogHandler;
	private String progRes,stRes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.start_times);
		setContentView(R.layout.activity_program_start_times);
		// init has to run after setContentView, because it looks up the views, and before the
		// listener loop, which walks the lists it builds.
		init();
		startTimeDialogHandler=StartTimeDialogHandler.getInstance();
		
		progRes=getResources().getString(R.string.program);
		stRes=getResources().getString(R.string.start_times);
		
		// One listener serves all five fields: the clicked view's id is passed to the dialog, and
		// the positive callback looks up the field to update by the startId it receives.
		View.OnClickListener listener=new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				EditText et=(EditText)findViewById(v.getId());
				String timeStr=et.getText().toString();
				int hr=ICTimeHelper.getHr24(timeStr);
				int min=ICTimeHelper.getMin(timeStr);
				
				startTimeDialogHandler.showDialog(ProgramStartTimesActivity.this,v.getId(),hr,min);
			}};
		
		for (EditText et : timeFields) { 
			et.setOnClickListener(listener);
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Intent intent=getIntent();
		
		String programIndex=intent.getStringExtra("program");
		if (programIndex!=null) {
			// The "program" extra is zero-based, so "0" gives progRes + " 1 > " + stRes; without
			// the extra the title stays as set in onCreate.
			setTitle(progRes + " " + (new Integer(programIndex).intValue()+1)+" > "+stRes);
		} 
 
		Bundle startTimesBundle=intent.getBundleExtra("starts");
		
		// Each index reads the bundle "start0" to "start4", and a missing entry shows hour 0 and
		// minute 0 and selects off.
		for (int i=0;i<5;i++) {
			Bundle startData=startTimesBundle.getBundle("start" + i);
			EditText start = timeFields.get(i);
			start.setText(ICTimeHelper.getTimeAMPM((startData==null)? 0 : startData.getInt("hr"), 
											   (startData==null)? 0 : startData.getInt("min")));
			boolean isOn = startData != null && startData.getBoolean("isOn");
			
			// Only children tagged "on" or "off" are considered; other children in the group are
			// skipped.
			for (int u=0; u < onOffRadioGroups.get(i).getChildCount(); u++) {
				View v=onOffRadioGroups.get(i).getChildAt(u);
				String isOnTag=(String)v.getTag();
				if (isOnTag != null) {
					if (isOn) {
						if (isOnTag.equals("on")) {
							onOffRadioGroups.get(i).check(v.getId());
						}
					} else {
						if (isOnTag.equals("off")) {
							onOffRadioGroups.get(i).check(v.getId());
						}
					}
				}
			}
		}
		Device uDevice=DeviceManager.getInstance().getDevice(DeviceManager.getInstance().getSelected());
		if (uDevice!=null) {
			getSupportActionBar().setSubtitle((uDevice.getNickName()==null) ? uDevice.getHostname() : uDevice.getNickName());
		} else {
			getSupportActionBar().setSubtitle("");
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Keeps the edits, as onResume fills the fields from the intent again.
		getIntent().putExtra("starts", getStartsDataBundle());
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_program_start_times, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up button returns the edited starts as the result, in the same way as back.
			case android.R.id.home:
				Intent intent = new Intent();
				
				intent.putExtra("starts", getStartsDataBundle());
				setResult(RESULT_OK,intent);
				finish();
				return true;
					
			default :
				return super.onOptionsItemSelected(item);			
		}
	}
	
	@Override
	public void onBackPressed() {
	    Intent intent = new Intent();
		intent.putExtra("starts", getStartsDataBundle());
		setResult(RESULT_OK,intent);
		finish();
		super.onBackPressed();
	}

	@Override
	public void onStartTimeDialogPositiveClick(int startId,int hr, int min) {
		EditText et=(EditText)findViewById(startId);
		et.setText(ICTimeHelper.getTimeAMPM(hr, min));
	}
	
	@Override
	public void onStartTimeDialogNegativeClick() {
	}
	
	/**
	 * Builds the bundles "start0" to "start4" with the keys "hr", "min" and "isOn", the same keys
	 * onResume reads, so the result can be fed back in.
	 */
	private Bundle getStartsDataBundle() {
	    Bundle startTimesBundle=new Bundle();
	    
	    int counter=0;
	    for (EditText field : timeFields) {
	    	Bundle b=new Bundle();
	    	
	    	// Start 0 is always saved as on, whatever its radio group shows; the other starts take
	    	// on or off from the tag of their checked button.
	    	if (counter==0) {
		    	int hr=ICTimeHelper.getHr24(field.getText().toString());
		    	int min=ICTimeHelper.getMin(field.getText().toString());
		    	b.putInt("hr", hr);
		    	b.putInt("min", min);
		    	b.putBoolean("isOn", true);
	    	} else {
		    	int hr=ICTimeHelper.getHr24(field.getText().toString());
		    	int min=ICTimeHelper.getMin(field.getText().toString());
		    	b.putInt("hr", hr);
		    	b.putInt("min", min);
	
		    	RadioButton rb = (RadioButton)findViewById(onOffRadioGroups.get(counter).getCheckedRadioButtonId());

		    	b.putBoolean("isOn", ((String)rb.getTag()).equals("on"));
		    }
	    	startTimesBundle.putBundle("start" + counter,b);
	    	counter++;
	    }
	    return startTimesBundle;
	}
	
	private void init() {
		timeFields=new ArrayList<EditText>();
		onOffRadioGroups=new ArrayList<RadioGroup>();
		timeFields.add((EditText)findViewById(R.id.startTimeField1));
		timeFields.add((EditText)findViewById(R.id.startTimeField2));
		timeFields.add((EditText)findViewById(R.id.startTimeField3));
		timeFields.add((EditText)findViewById(R.id.startTimeField4));
		timeFields.add((EditText)findViewById(R.id.startTimeField5));
		
		onOffRadioGroups.add((RadioGroup)findViewById(R.id.startOnOffGroup1));
		onOffRadioGroups.add((RadioGroup)findViewById(R.id.startOnOffGroup2));
		onOffRadioGroups.add((RadioGroup)findViewById(R.id.startOnOffGroup3));
		onOffRadioGroups.add((RadioGroup)findViewById(R.id.startOnOffGroup4));
		onOffRadioGroups.add((RadioGroup)findViewById(R.id.startOnOffGroup5));
	}
}
