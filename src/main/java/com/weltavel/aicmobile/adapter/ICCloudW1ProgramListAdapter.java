/*
 * Binds a list of program rows to a ListView: a top section of schedule controls (program on/off,
 * weekday boxes, even/odd days, an every-N-days interval, a start-times link), a total-time row,
 * zone block headers and zone rows with a minutes slider. getView inflates or reuses one layout
 * per row type, fills it from the row, and attaches listeners. Those listeners write the user's
 * choices back into the ProgramTopSectionRow or ProgramZoneRow items and refresh labels on the
 * list's visible children in place. Handlers act only while the needed row is on screen.
 * setTheListView and setParentActivity must be called before rows are drawn or touched.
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
import com.weltavel.aicmobile.activity.cloud.w1.ICCloudW1ProgramActivity;
import com.weltavel.aicmobile.row.ProgramRow;
import com.weltavel.aicmobile.row.ProgramTopSectionRow;
import com.weltavel.aicmobile.row.ProgramTotalTimeRow;
import com.weltavel.aicmobile.row.ProgramZoneBlockHeaderRow;
import com.weltavel.aicmobile.row.ProgramZoneRow;

import java.util.ArrayList;

/**
  This class handles the row items for the program settings view.
  */
public class ICCloudW1ProgramListAdapter extends ArrayAdapter<ProgramRow> {

  /**
   * Supplies the spinner adapter's context, the start-times bundle and the activity that receives
   * the start-times result; must be set before the top section row is drawn or its disclosure
   * clicked.
   */
  private ICCloudW1ProgramActivity parentActivity;
  /**
   * The handlers read this list's visible children to update labels in place, so it must be set
   * before any listener fires or they fail on null.
   */
  private ListView theListView = null;
  /**
   * When true, every top-section handler returns without storing, and recalculateTotalTime takes
   * the total-time row to be the first child instead of scanning for it.
   */
  private boolean isRunNow = false;
  /**
   * Sent as the string extra "program" to the start-times screen; stays -1 until set.
   */
  private int programIndex = -1;

  public int getProgramIndex() {
    return programIndex;
  }

  public void setProgramIndex(int programIndex) {
    this.programIndex = programIndex;
  }

  public ICCloudW1ProgramActivity getParentActivity() {
    return parentActivity;
  }

  public void setParentActivity(ICCloudW1ProgramActivity parentActivity) {
    this.parentActivity = parentActivity;
  }


  public ListView getTheListView() {
    return theListView;
  }

  public void setTheListView(ListView theListView) {
    this.theListView = theListView;
  }

  public boolean isRunNow() {
    return isRunNow;
  }

  public void setRunNow(boolean isRunNow) {
    this.isRunNow = isRunNow;
  }

  /**
   * Rows are drawn by getView's own layouts, so the resource id only reaches ArrayAdapter.
   */
  public ICCloudW1ProgramListAdapter(Context context, int textViewResourceId,
      ArrayList<ProgramRow> items) {
    super(context, textViewResourceId, items);

  }

