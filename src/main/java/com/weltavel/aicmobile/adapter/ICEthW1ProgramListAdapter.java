/*
 * Binds a list of program rows to views for the program screen and writes the user's edits back
 * into those row objects. getView picks a layout by row type: a total-time line, a top section
 * with on/off, weekday, even/odd, every-X-days and start-time controls, zone block headers, and
 * zone rows with a seek bar. Listeners attached in getView call the private update and show/hide
 * methods. Those methods act only when run-now mode is off, item 0 is a ProgramTopSectionRow, and
 * the list is scrolled so position 0 is the first visible child. Moving a seek bar changes a
 * zone's minutes, then refreshes that zone's label and the visible total. The parent activity and
 * list view must be set before views are built or touched, since the top-section binding and the
 * handlers use them.
 */
package com.weltavel.aicmobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltavel.aicmobile.ICTimeHelper;
import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.activity.ProgramStartTimesActivity;
import com.weltavel.aicmobile.activity.w1.ICEthW1ProgramActivity;
import com.weltavel.aicmobile.row.ProgramRow;
import com.weltavel.aicmobile.row.ProgramTopSectionRow;
import com.weltavel.aicmobile.row.ProgramTotalTimeRow;
import com.weltavel.aicmobile.row.ProgramZoneBlockHeaderRow;
import com.weltavel.aicmobile.row.ProgramZoneRow;

import java.util.ArrayList;

/******************  ICEthW1ProgramListAdapter  **************************

	This class implements an adapter for the list shown in the Program activity.
	It manages the viewing and interaction with the various row types found
	on the page.
	
 */

public class ICEthW1ProgramListAdapter extends ArrayAdapter<ProgramRow> {
	

	/**
	 * Activity that owns the screen; it is the context for the spinner's choices and the source of
	 * the start-times screen launch and its bundle.
	 */
	private ICEthW1ProgramActivity parentActivity= null;
	/**
	 * List being populated; handlers find live row views through it by subtracting its first
	 * visible position from an item position.
	 */
	private ListView theListView= null;
	/**
	 * When true, the top-section handlers leave the model alone, and the total label is sought in
	 * the first child rather than by scanning for a total row.
	 */
	private boolean isRunNow= false;
	/**
	 * Sent as a string extra named program when the start-times screen opens; -1 until set.
	 */
	private int programIndex= -1;
	/**
	 * One listener shared by all seven weekday check boxes; updateWeekdayState tells them apart by
	 * the tag each box gets in getView.
	 */
	private CompoundButton.OnCheckedChangeListener weekdayCheckedListener= null;


	/*****************  setProgramIndex  **************************
	 * 
	 * setProgramIndex
	 * 
	 * Sets the program index.
	 * 
	 *//*********************************/

    public void setProgramIndex( int i ) { programIndex= i; }
	public int getProgramIndex() { return programIndex; }
	
	
	/*****************  setParentActivity  **************************
	 * 
	 * setParentActivity
	 * 
	 * Sets the activity that created this adapter.
	 * 
	 *//*********************************/

    public void setParentActivity( ICEthW1ProgramActivity activity ) { parentActivity= activity; }
	public ICEthW1ProgramActivity getParentActivity() { return parentActivity; }
	

	/*****************  setTheListView  **************************
	 * 
	 * setTheListView
	 * 
	 * Sets the list view associated with this adapter.
	 * 
	 *//*********************************/

	public void setTheListView( ListView lv ) { theListView= lv; }
	public ListView getTheListView() { return theListView; }
	


	/*****************  setRunNow  **************************
	 * 
	 * setRunNow
	 * 
	 * Sets the mode of the activity to run-now mode.
	 * 
	 *//*********************************/

	public void setRunNow( boolean runNow ) { isRunNow= runNow; }
	public boolean isRunNow() { return isRunNow; }


	/*****************  sliderListener  **************************
	 * 
	 * sliderListener
	 * 
	 * Used to handle a change in the seek bar, so we can update other UI
	 * elements such as the total run time.
	 * 
	 *//*********************************/

	private SeekBar.OnSeekBarChangeListener sliderListener= new SeekBar.OnSeekBarChangeListener() {
		
		// Runs for user drags and programmatic changes alike, since fromUser is not checked;
		// getView sets the progress before attaching this listener, so a new zone row's starting
		// value does not arrive here.
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			
			// The tag is the adapter position stored in getView, and the cast below relies on only
			// zone rows carrying this listener.
			int position= (Integer) seekBar.getTag();
			ProgramRow row= getItem( position );
			
			((ProgramZoneRow)row).setMinutes( progress );

			// The model is updated first because updateZoneTime reads the minutes back from the
			// row.
			updateZoneTime( position, (ProgramZoneRow)row );
	
			// Update the total run time
			recalculateTotalTime();
		}


		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	};
	

	/*****************  constructor  ********************************
	 * 
	 * Constructor
	 * 
	 *//*********************************/
	
	public ICEthW1ProgramListAdapter( Context context, int textViewResourceId, ArrayList<ProgramRow> items) {
		// ArrayAdapter keeps items as its backing list, so the row objects the handlers edit are
		// the ones the caller holds.
		super(context, textViewResourceId, items);
		
		// Built once here rather than per bind, so every weekday box in any bound top section
		// shares this one instance.
		weekdayCheckedListener= new CompoundButton.OnCheckedChangeListener() {
		
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Update the weekday states
				updateWeekdayState( buttonView, isChecked );
			}
		};
		
	}
	

	/*****************  updateEveryXDaysSelection  ********************************
	 * 
	 * updateEveryXDaysSelection
	 * 
	 * Updates the data model when the user changes the dropdown.
	 * 
	 *//*********************************/

	private void updateEveryXDaysSelection( int iPosition ) {

		// The radio and spinner are found through the whole list view here, not through child 0 as
		// the other handlers do.
		RadioButton everyNDaysOnRadio= (RadioButton) getTheListView().findViewById( R.id.icethw1ProgramTopSectionEveryXOnRadio );

		// The model only changes when the every-X-days option is on and its spinner shown. This
		// keeps the spinner's initial selection event from getView from writing a number while
		// the option is off, or over a count of 1 that the hidden spinner cannot show.
		if( !isRunNow() && everyNDaysOnRadio.isChecked() && getTheListView().findViewById( R.id.icethw1ProgramTopSectionEveryXSpinner ).getVisibility() == View.VISIBLE ) {
			ProgramRow row= getItem( 0 );
			if( row instanceof ProgramTopSectionRow ) {
				// Position 0 must be the first visible child so the on-screen top section belongs
				// to row 0. The spinner index maps to days by adding 2: index 0 means every 2
				// days, and index 5 means every 7.
				if( getTheListView().getFirstVisiblePosition() == 0 ) {
					((ProgramTopSectionRow)row).setEveryXDaysNumber( iPosition + 2 );
				}
			}
		}

	}


	/*****************  updateEvenOddState  ********************************
	 * 
	 * updateEvenOddState
	 * 
	 * Updates the data model when the user changes the even/odd state.
	 * 
	 *//*********************************/

	private void updateEvenOddState( int iId ) {
		
		// Same guards as the other top-section handlers: no model change in run-now mode, or
		// unless row 0 is a top section whose view is the first visible child.
		if( !isRunNow() ) {
			ProgramRow row= getItem( 0 );
			if( row instanceof ProgramTopSectionRow ) {
				if( getTheListView().getFirstVisiblePosition() == 0 ) {
					// Any checked id other than the even radio is stored as odd, including -1,
					// which RadioGroup reports when its check is cleared.
					if( iId == R.id.icethw1ProgramTopSectionEvenOddEvenRadio )
						((ProgramTopSectionRow)row).setEven( true );
					else
						((ProgramTopSectionRow)row).setEven( false );
				}
			}
		}

	}
	

	/*****************  updateWeekdayState  ********************************
	 * 
	 * updateWeekdayState
	 * 
	 * Updates the data model when the user changes a weekday check box.
	 * 
	 *//*********************************/

	private void updateWeekdayState( CompoundButton buttonView, boolean isChecked ) {

		if( !isRunNow() ) {
			ProgramRow row= getItem( 0 );
			if( row instanceof ProgramTopSectionRow ) {
				if( getTheListView().getFirstVisiblePosition() == 0 ) {
					// Tags are the three-letter strings set on each box in getView; a tag matching
					// none of them changes nothing.
					if( buttonView.getTag().toString().equals( "MON" ) )
						((ProgramTopSectionRow)row).setMonOn( isChecked );
					else if( buttonView.getTag().toString().equals( "TUE" ) )
						((ProgramTopSectionRow)row).setTueOn( isChecked );
					else if( buttonView.getTag().toString().equals( "WED" ) )
						((ProgramTopSectionRow)row).setWedOn( isChecked );
					else if( buttonView.getTag().toString().equals( "THU" ) )
						((ProgramTopSectionRow)row).setThuOn( isChecked );
					else if( buttonView.getTag().toString().equals( "FRI" ) )
						((ProgramTopSectionRow)row).setFriOn( isChecked );
					else if( buttonView.getTag().toString().equals( "SAT" ) )
						((ProgramTopSectionRow)row).setSatOn( isChecked );
					else if( buttonView.getTag().toString().equals( "SUN" ) )
						((ProgramTopSectionRow)row).setSunOn( isChecked );
				}
			}
		}

	}
	

	/*****************  getTotalRunMinutes  ********************************
	 * 
	 * getTotalRunMinutes
	 * 
	 * Returns the total program minutes of all zone rows.
	 * 
	 *//*********************************/
	
	private int getTotalRunMinutes() {
		// Sums the minutes of every zone row; other row types add nothing, and an empty list gives
		// 0.
		int totalMinutes= 0;
		
		for( int i= 0; i<getCount(); i++ ) {
			ProgramRow row= getItem( i );
			if( row instanceof ProgramZoneRow )
				totalMinutes+= ((ProgramZoneRow)row).getMinutes();
		}

		return totalMinutes;
	}
	

	/*****************  recalculateTotalTime  ********************************
	 * 
	 * recalculateTotalTime
	 * 
	 * Recalculates the total program minutes and updates the list.
	 * 
	 *//*********************************/

	private void recalculateTotalTime() {

		// Run-now branch: whenever position 0 is visible, the total label is expected in the first
		// on-screen child. If that child lacks it, the resulting exception is caught and only
		// printed.
		if( isRunNow() && getTheListView().getFirstVisiblePosition() == 0 ) {
	    	try {
		    	View listItem= getTheListView().getChildAt( 0 );
		    	TextView totalTimeV= (TextView) listItem.findViewById( R.id.icethw1ProgramTotalTimeNumLabel );
	    		totalTimeV.setText( ICTimeHelper.getTimeHrMin( getContext().getString( R.string.hr ), getContext().getString( R.string.min ), getTotalRunMinutes() * 60 ) );
	    	} catch( Exception e ) {
	    		e.printStackTrace();
	    	}
			
		} else if( !isRunNow() ) {
			
			// Editing branch: the update runs only while position 1 is on screen. The loop then
			// finds total rows among the visible positions by type and maps each to its child by
			// subtracting the first visible position; for example, position 1 with first visible 0
			// is child 1.
			if( getTheListView().getFirstVisiblePosition() <= 1 && getTheListView().getLastVisiblePosition() >= 1 ) {
		    	try {
					for( int index= getTheListView().getFirstVisiblePosition(); index<=getTheListView().getLastVisiblePosition(); index++ ) {
						ProgramRow row= getItem( index );
						if( row instanceof ProgramTotalTimeRow ) {
					    	View listItem= getTheListView().getChildAt( index - getTheListView().getFirstVisiblePosition() );
							TextView totalTimeV= (TextView) listItem.findViewById( R.id.icethw1ProgramTotalTimeNumLabel );
							// The helper gets the total minutes times 60, so 90 minutes is passed
							// as 5400.
							totalTimeV.setText( ICTimeHelper.getTimeHrMin( getContext().getString( R.string.hr ), getContext().getString( R.string.min ), getTotalRunMinutes() * 60 ) );
						}
					}
		    	} catch( Exception e ) {
		    		e.printStackTrace();
		    	}
			}
		}

	}
	
	
	
	/*****************  showEvenOdd  ********************************
	 * 
	 * showEvenOdd
	 * 
	 * Shows or hides the even/odd radios.
	 * 
	 *//*********************************/

	private void showEvenOdd( boolean doShow ) {
		
		if( !isRunNow() ) {
			ProgramRow row= getItem( 0 );
			if( row instanceof ProgramTopSectionRow ) {
				if( getTheListView().getFirstVisiblePosition() == 0 ) {
					View v= getTheListView().getChildAt(0);
					RadioGroup pEvenOddGroup= (RadioGroup) v.findViewById( R.id.icethw1ProgramTopSectionEvenOddGroup );

					// Turning even/odd on switches every-X-days off. That check fires the every-X
					// group's listener, which through showHideEveryXDays hides the spinner and
					// sets the model count to 0.
					if( doShow ) {
						// Clear out any selected every X days button
						RadioButton everyNDaysOnRadio= (RadioButton) v.findViewById( R.id.icethw1ProgramTopSectionEveryXOnRadio );
						if( everyNDaysOnRadio.isChecked() ) {
							RadioGroup pEveryXDaysOnOffGroup= (RadioGroup) v.findViewById( R.id.icethw1ProgramTopSectionEveryXDaysOnOffGroup );
							pEveryXDaysOnOffGroup.check( R.id.icethw1ProgramTopSectionEveryXOffRadio );
						}

						pEvenOddGroup.setVisibility(View.VISIBLE);
					} else {

						// INVISIBLE rather than GONE keeps the group's space, so the row's layout
						// does not shift.
						pEvenOddGroup.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}
	

	/*****************  showHideEvenOdd  ********************************
	 * 
	 * showHideEvenOdd
	 * 
	 * Shows or hides the even/odd radios.
	 * 
	 *//*********************************/

	private void showHideEvenOdd() {
		
		if( !isRunNow() ) {
			ProgramRow row= getItem( 0 );
			if( row instanceof ProgramTopSectionRow ) {
				if( getTheListView().getFirstVisiblePosition() == 0 ) {
					// Called from the even/odd on/off group's listener. Both the model flag and
					// the radios' visibility follow whether the On radio is now checked.
					RadioButton evenOddOnRadio= (RadioButton) getTheListView().getChildAt(0).findViewById( R.id.icethw1ProgramTopSectionEvenOddRadioOn );
					((ProgramTopSectionRow)row).setUseEvenOdd( evenOddOnRadio.isChecked() );
					showEvenOdd( evenOddOnRadio.isChecked() );
				}
			}
		}

	}
	
	
	/*****************  showEveryXDays  ********************************
	 * 
	 * showEveryXDays
	 * 
	 * Shows or hides the every X days dropdown.
	 * 
	 *//*********************************/

	private void showEveryXDays( boolean doShow ) {

		if( !isRunNow() ) {
			ProgramRow row= getItem( 0 );
			if( row instanceof ProgramTopSectionRow ) {
				if( getTheListView().getFirstVisiblePosition() == 0 ) {
					View v= getTheListView().getChildAt(0);
					Spinner everyXDaysSpinner = (Spinner) v.findViewById(R.id.icethw1ProgramTopSectionEveryXSpinner);

					// Turning every-X-days on switches even/odd off. That check fires the even/odd
					// group's listener, whose showHideEvenOdd clears the model's use-even/odd flag
					// and hides the even/odd radios.
					if( doShow ) {
						// Clear out any selected even/odd setting
						RadioButton evenOddOnRadio= (RadioButton) v.findViewById( R.id.icethw1ProgramTopSectionEvenOddRadioOn );
						if( evenOddOnRadio.isChecked() ) {
							RadioGroup evenOddOnOffGroup= (RadioGroup) v.findViewById( R.id.icethw1ProgramTopSectionEvenOddOnOffGroup );
							evenOddOnOffGroup.check( R.id.icethw1ProgramTopSectionEvenOddRadioOff );
						}

						// The count comes from the spinner's current index plus 2, so index 3
						// gives every 5 days; turning the option off stores 0, which getView
						// treats as off.
						everyXDaysSpinner.setVisibility(View.VISIBLE);
						((ProgramTopSectionRow)row).setEveryXDaysNumber( everyXDaysSpinner.getSelectedItemPosition() + 2 );
					} else {
						everyXDaysSpinner.setVisibility(View.INVISIBLE);
						((ProgramTopSectionRow)row).setEveryXDaysNumber( 0 );
					}
				}
			}
		}
	}

	
	/*****************  showHideEveryXDays  ********************************
	 * 
	 * showHideEveryXDays
	 * 
	 * Shows or hides the every X days dropdown.
	 * 
	 *//*********************************/

	private void showHideEveryXDays() {

		if( !isRunNow() ) {
			ProgramRow row= getItem( 0 );
			if( row instanceof ProgramTopSectionRow ) {
				if( getTheListView().getFirstVisiblePosition() == 0 ) {
					// Called from the every-X on/off group's listener; both visibility and the
					// model count follow whether the On radio is checked.
					RadioButton everyNDaysOnRadio= (RadioButton) getTheListView().getChildAt(0).findViewById( R.id.icethw1ProgramTopSectionEveryXOnRadio );
					boolean isEveryXDaysOn= everyNDaysOnRadio.isChecked();

					showEveryXDays( isEveryXDaysOn );
				}
			}
		}

	}

	
	/*****************  updateProgramOnOffState  ********************************
	 * 
	 * updateProgramOnOffState
	 * 
	 * Updates the data model when the user changes the program on/off state.
	 * 
	 *//*********************************/

	private void updateProgramOnOffState() {
		
		if( !isRunNow() ) {
			ProgramRow row= getItem( 0 );
			if( row instanceof ProgramTopSectionRow ) {
				if( getTheListView().getFirstVisiblePosition() == 0 ) {
					// The model follows the On radio, so any other state of the group, including
					// the Off radio, stores off.
					RadioButton programOnRadio= (RadioButton) getTheListView().getChildAt(0).findViewById( R.id.icethw1ProgramTopSectionOnRadio );
					boolean isProgramOn= programOnRadio.isChecked();
					((ProgramTopSectionRow)row).setProgramOn( isProgramOn );
				}
			}
		}

	}
	
	
	/*****************  updateZoneTime  ********************************
	 * 
	 * updateZoneTime
	 * 
	 * Updates the UI for a particular zone time. Called when the seek bar
	 * is dragged.
	 * 
	 *//*********************************/

	private void updateZoneTime( int zoneIndex, ProgramZoneRow row ) {
		
		// The child index is the item position minus the first visible position; for example, a
		// zone at position 5 with first visible position 3 is child 2.
		View zoneV= getTheListView().getChildAt( zoneIndex - getTheListView().getFirstVisiblePosition() );
		TextView durTimeV= (TextView) zoneV.findViewById( R.id.icethw1ProgramRowZoneTimeLabel );
		// Zone labels use the smart formatter, as in getView, while the total labels use
		// getTimeHrMin.
		durTimeV.setText( ICTimeHelper.getTimeHrMinSmart( getContext().getString( R.string.hr ), getContext().getString( R.string.min ), row.getMinutes() * 60 ) );
		
		Integer tag= (Integer)durTimeV.getTag();
		
	}
	

	/*****************  getView  ********************************
	 * 
	 * getView
	 * 
	 * Called when we want the list to display our UI.
	 * 
	 *//*********************************/

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when its string tag names the same row kind; otherwise a
		// fresh layout is inflated and tagged.
		View v = convertView;

        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        ProgramRow row = getItem(position);
        if( row instanceof ProgramTotalTimeRow ) {
            // The null and tag tests amount to keeping v only when its tag is TOTAL_TIME.
            if (v == null || v.getTag()==null || (v.getTag()!=null && ! v.getTag().toString().equals("TOTAL_TIME")) ) {
                v = vi.inflate(R.layout.icethw1_program_total_time, null);
                v.setTag("TOTAL_TIME");
            }

        	TextView durTimeV= (TextView) v.findViewById( R.id.icethw1ProgramTotalTimeNumLabel );
    		// The total is computed fresh on each bind from all zone rows, so it reflects changes
    		// made while this row was off screen.
    		durTimeV.setText( ICTimeHelper.getTimeHrMin( getContext().getString( R.string.hr ), getContext().getString( R.string.min ), getTotalRunMinutes() * 60 ) );
            
		} else if( row instanceof ProgramTopSectionRow ) {
            if (v == null || v.getTag()==null || (v.getTag()!=null && ! v.getTag().toString().equals("TOP_SECTION")) ) {
                v = vi.inflate(R.layout.icethw1_program_top_section, null);
                v.setTag("TOP_SECTION");
            }

    		RadioGroup onOffGroup= (RadioGroup) v.findViewById( R.id.icethw1ProgramTopSectionOnOffGroup );
    		// The saved state is checked before the listener is attached, so a newly inflated view
    		// does not report it back as a user change. A recycled view still carries its old
    		// listener, but the value it writes back is the row's own.
    		onOffGroup.check( ((ProgramTopSectionRow)row).isProgramOn() ? R.id.icethw1ProgramTopSectionOnRadio : R.id.icethw1ProgramTopSectionOffRadio );
    		onOffGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
				   public void onCheckedChanged(RadioGroup group, int checkedId) {
					    updateProgramOnOffState();
				   }
			});
    		
    		CheckBox monCheck= (CheckBox) v.findViewById( R.id.icethw1ProgramTopSectionMonCheck );
    		monCheck.setChecked( ((ProgramTopSectionRow)row).isMonOn() );
    		monCheck.setOnCheckedChangeListener( weekdayCheckedListener );
    		monCheck.setTag( "MON" );
    		
    		CheckBox tueCheck= (CheckBox) v.findViewById( R.id.icethw1ProgramTopSectionTueCheck );
    		tueCheck.setChecked( ((ProgramTopSectionRow)row).isTueOn() );
    		tueCheck.setOnCheckedChangeListener( weekdayCheckedListener );
    		tueCheck.setTag( "TUE" );

    		CheckBox wedCheck= (CheckBox) v.findViewById( R.id.icethw1ProgramTopSectionWedCheck );
    		wedCheck.setChecked( ((ProgramTopSectionRow)row).isWedOn() );
    		wedCheck.setOnCheckedChangeListener( weekdayCheckedListener );
    		wedCheck.setTag( "WED" );

    		CheckBox thuCheck= (CheckBox) v.findViewById( R.id.icethw1ProgramTopSectionThuCheck );
    		thuCheck.setChecked( ((ProgramTopSectionRow)row).isThuOn() );
    		thuCheck.setOnCheckedChangeListener( weekdayCheckedListener );
    		thuCheck.setTag( "THU" );

    		CheckBox friCheck= (CheckBox) v.findViewById( R.id.icethw1ProgramTopSectionFriCheck );
    		friCheck.setChecked( ((ProgramTopSectionRow)row).isFriOn() );
    		friCheck.setOnCheckedChangeListener( weekdayCheckedListener );
    		friCheck.setTag( "FRI" );

    		CheckBox satCheck= (CheckBox) v.findViewById( R.id.icethw1ProgramTopSectionSatCheck );
    		satCheck.setChecked( ((ProgramTopSectionRow)row).isSatOn() );
    		satCheck.setOnCheckedChangeListener( weekdayCheckedListener );
    		satCheck.setTag( "SAT" );

    		CheckBox sunCheck= (CheckBox) v.findViewById( R.id.icethw1ProgramTopSectionSunCheck );
    		sunCheck.setChecked( ((ProgramTopSectionRow)row).isSunOn() );
    		sunCheck.setOnCheckedChangeListener( weekdayCheckedListener );
    		sunCheck.setTag( "SUN" );

    		RadioGroup pEvenOddOnOffGroup = (RadioGroup) v.findViewById( R.id.icethw1ProgramTopSectionEvenOddOnOffGroup );
    		RadioGroup pEvenOddGroup = (RadioGroup) v.findViewById( R.id.icethw1ProgramTopSectionEvenOddGroup );
    		// The even/odd choice is restored even when the option is off; the group is only shown
    		// while the on switch is on.
    		pEvenOddOnOffGroup.check( ((ProgramTopSectionRow)row).isUseEvenOdd() ? R.id.icethw1ProgramTopSectionEvenOddRadioOn : R.id.icethw1ProgramTopSectionEvenOddRadioOff );
    		pEvenOddGroup.setVisibility( ((ProgramTopSectionRow)row).isUseEvenOdd() ? View.VISIBLE : View.INVISIBLE );
    		pEvenOddGroup.check( ((ProgramTopSectionRow)row).isEven() ? R.id.icethw1ProgramTopSectionEvenOddEvenRadio : R.id.icethw1ProgramTopSectionEvenOddOddRadio );
    		pEvenOddOnOffGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
				   public void onCheckedChanged(RadioGroup group, int checkedId) {
					    showHideEvenOdd();
				   }
			});
    		pEvenOddGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
				   public void onCheckedChanged(RadioGroup group, int checkedId) {
					    updateEvenOddState( checkedId );
				   }
			});

    		Spinner pEveryNDaysNumber= (Spinner) v.findViewById( R.id.icethw1ProgramTopSectionEveryXSpinner );
            // A new choices adapter is built on every bind, from the everyXDaysOptions array with
            // the parent activity as context, so parentActivity must already be set.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( parentActivity, R.array.everyXDaysOptions, android.R.layout.simple_spinner_item );
            adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
            pEveryNDaysNumber.setAdapter( adapter );
            
    		RadioGroup everyNDaysGroup= (RadioGroup) v.findViewById( R.id.icethw1ProgramTopSectionEveryXDaysOnOffGroup );
    		int everyNDays= ((ProgramTopSectionRow)row).getEveryXDaysNumber();
    		// Even/odd takes priority over every-X-days: when both are stored, the count is
    		// cleared in the model and the view shows the option as off.
    		if( ((ProgramTopSectionRow)row).isUseEvenOdd() ) {
    			((ProgramTopSectionRow)row).setEveryXDaysNumber( 0 );
    			everyNDays= 0;
    		}
            pEveryNDaysNumber.setVisibility( everyNDays >= 2 ? View.VISIBLE : View.INVISIBLE );
            // Counts from 2 to 30 select index count minus 2, so 7 selects index 5; any other
            // count selects index 0, and the spinner stays hidden when the count is below 2.
            pEveryNDaysNumber.setSelection( (everyNDays >= 2 && everyNDays <= 30) ? everyNDays - 2 : 0 );
    		pEveryNDaysNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

    			@Override
    			public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
    				updateEveryXDaysSelection( position );
    			}

    			@Override
    			public void onNothingSelected(AdapterView<?> arg0) {
    			}
    		});
    		// On is chosen for counts 1 to 30 when even/odd is off, else Off. Checking it before
    		// the listener below keeps this restore from running showHideEveryXDays on a new view.
    		everyNDaysGroup.check( ((!((ProgramTopSectionRow)row).isUseEvenOdd()) && everyNDays > 0 && everyNDays <= 30 ) ? R.id.icethw1ProgramTopSectionEveryXOnRadio : R.id.icethw1ProgramTopSectionEveryXOffRadio );
    		everyNDaysGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
				   public void onCheckedChanged(RadioGroup group, int checkedId) {
					    showHideEveryXDays();
				   }
			});

    		// Set the starting times disclosure arrow actions
    		ImageView startTimesDisclosure= (ImageView)v.findViewById( R.id.icethw1ProgramTopSectionStartTimesDisclosure );
    		startTimesDisclosure.setOnClickListener( new View.OnClickListener() {
    			public void onClick(View v) {
    				// Navigate to the view that displays the list of start times.
					Intent intent = new Intent( parentActivity, ProgramStartTimesActivity.class );
					// The start times travel as a bundle taken from the parent activity.
					intent.putExtra( "starts", parentActivity.getStartTimesBundle() );
					// The index goes as a string, so 3 becomes "3", or "-1" if it was never set.
					intent.putExtra( "program", Integer.toString( programIndex ) );
                    // The result comes back to the parent activity with request code GET_TIMES.
                    parentActivity.startActivityForResult(intent, ICEthW1ProgramActivity.GET_TIMES );
    			}
    		});
            
		} else if( row instanceof ProgramZoneBlockHeaderRow ) {
            if (v == null || v.getTag()==null || (v.getTag()!=null && ! v.getTag().toString().equals("HEADER")) ) {
                v = vi.inflate(R.layout.icethw1_status_list_row_header, null);
                v.setTag( "HEADER" );
            }

        	TextView rangeV= (TextView) v.findViewById( R.id.icethw1StatusListRowHeaderLabel );
        	// The label reads min, a spaced dash, then max; a block from 1 to 8 shows 1 - 8.
        	rangeV.setText( new StringBuilder()
        										.append( ((ProgramZoneBlockHeaderRow)row).getHeaderMinRange() )
        										.append( " - " )
        										.append( ((ProgramZoneBlockHeaderRow)row).getHeaderMaxRange() )
        										.toString() );
		} else if( row instanceof ProgramZoneRow ) {
        	// Zone rows are always inflated fresh, whatever convertView holds. The ZONE tag makes
        	// the other row kinds reject such a view when it is recycled.
        	v = vi.inflate( R.layout.icethw1_program_row, null );
            v.setTag( "ZONE" );

	        	TextView zoneNameV= (TextView) v.findViewById( R.id.icethw1ProgramRowZoneName );
	        	TextView zoneNumberV= (TextView) v.findViewById( R.id.icethw1ProgramRowZoneNumber );
	        	TextView minTimeV= (TextView) v.findViewById( R.id.icethw1ProgramRowZoneMinLabel );
	        	TextView maxTimeV= (TextView) v.findViewById( R.id.icethw1ProgramRowZoneMaxLabel );
	        	TextView durTimeV= (TextView) v.findViewById( R.id.icethw1ProgramRowZoneTimeLabel );
	        	SeekBar bar= (SeekBar) v.findViewById( R.id.icethw1ProgramRowZoneSeek );

	        	zoneNameV.setText( ((ProgramZoneRow)row).getZoneName() );
	        	zoneNumberV.setText( new Integer( ((ProgramZoneRow)row).getZoneNumber() ).toString() );
	    		minTimeV.setText( "0 " + getContext().getString( R.string.min ) );
	    		maxTimeV.setText( ICTimeHelper.getTimeHrMinSmart( getContext().getString( R.string.hr ), getContext().getString( R.string.min ), ((ProgramZoneRow)row).getMaxMinutes() * 60 ) );
	    		durTimeV.setText( ICTimeHelper.getTimeHrMinSmart( getContext().getString( R.string.hr ), getContext().getString( R.string.min ), ((ProgramZoneRow)row).getMinutes() * 60 ) );
	    		durTimeV.setTag( new Integer( position ) );
	    		
	        	// The max is set before the progress because SeekBar clamps progress to the
	        	// current max, which would cut values above the default.
	        	bar.setMax( ((ProgramZoneRow)row).getMaxMinutes() );
	        	bar.setProgress( ((ProgramZoneRow)row).getMinutes() );
	    		// The position tag lets sliderListener find the row. It is attached together with
	    		// the listener after the initial progress, so that value does not trigger a
	    		// recalculation.
	    		bar.setTag( new Integer( position ) );
	    		bar.setOnSeekBarChangeListener( sliderListener );
	    		
        }
        
        
        // For a row of none of the four kinds, convertView is returned unchanged.
        return v;
   }


}