  /**
   * One listener serves all seven weekday boxes; the tag set on each box in getView, "MON" through
   * "SUN", tells updateWeekdayState which day to store.
   */
  private CompoundButton.OnCheckedChangeListener weekdayCheckedListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
     updateWeekdayState(buttonView, isChecked);    
    }
  };

  // this method gets called when the interval spinner is selected
  private void updateEveryXDaysSelection(int position) {
    // Spinner position p means an interval of p + 2 days, so position 0 stores 2 and position 28
    // stores 30. The value is stored only while the interval on radio is checked, so selection
    // events that arrive while the interval is off leave the row alone.
    RadioButton everyNDaysOnRadio = (RadioButton)getTheListView().findViewById(R.id.icethw1ProgramTopSectionEveryXOnRadio);
    if(!isRunNow() && (everyNDaysOnRadio.isChecked())) {
      ProgramRow row = getItem(0);
      // Adapter item 0 is edited only while it is also the first visible child; otherwise the
      // change is dropped.
      if(row instanceof ProgramTopSectionRow && getTheListView().getFirstVisiblePosition() == 0) {
        ((ProgramTopSectionRow)row).setEveryXDaysNumber(position + 2);
      }        
    }
  }
  
  // this method gets called when the even/odd selection is changed
  private void updateEvenOddState(int checkedId) {
    if(!isRunNow()) {
      ProgramRow row = getItem(0);
      if(row instanceof ProgramTopSectionRow && getTheListView().getFirstVisiblePosition() == 0 ) {
        // Any checked id other than the even radio, including the odd radio, stores false.
        if(checkedId == R.id.icethw1ProgramTopSectionEvenOddEvenRadio) {
          ((ProgramTopSectionRow)row).setEven(true);
        }
        else {
          ((ProgramTopSectionRow)row).setEven(false);
        }
      }
    }
  }
  
  // this method gets called when a weekday checkbox is clicked
  private void updateWeekdayState(CompoundButton buttonView, boolean isChecked) {
    if(!isRunNow()) {// days are only stored when we're not running right now
      ProgramRow row = getItem(0);
      if(row instanceof ProgramTopSectionRow && getTheListView().getFirstVisiblePosition() == 0 ) {
        // Tags are compared as strings in turn; a tag matching none of the seven changes nothing.
        if(buttonView.getTag().toString().equals("MON")) {
          ((ProgramTopSectionRow)row).setMonOn(isChecked);
        }
        else if(buttonView.getTag().toString().equals("TUE")) {
          ((ProgramTopSectionRow)row).setTueOn(isChecked);
        }
        else if(buttonView.getTag().toString().equals("WED")) {
          ((ProgramTopSectionRow)row).setWedOn(isChecked);
        }
        else if(buttonView.getTag().toString().equals("THU")) {
          ((ProgramTopSectionRow)row).setThuOn(isChecked);
        }
        else if(buttonView.getTag().toString().equals("FRI")) {
          ((ProgramTopSectionRow)row).setFriOn(isChecked);
        }
        else if(buttonView.getTag().toString().equals("SAT")) {
          ((ProgramTopSectionRow)row).setSatOn(isChecked);
        }
        else if(buttonView.getTag().toString().equals("SUN")) {
          ((ProgramTopSectionRow)row).setSunOn(isChecked);
        }
      }
    }
  }
   
  // go through and return the sum of the zone row minutes
  private int getTotalRunMinutes() {
    // Sums every zone row in the adapter, visible or not; other row types add nothing. Example:
    // zones of 10, 25 and 0 minutes give 35.
    int minutes = 0;
    for(int i = 0; i < getCount(); i++) {
      ProgramRow row = getItem(i);
      if(row instanceof ProgramZoneRow) {
        minutes += ((ProgramZoneRow)row).getMinutes();
      }
    }
    return minutes;
  }
  
  // recalculate the total time based on the row minutes amount
  private void recalculateTotalTime() {
    // In run-now mode the total-time label is read from child 0, so it is updated only while
    // position 0 is visible. The minute total is multiplied by 60 before formatting, e.g. 35
    // becomes 2100.
    if(isRunNow() && getTheListView().getFirstVisiblePosition() == 0) {  
      try {
        TextView totalTimeV = (TextView)getTheListView().getChildAt(0).findViewById(R.id.icethw1ProgramTotalTimeNumLabel);
        totalTimeV.setText(ICTimeHelper.getTimeHrMin(getContext().getString(R.string.hr),getContext().getString(R.string.min),getTotalRunMinutes()*60));           
      }
      catch(Exception e) {
        // A missing child or label is caught and printed, leaving the label stale until getView
        // redraws it from getTotalRunMinutes.
        e.printStackTrace();
      }
    }
    else if((!isRunNow()) && (getTheListView().getFirstVisiblePosition() <= 1) && (getTheListView().getLastVisiblePosition() >= 1) ) {  
      // Otherwise the total-time row is expected at position 1, so the visible rows are scanned
      // only when position 1 is on screen.
      try {
        // find the total time number label and reset it
        for(int i = getTheListView().getFirstVisiblePosition(); i <= getTheListView().getLastVisiblePosition(); i++) {
           ProgramRow row = getItem(i);
           if(row instanceof ProgramTotalTimeRow) {
              // Child views count from the first visible position: with rows 1 to 6 visible,
              // adapter row 1 is child 0.
              TextView totalTimeV = (TextView)getTheListView().getChildAt(i - getTheListView().getFirstVisiblePosition()).findViewById(R.id.icethw1ProgramTotalTimeNumLabel);
              totalTimeV.setText(ICTimeHelper.getTimeHrMin(getContext().getString(R.string.hr),getContext().getString(R.string.min),getTotalRunMinutes()*60));      
          }  
        }
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Showing the even/odd choice first switches the interval group to off. RadioGroup.check fires
   * that group's listener, which runs showHideEveryXDays, so the spinner is hidden and 0 days is
   * stored. Hiding uses INVISIBLE, so the layout keeps its space.
   */
  private void showEvenOdd(boolean doShow) {
    if(!isRunNow()) {// this only happens when we're not running right now
      ProgramRow row = getItem(0);  // the dat behind row 0 is topsection 
      if(row instanceof ProgramTopSectionRow && getTheListView().getFirstVisiblePosition() == 0 ) {
        View v = getTheListView().getChildAt(0);
        RadioGroup pEvenOddGroup = (RadioGroup)v.findViewById(R.id.icethw1ProgramTopSectionEvenOddGroup);
        if(doShow) {
          // see if the interval is on, if so, turn it off
          RadioButton everyNDaysOnRadio = (RadioButton) v.findViewById(R.id.icethw1ProgramTopSectionEveryXOnRadio);
          if(everyNDaysOnRadio.isChecked()) {
            RadioGroup everyXDaysGroup = (RadioGroup)v.findViewById(R.id.icethw1ProgramTopSectionEveryXDaysOnOffGroup);
            everyXDaysGroup.check(R.id.icethw1ProgramTopSectionEveryXOffRadio);
          } 
          pEvenOddGroup.setVisibility(View.VISIBLE);
        }
        else {
          pEvenOddGroup.setVisibility(View.INVISIBLE);
        }
      }
    }
  }
  
  // find out if we should show the even odd group
  private void showHideEvenOdd() {
    // Runs on any change in the even/odd on/off group. It stores the on radio's state as
    // useEvenOdd, then shows or hides the even/odd group to match.
    if(!isRunNow()) {
      ProgramRow row = getItem(0);  // remember item 0 is always top section row
      if(row instanceof ProgramTopSectionRow && getTheListView().getFirstVisiblePosition() == 0 ) {
        RadioButton evenOddOnRadio = (RadioButton)getTheListView().getChildAt(0).findViewById(R.id.icethw1ProgramTopSectionEvenOddRadioOn);
        ((ProgramTopSectionRow)row).setUseEvenOdd(evenOddOnRadio.isChecked());
        showEvenOdd(evenOddOnRadio.isChecked());
      }     
    }   
  }
  
  /**
   * Mirror of showEvenOdd for the interval spinner. Showing it turns even/odd off through check,
   * whose listener stores useEvenOdd false and hides that group, then stores the spinner position
   * + 2 as the day count. Hiding stores 0, the value getView treats as no interval.
   */
  private void showEveryXDays(boolean doShow) {
    if(!isRunNow()) {// this only happens when we're not running right now
      ProgramRow row = getItem(0);  // the dat behind row 0 is topsection 
      if(row instanceof ProgramTopSectionRow && getTheListView().getFirstVisiblePosition() == 0 ) {
        View v = getTheListView().getChildAt(0);
        Spinner everyXDaysSpinner = (Spinner)v.findViewById(R.id.icethw1ProgramTopSectionEveryXSpinner);
        if(doShow) {
          // see if even/odd is on, if so, turn it off
          RadioButton evenOddOnRadio = (RadioButton) v.findViewById(R.id.icethw1ProgramTopSectionEvenOddRadioOn);
          if(evenOddOnRadio.isChecked()) {
            RadioGroup evenOddGroup = (RadioGroup)v.findViewById(R.id.icethw1ProgramTopSectionEvenOddOnOffGroup);
            evenOddGroup.check(R.id.icethw1ProgramTopSectionEvenOddRadioOff);
          } 
          everyXDaysSpinner.setVisibility(View.VISIBLE);
          ((ProgramTopSectionRow)row).setEveryXDaysNumber(everyXDaysSpinner.getSelectedItemPosition() + 2);
        }
        else {
          everyXDaysSpinner.setVisibility(View.INVISIBLE);
          ((ProgramTopSectionRow)row).setEveryXDaysNumber(0);
        }
      }
    }

  }
  
  // see if the radio group is on that indicates we're using every N days
  // if so, it's OK to give the user the interval pop up menu
  private void showHideEveryXDays() {  
    if(!isRunNow()) {
      ProgramRow row = getItem(0);  // remember item 0 is always top section row
      if(row instanceof ProgramTopSectionRow && getTheListView().getFirstVisiblePosition() == 0 ) {
        // The on radio's state drives showEveryXDays, which both sets the spinner's visibility and
        // stores the day count.
        RadioButton everyNDaysOnRadio = (RadioButton)getTheListView().getChildAt(0).findViewById(R.id.icethw1ProgramTopSectionEveryXOnRadio);        
        boolean isEveryXDaysOn = everyNDaysOnRadio.isChecked();  
        showEveryXDays(isEveryXDaysOn);
      }     
    }
  }    

  /**
   * Runs on any change in the program on/off group. It reads the on radio rather than the checked
   * id and stores its state in the top section row.
   */
  private void updateProgramOnOffState() {
    if(!isRunNow()) {
      ProgramRow row = getItem(0);  // remember item 0 is always top section row
      if(row instanceof ProgramTopSectionRow && getTheListView().getFirstVisiblePosition() == 0 ) {
        RadioButton programOnRadio = (RadioButton)getTheListView().getChildAt(0).findViewById(R.id.icethw1ProgramTopSectionOnRadio);
        boolean isProgramOn = programOnRadio.isChecked();
        ((ProgramTopSectionRow)row).setProgramOn(isProgramOn);
      }
    }
  }

  
  /**
   * One listener serves every zone slider. The tag set in getView is the adapter position, and the
   * item there is cast to ProgramZoneRow. Progress equals minutes, since the bar's max is the
   * zone's maximum minutes.
   */
  private SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}   
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}   
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {  
      int index = (Integer)seekBar.getTag(); // get index of this seek bar
      ProgramRow row = getItem(index);
      ((ProgramZoneRow)row).setMinutes(progress);
      // The zone's own label and then the total are refreshed in place, without
      // notifyDataSetChanged.
      updateZoneTime(index, (ProgramZoneRow)row);
      recalculateTotalTime(); 
    }  
  };
    
  /**
   * The slider being dragged is on screen, so its row is a visible child. The child index is the
   * adapter index minus the first visible position, e.g. index 7 with first visible 3 is child 4.
   */
  private void updateZoneTime(int index, ProgramZoneRow row) {
    // the list child index is relative to the first visible position
    int i = index - getTheListView().getFirstVisiblePosition();  
    TextView durTimeV = (TextView)getTheListView().getChildAt(index - getTheListView().getFirstVisiblePosition()).findViewById(R.id.icethw1ProgramRowZoneTimeLabel);   
    durTimeV.setText(ICTimeHelper.getTimeHrMinSmart(getContext().getString(R.string.hr),getContext().getString(R.string.min),row.getMinutes()*60));   
    Integer tag = (Integer)durTimeV.getTag();
  }
    
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    // Each row type has its own layout; a recycled convertView is kept only when its tag names the
    // same type.
    View v = convertView;
    LayoutInflater vi;
    vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ProgramRow row = getItem(position);
    
    if(row instanceof ProgramTotalTimeRow) {
      // Inflates when there is no view, no tag, or a tag naming another row type. The tag written
      // here is what the next call checks.
      if (v == null || v.getTag() == null || (v.getTag() != null && !(v.getTag().toString().equals("TOTAL_TIME")))) { // if we've already created a row we can reuse it - otherwise inflate from XML
        v = vi.inflate(R.layout.icethw1_program_total_time, null);
        v.setTag("TOTAL_TIME");
      }
      TextView durTimeV = (TextView)v.findViewById(R.id.icethw1ProgramTotalTimeNumLabel);    
      // Recomputed from all zone rows on every draw.
      durTimeV.setText(ICTimeHelper.getTimeHrMin(getContext().getString(R.string.hr),getContext().getString(R.string.min),getTotalRunMinutes()*60));           
    }
    else if(row instanceof ProgramTopSectionRow) {
      if (v == null || v.getTag() == null || (v.getTag() != null && !(v.getTag().toString().equals("TOP_SECTION")))) { // if we've already created a row we can reuse it - otherwise inflate from XML
        v = vi.inflate(R.layout.icethw1_program_top_section, null);
        v.setTag("TOP_SECTION");
      }
      RadioGroup onOffGroup = (RadioGroup)v.findViewById(R.id.icethw1ProgramTopSectionOnOffGroup);
      onOffGroup.check(((ProgramTopSectionRow)row).isProgramOn() ? R.id.icethw1ProgramTopSectionOnRadio : R.id.icethw1ProgramTopSectionOffRadio);
      onOffGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
          updateProgramOnOffState();   
        }           
      });
      
       
      CheckBox monCheck = (CheckBox)v.findViewById(R.id.icethw1ProgramTopSectionMonCheck);   
      monCheck.setChecked(((ProgramTopSectionRow)row).isMonOn());
      monCheck.setOnCheckedChangeListener(weekdayCheckedListener);  // call this when the user selects a day
      // updateWeekdayState reads this tag to pick the day.
      monCheck.setTag("MON");
      

      CheckBox tueCheck = (CheckBox)v.findViewById(R.id.icethw1ProgramTopSectionTueCheck);  
      tueCheck.setChecked(((ProgramTopSectionRow)row).isTueOn());
      tueCheck.setOnCheckedChangeListener(weekdayCheckedListener);
      tueCheck.setTag("TUE");

      CheckBox wedCheck = (CheckBox)v.findViewById(R.id.icethw1ProgramTopSectionWedCheck);  
      wedCheck.setChecked(((ProgramTopSectionRow)row).isWedOn());
      wedCheck.setOnCheckedChangeListener(weekdayCheckedListener);
      wedCheck.setTag("WED");

      CheckBox thuCheck = (CheckBox)v.findViewById(R.id.icethw1ProgramTopSectionThuCheck);  
      thuCheck.setChecked(((ProgramTopSectionRow)row).isThuOn());
      thuCheck.setOnCheckedChangeListener(weekdayCheckedListener);
      thuCheck.setTag("THU");

      CheckBox friCheck = (CheckBox)v.findViewById(R.id.icethw1ProgramTopSectionFriCheck);
      friCheck.setChecked(((ProgramTopSectionRow)row).isFriOn());
      friCheck.setOnCheckedChangeListener(weekdayCheckedListener);
      friCheck.setTag("FRI");
      
      CheckBox satCheck = (CheckBox)v.findViewById(R.id.icethw1ProgramTopSectionSatCheck);
      satCheck.setChecked(((ProgramTopSectionRow)row).isSatOn());
      satCheck.setOnCheckedChangeListener(weekdayCheckedListener);
      satCheck.setTag("SAT");

      CheckBox sunCheck = (CheckBox)v.findViewById(R.id.icethw1ProgramTopSectionSunCheck);
      sunCheck.setChecked(((ProgramTopSectionRow)row).isSunOn());
      sunCheck.setOnCheckedChangeListener(weekdayCheckedListener);
      sunCheck.setTag("SUN");

      // The on/off group says whether even/odd is used. The second group picks even or odd and is
      // made invisible, not removed, when unused.
      final RadioGroup pEvenOddOnOffGroup = (RadioGroup)v.findViewById(R.id.icethw1ProgramTopSectionEvenOddOnOffGroup);
      final RadioGroup pEvenOddGroup = (RadioGroup)v.findViewById(R.id.icethw1ProgramTopSectionEvenOddGroup);
      pEvenOddOnOffGroup.check(((ProgramTopSectionRow)row).isUseEvenOdd() ? R.id.icethw1ProgramTopSectionEvenOddRadioOn : R.id.icethw1ProgramTopSectionEvenOddRadioOff);
      pEvenOddGroup.setVisibility(((ProgramTopSectionRow)row).isUseEvenOdd() ? View.VISIBLE : View.INVISIBLE);
      pEvenOddGroup.check(((ProgramTopSectionRow)row).isEven() ? R.id.icethw1ProgramTopSectionEvenOddEvenRadio : R.id.icethw1ProgramTopSectionEvenOddOddRadio);
      pEvenOddOnOffGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
          showHideEvenOdd();
        }
      });
      
      pEvenOddGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
          updateEvenOddState(checkedId);
        }
      });

      
      Spinner pEveryNDaysNumber = (Spinner)v.findViewById(R.id.icethw1ProgramTopSectionEveryXSpinner);
      // Built on each bind with parentActivity as context. The handlers map spinner position p to
      // an interval of p + 2 days.
      ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(parentActivity, R.array.everyXDaysOptions, android.R.layout.simple_spinner_item);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      pEveryNDaysNumber.setAdapter(adapter);
     
      RadioGroup everyNDaysGroup = (RadioGroup)v.findViewById(R.id.icethw1ProgramTopSectionEveryXDaysOnOffGroup);
            
      // the spinner is shown for an interval of 2 or more days
      int everyNDays = ((ProgramTopSectionRow)row).getEveryXDaysNumber();
      // Even/odd and an interval cannot both be set. When even/odd is on, the row's interval is
      // zeroed here, so the spinner and the interval radio below both show off.
      if(((ProgramTopSectionRow)row).isUseEvenOdd()) {
        ((ProgramTopSectionRow)row).setEveryXDaysNumber(0); // don't allow this not to be zero and even/odd
        everyNDays = 0;
      }
      
      pEveryNDaysNumber.setVisibility(everyNDays >= 2 ? View.VISIBLE :View.INVISIBLE);
      // Values from 2 to 30 select position value − 2, e.g. 5 selects 3. Anything else, including
      // 0, selects position 0 with the spinner hidden.
      pEveryNDaysNumber.setSelection(((everyNDays >= 2) && (everyNDays <= 30) ? everyNDays - 2 : 0));
      
      // Spinner selections can still be reported after this bind. updateEveryXDaysSelection
      // ignores them unless the interval on radio is checked.
      pEveryNDaysNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
          updateEveryXDaysSelection(position);
        }
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {         
        }   
      });
      
     
      // The on radio is checked for 2..30, the same range for which the spinner above shows.
      everyNDaysGroup.check(((!((ProgramTopSectionRow)row).isUseEvenOdd()) && (everyNDays >= 2) && (everyNDays <= 30)) ? R.id.icethw1ProgramTopSectionEveryXOnRadio : R.id.icethw1ProgramTopSectionEveryXOffRadio);
      // Checking on shows the spinner and stores its position + 2. Checking off hides it and
      // stores 0.
      everyNDaysGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
          showHideEveryXDays();
        }
      });
     
      // Opens the start-times screen with the activity's start-times bundle and this program's
      // index. The result returns to parentActivity under request code GET_TIMES.
      ImageView startTimesDisclosure =  (ImageView)v.findViewById(R.id.icethw1ProgramTopSectionStartTimesDisclosure);
      startTimesDisclosure.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(parentActivity, ProgramStartTimesActivity.class);
          intent.putExtra("starts", parentActivity.getStartTimesBundle());
          intent.putExtra("program", Integer.toString(programIndex));
          parentActivity.startActivityForResult(intent, ICCloudW1ProgramActivity.GET_TIMES);
        }
      });

    }
    else if(row instanceof ProgramZoneBlockHeaderRow) {
      if (v == null || v.getTag() == null || (v.getTag() != null && !(v.getTag().toString().equals("HEADER")))) { // if we've already created a row we can reuse it - otherwise inflate from XML
        v = vi.inflate(R.layout.icethw1_status_list_row_header, null);
        v.setTag("HEADER");
      }
      TextView rangeV = (TextView)v.findViewById(R.id.icethw1StatusListRowHeaderLabel);
      // Shows the block's range as "min - max", e.g. 1 and 8 give "1 - 8".
      String range = "" + ((ProgramZoneBlockHeaderRow)row).getHeaderMinRange() + " - " + ((ProgramZoneBlockHeaderRow)row).getHeaderMaxRange();
      rangeV.setText(range);
    }
    else if(row instanceof ProgramZoneRow) {
      // Zone rows are inflated on every call rather than reused. They are tagged "ZONE", so a
      // recycled zone view fails the other types' tag checks and is replaced.
      v = vi.inflate(R.layout.icethw1_program_row, null);
      v.setTag("ZONE");
      TextView zoneNameV = (TextView)v.findViewById(R.id.icethw1ProgramRowZoneName);   
      TextView zoneNumberV = (TextView)v.findViewById(R.id.icethw1ProgramRowZoneNumber);  
      TextView minTimeV = (TextView)v.findViewById(R.id.icethw1ProgramRowZoneMinLabel);   
      TextView maxTimeV = (TextView)v.findViewById(R.id.icethw1ProgramRowZoneMaxLabel);   
      TextView durTimeV = (TextView)v.findViewById(R.id.icethw1ProgramRowZoneTimeLabel);   
      SeekBar bar = (SeekBar)v.findViewById(R.id.icethw1ProgramRowZoneSeek);
 
      zoneNameV.setText(((ProgramZoneRow)row).getZoneName());
      zoneNumberV.setText(new Integer(((ProgramZoneRow)row).getZoneNumber()).toString());
      // The left label always reads zero minutes, the slider's lowest value.
      minTimeV.setText(new String("0" + " " + getContext().getString(R.string.min)));
      maxTimeV.setText(ICTimeHelper.getTimeHrMinSmart(getContext().getString(R.string.hr),getContext().getString(R.string.min),((ProgramZoneRow)row).getMaxMinutes()*60));         
      durTimeV.setText(ICTimeHelper.getTimeHrMinSmart(getContext().getString(R.string.hr),getContext().getString(R.string.min),((ProgramZoneRow)row).getMinutes()*60));     
      durTimeV.setTag(new Integer(position));
      
      // Max is set before progress so the progress is not clamped to the bar's earlier max.
      bar.setMax(((ProgramZoneRow)row).getMaxMinutes());  
      bar.setProgress(((ProgramZoneRow)row).getMinutes());

      // The tag carries the adapter position sliderListener uses to find the row. The listener is
      // attached after setProgress, so filling the bar does not write back to the row.
      bar.setTag(new Integer(position));
      bar.setOnSeekBarChangeListener(sliderListener);

    }
    return v;
  }

}
