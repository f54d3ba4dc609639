/*
 * Robolectric tests drive the W1 cloud controller screens (status, program edit, run now, zones,
 * program list and login) through view clicks, then check both the screen text and the state held
 * by `cloud`. Before each test, setUp gets the shared `cloud`, selects a single cloud Device,
 * picks the controller for W1, and turns the system off and on so no run carries over. The service
 * answers asynchronously, so tests poll with waitFor on conditions that join service state and
 * view text, and helpers idle the main looper after steps that post work. Each activity built
 * through open is kept in `opened` and destroyed in tearDown.
 */
package com.weltavel.aicmobile;

import static com.weltavel.aicmobile.TestSupport.clickMenu;
import static com.weltavel.aicmobile.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.weltavel.aicmobile.activity.LoginActivity;
import com.weltavel.aicmobile.activity.ProgramStartTimesActivity;
import com.weltavel.aicmobile.activity.cloud.w1.ICCloudW1ProgramActivity;
import com.weltavel.aicmobile.activity.cloud.w1.ICCloudW1ProgramListActivity;
import com.weltavel.aicmobile.activity.cloud.w1.ICCloudW1RunNowActivity;
import com.weltavel.aicmobile.activity.cloud.w1.ICCloudW1StatusActivity;
import com.weltavel.aicmobile.activity.cloud.w1.ICCloudW1ZoneActivity;
import com.weltavel.aicmobile.controller.cloud.CloudAPIController;
import com.weltavel.aicmobile.model.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class CloudW1Test {

	/**
	 * Controller id passed in every service call and every `cloud` lookup in this class.
	 */
	private static final int W1 = CloudStandIn.W1_ID;
	private CloudStandIn cloud;
	private CloudAPIController api;
	/**
	 * Only activities built by open land here, in the order they were opened; those built directly
	 * with Robolectric.buildActivity or returned by next are not destroyed by tearDown.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		cloud = TestSupport.cloud();
		TestSupport.selectOnly(new Device()).setCloud(true);
		// Tests use api.cloudService directly to set service state from outside the screens.
		api = TestSupport.chooseCloudController(W1);
		// no run left over from another test: off stops it
		TestSupport.call(cb -> api.cloudService.turnOFF(W1, cb));
		// The system is turned on again after the off, because the status test expects the On
		// radio checked at start.
		TestSupport.call(cb -> api.cloudService.turnON(W1, cb));
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : opened) {
			// Takes each activity through the normal lifecycle callbacks; the test
			// leavingZonesEndsItsPollingThread relies on the same order.
			c.pause().stop().destroy();
		}
	}

	@Test
	public void statusShowsControllerAndTurnsOffOnAndStopsZone() throws Exception {
		// Map.of gives an immutable map, so it is copied into a HashMap before it is handed to the
		// service.
		Map<String, Object> run = new HashMap<String, Object>(Map.of("controllerId", W1, "programNumber", 1, "runNow", true));
		TestSupport.call(cb -> api.cloudService.updateProgram(run, cb)); // program 1 runs, as started from any screen
		final Activity status = open(ICCloudW1StatusActivity.class);
		// Program numbers show with two digits, so program 1 appears as "01".
		waitFor(() -> text(status, R.id.icethw1StatusProgramNumber).equals("01"));
		assertTrue(checked(status, R.id.icethw1StatusSystemRadioOn));
		assertEquals("user@example.com > Home > Backyard W1|Enabled|Sensor is dry|Enabled|2.5 Gallons/s|01", texts(status,
				R.id.marqueeTextView, R.id.icethw1StatusRainSensorState1, R.id.icethw1StatusRainSensorState2,
				R.id.icethw1StatusFlowSensorState, R.id.icethw1StatusFlowRateLabel, R.id.icethw1StatusZoneNumber));
		// The pattern accepts a zone time from 00:09:00 to 00:10:00 and a program time from
		// 00:29:00 to 00:30:00, so the check still passes when up to a minute has elapsed since
		// the run started.
		assertTrue(texts(status, R.id.icethw1StatusZoneTimeRemain, R.id.icethw1StatusProgTimeRemain)
				.matches("00:(09:[0-5]\\d|10:00)\\|00:(29:[0-5]\\d|30:00)"));
		ListView rows = (ListView) status.findViewById(R.id.icethw1StatusRowList);
		assertEquals(21, rows.getAdapter().getCount());
		// getView(position, null, parent) builds a fresh row, so its text can be read without
		// scrolling the list.
		assertEquals("Back Lawn", text(rows.getAdapter().getView(2, null, rows), R.id.icethw1StatusRow_zoneNameLabel));

		click(status, R.id.icethw1StatusNextZoneButton);
		// The test waits for both sides: the service must report zone 2 running and the label must
		// show "02".
		waitFor(() -> cloud.getRunningZone(W1) == 2 && text(status, R.id.icethw1StatusZoneNumber).equals("02"));

		click(status, R.id.icethw1StatusSystemRadioOff);
		// Turning the system off also ends the run, so the program number falls back to "--".
		waitFor(() -> !cloud.isSystemOn(W1) && checked(status, R.id.icethw1StatusSystemRadioOff) && text(status, R.id.icethw1StatusProgramNumber).equals("--"));
		click(status, R.id.icethw1StatusSystemRadioOn);
		waitFor(() -> cloud.isSystemOn(W1) && checked(status, R.id.icethw1StatusSystemRadioOn));
	}

	@Test
	public void programEditSaveRefreshAndRunNow() throws Exception {
		final ICCloudW1ProgramActivity program = pickProgram(1, ICCloudW1ProgramActivity.class);
		final ListView rows = (ListView) program.findViewById(R.id.icethw1ProgramList);
		waitFor(() -> rows.getChildCount() > 0);
		assertEquals(23, rows.getAdapter().getCount()); // top, total, 2 block headers, 19 zones
		// on/off, days, even/odd and start times; Save
		View top = rows.getChildAt(0);
		click(top, R.id.icethw1ProgramTopSectionOffRadio);
		click(top, R.id.icethw1ProgramTopSectionTueCheck);
		click(top, R.id.icethw1ProgramTopSectionEvenOddRadioOn);
		click(top, R.id.icethw1ProgramTopSectionEvenOddEvenRadio);
		click(top, R.id.icethw1ProgramTopSectionStartTimesDisclosure);
		// getNextStartedActivity consumes the intent, and the start-times screen is then built by
		// hand from it.
		Intent startsIntent = shadowOf(program).getNextStartedActivity();
		ProgramStartTimesActivity starts = Robolectric.buildActivity(ProgramStartTimesActivity.class, startsIntent).setup().get();
		setStart(starts, R.id.startTimeField1, 7, 30);
		setStart(starts, R.id.startTimeField2, 21, 15);
		click(starts, R.id.startOn2);
		starts.onBackPressed();
		// The activities were built separately, so the start-times result is handed back to the
		// program screen by hand through receiveResult.
		shadowOf(program).receiveResult(startsIntent, Activity.RESULT_OK, shadowOf(starts).getResultIntent());
		clickMenu(program, R.id.programMenuSave);
		// List position 1 edits program 2 on the service. The same number shows later as "02" on
		// the status screen.
		final CloudStandIn.Program p = cloud.getProgram(W1, 2);
		waitFor(() -> p.isUse);
		// Each click maps to one field. Off gives allowRun false, Tue gives days[1] (index 0 is
		// Monday), Even gives isEven, and the second start switch gives startOn[1].
		assertTrue(p.isEven && !p.allowRun && p.days[1] && p.startOn[1]);
		// Start field 1 is stored at index 0 and field 2 at index 1, in 24-hour values.
		assertEquals("7:30 21:15", p.startHr[0] + ":" + p.startMin[0] + " " + p.startHr[1] + ":" + p.startMin[1]);
		// every N days, zone times of zone 1 and of the expansion block's first zone (12); Save, Refresh
		top = rows.getChildAt(0);
		click(top, R.id.icethw1ProgramTopSectionEveryXOnRadio);
		((Spinner) top.findViewById(R.id.icethw1ProgramTopSectionEveryXSpinner)).setSelection(3);
		// The spinner reports its selection at the next layout (see DeviceSpinner), so the looper
		// is idled before the sliders move. Spinner position 3 is saved as everyNDays 5.
		idle();
		// Rows run top 0, total 1, first block header 2, so zone 1 sits at position 3.
		setZoneMinutes(rows, 3, 25);
		// Zones 1 to 11 take positions 3 to 13 and the second header is 14, so position 15 is zone
		// 12, stored at zoneMin[11].
		setZoneMinutes(rows, 15, 40);
		clickMenu(program, R.id.programMenuSave);
		waitFor(() -> p.everyNDays == 5);
		assertTrue(!p.isUse && p.zoneMin[0] == 25 && p.zoneMin[11] == 40);
		// The list is scrolled back to the top so that child 0 is the top section once Refresh
		// rebuilds the rows.
		rows.setSelection(0);
		clickMenu(program, R.id.programCloudRefresh);
		// Refresh hides the list while it reloads, so the test waits until it is visible and laid
		// out again.
		waitFor(() -> rows.getVisibility() == View.VISIBLE && rows.getFirstVisiblePosition() == 0 && rows.getChildCount() > 0);
		top = rows.getChildAt(0);
		assertTrue(checked(top, R.id.icethw1ProgramTopSectionOffRadio) && checked(top, R.id.icethw1ProgramTopSectionTueCheck)
				&& !checked(top, R.id.icethw1ProgramTopSectionMonCheck) && checked(top, R.id.icethw1ProgramTopSectionEvenOddRadioOff)
				&& checked(top, R.id.icethw1ProgramTopSectionEveryXOnRadio));
		assertEquals(3, ((Spinner) top.findViewById(R.id.icethw1ProgramTopSectionEveryXSpinner)).getSelectedItemPosition());
		assertEquals("25 min", zoneTime(rows, 3));
		assertEquals("40 min", zoneTime(rows, 15));
		click(top, R.id.icethw1ProgramTopSectionStartTimesDisclosure);
		starts = Robolectric.buildActivity(ProgramStartTimesActivity.class, shadowOf(program).getNextStartedActivity()).setup().get();
		// The stored 21:15 shows in 12-hour form as "09:15 PM".
		assertEquals("07:30 AM|09:15 PM", texts(starts, R.id.startTimeField1, R.id.startTimeField2));
		assertTrue(checked(starts, R.id.startOn2));
		// Run Now opens Status, running this program
		clickMenu(program, R.id.programRunNow);
		final ICCloudW1StatusActivity status = next(program, ICCloudW1StatusActivity.class);
		waitFor(() -> text(status, R.id.icethw1StatusProgramNumber).equals("02") && text(status, R.id.icethw1StatusZoneNumber).equals("01"));
		assertEquals(2, cloud.getRunningProgram(W1));
	}

	@Test
	public void runNowRowRunsTheZoneTimesSet() throws Exception {
		// Position 5 is the run-now row, and its runs show as program "06".
		final ICCloudW1RunNowActivity runNow = pickProgram(5, ICCloudW1RunNowActivity.class);
		final ListView rows = (ListView) runNow.findViewById(R.id.icethw1RunNowList);
		waitFor(() -> rows.getChildCount() > 0);
		// This list has no top section, so total is 0, the first header is 1 and zone 1 is 2.
		assertEquals(22, rows.getAdapter().getCount()); // total, 2 block headers, 19 zones
		// With that layout, position 3 is zone 2 and position 4 is zone 3.
		setZoneMinutes(rows, 3, 3); // zone 2
		setZoneMinutes(rows, 4, 4); // zone 3
		clickMenu(runNow, R.id.programCloudRunNow);
		final ICCloudW1StatusActivity status = next(runNow, ICCloudW1StatusActivity.class);
		waitFor(() -> text(status, R.id.icethw1StatusProgramNumber).equals("06"));
		// Zone 2 is the first zone with time, so it runs first with 2:xx to 3:00 left of its 3
		// minutes.
		assertTrue(texts(status, R.id.icethw1StatusZoneNumber, R.id.icethw1StatusZoneTimeRemain).matches("02\\|00:0(2:[0-5]\\d|3:00)"));
		ListView zones = (ListView) status.findViewById(R.id.icethw1StatusRowList);
		View zone3 = zones.getAdapter().getView(3, null, zones);
		// Zone 3 has not started yet and still shows its own 4 minutes as "04".
		assertEquals("Waiting", text(zone3, R.id.icethw1StatusRow_statusZoneStateLabel));
		assertEquals("04", text(zone3, R.id.icethw1StatusRow_minNumLabel));
		assertEquals(2, cloud.getRunningZone(W1));
	}

	@Test
	public void runNowWithMasterZoneGivesEachZoneItsOwnTime() throws Exception {
		cloud.getController(W1).useMaster = true; // zone 12 is the master and gets no row
		try {
			final ICCloudW1RunNowActivity runNow = pickProgram(5, ICCloudW1RunNowActivity.class);
			final ListView rows = (ListView) runNow.findViewById(R.id.icethw1RunNowList);
			waitFor(() -> rows.getChildCount() > 0);
			assertEquals(21, rows.getAdapter().getCount()); // total, 2 block headers, 18 zones
			// The total row and the first header take positions 0 and 1, so zones 1 to 11 sit at
			// positions 2 to 12 and the second header at 13. With zone 12 hidden, position 14 is
			// zone 13.
			setZoneMinutes(rows, 14, 5); // zone 13, the first after the master
			clickMenu(runNow, R.id.programCloudRunNow);
			waitFor(() -> cloud.getRunningProgram(W1) == 6);
			CloudStandIn.Program p = cloud.getProgram(W1, 6);
			// Zone 12 (index 11) stays at 0 and zone 13 (index 12) gets the 5 minutes, so the
			// missing master row does not shift times onto the wrong zone.
			assertEquals("0 5", p.zoneMin[11] + " " + p.zoneMin[12]);
			assertEquals(13, cloud.getRunningZone(W1));
		} finally {
			// setUp does not reset useMaster, so it is put back here for the tests that follow.
			cloud.getController(W1).useMaster = false;
		}
	}

	@Test
	public void zonesRunOneZoneAndStopIt() throws Exception {
		final Activity zones = open(ICCloudW1ZoneActivity.class);
		waitFor(() -> zones.findViewById(R.id.remoteControlContentLayout).getVisibility() == View.VISIBLE);
		click(zones, R.id.zoneSkipForward);
		click(zones, R.id.zoneSkipForward);
		((SeekBar) zones.findViewById(R.id.zoneZoneBar)).setProgress(20);
		// Two skips move from zone 1 to zone 3, and slider progress 20 reads as 20 minutes.
		assertEquals("3|Side Yard|20 min", texts(zones, R.id.zoneZoneNumber, R.id.zoneZoneName, R.id.zoneBarTimeLabel));
		click(zones, R.id.zonePlay);
		// A single zone started here runs as program 6, the same program number that run now uses.
		waitFor(() -> cloud.getRunningProgram(W1) == 6 && cloud.getRunningZone(W1) == 3 && zones.findViewById(R.id.zoneStatusBarLayout).getVisibility() == View.VISIBLE
				&& text(zones, R.id.zoneStatusZoneNumber).equals("3"));
		assertTrue(text(zones, R.id.zoneStatusTimeRemainNumber).matches("00:(19:[0-5]\\d|20:00)"));
		click(zones, R.id.zoneStop);
		// On stop the status bar is hidden as INVISIBLE, not GONE, so the test checks for that
		// exact value.
		waitFor(() -> !cloud.isRunning(W1) && zones.findViewById(R.id.zoneStatusBarLayout).getVisibility() == View.INVISIBLE);
	}

	@Test
	public void zonesSkipTheMasterZoneAndWrapWhenItIsTheLast() throws Exception {
		CloudStandIn.Controller c = cloud.getController(W1);
		c.useMaster = true;
		c.totalZones = 12; // zone 12, the master, is the last zone
		try {
			final Activity zones = open(ICCloudW1ZoneActivity.class);
			waitFor(() -> zones.findViewById(R.id.remoteControlContentLayout).getVisibility() == View.VISIBLE);
			// Skipping back from zone 1 wraps to zone 11, because zone 12 is the master.
			click(zones, R.id.zoneSkipBack);
			assertEquals("11", text(zones, R.id.zoneZoneNumber));
			// Skipping forward from zone 11 passes over master zone 12 and wraps to zone 1.
			click(zones, R.id.zoneSkipForward);
			assertEquals("1|Front Lawn", texts(zones, R.id.zoneZoneNumber, R.id.zoneZoneName));
		} finally {
			c.useMaster = false;
			// 19 is the zone count that the row counts in the other tests expect.
			c.totalZones = 19;
		}
	}

	@Test
	public void leavingZonesEndsItsPollingThread() throws Exception {
		final Set<Thread> before = TestSupport.pollingThreads();
		// The activity is built directly instead of through open, so this test ends it itself and
		// tearDown does not destroy it a second time.
		ActivityController<ICCloudW1ZoneActivity> c = Robolectric.buildActivity(ICCloudW1ZoneActivity.class).setup();
		waitFor(() -> c.get().findViewById(R.id.remoteControlContentLayout).getVisibility() == View.VISIBLE);
		// Opening the screen must add at least one polling thread beyond the snapshot.
		assertFalse(before.containsAll(TestSupport.pollingThreads()));
		c.pause().stop().destroy();
		// After destroy, the only polling threads left are ones that existed before the screen
		// opened.
		waitFor(() -> before.containsAll(TestSupport.pollingThreads()));
	}

	@Test
	public void saveAndRunNowBeforeTheProgramLoadsDoNothing() throws Exception {
		// With no session, the next screen to load is sent to the login screen.
		cloud.endSessions();
		final ICCloudW1ProgramActivity program = open(ICCloudW1ProgramActivity.class, new Intent().putExtra("position", 0));
		next(program, LoginActivity.class).onBackPressed(); // the user leaves the login unanswered
		clickMenu(program, R.id.programMenuSave);
		clickMenu(program, R.id.programRunNow);
		// Nothing has loaded, so Save and Run Now start no run and do not close the screen, and
		// the list stays invisible.
		assertTrue(!program.isFinishing() && !cloud.isRunning(W1));
		assertEquals(View.INVISIBLE, program.findViewById(R.id.icethw1ProgramList).getVisibility());
	}

	@Test
	public void endedSessionBringsLoginThenTheScreenLoads() throws Exception {
		cloud.endSessions();
		final ICCloudW1ProgramActivity program = open(ICCloudW1ProgramActivity.class, new Intent().putExtra("position", 0));
		final LoginActivity login = next(program, LoginActivity.class);
		((EditText) login.findViewById(R.id.usernameField)).setText(CloudStandIn.DEFAULT_USER);
		((EditText) login.findViewById(R.id.passwordField)).setText(CloudStandIn.DEFAULT_PASSWORD);
		click(login, R.id.signinButton);
		waitFor(login::isFinishing);
		final ListView rows = (ListView) program.findViewById(R.id.icethw1ProgramList);
		waitFor(() -> rows.getChildCount() > 0 && rows.getVisibility() == View.VISIBLE);
		// Program 1 has Monday set on the service, so the checked box shows that the data came
		// from there.
		assertTrue(checked(rows.getChildAt(0), R.id.icethw1ProgramTopSectionMonCheck)); // program 1 as the service has it
		// zone 1 renamed on the service; the next login, from another screen, reloads this one with the new name
		CloudStandIn.Controller c = cloud.getController(W1);
		c.zoneNames.set(0, "Lawn");
		try {
			cloud.endSessions();
			Activity status = open(ICCloudW1StatusActivity.class);
			final LoginActivity again = next(status, LoginActivity.class); // signs in with the stored credentials
			// Row 3 is zone 1. The earlier program screen picks up the new name once the second
			// login finishes, without being reopened.
			waitFor(() -> again.isFinishing() && text(rows.getAdapter().getView(3, null, rows), R.id.icethw1ProgramRowZoneName).equals("Lawn"));
			assertEquals(23, rows.getAdapter().getCount());
		} finally {
			c.zoneNames.set(0, "Front Lawn");
		}
	}

	// Picks a start time in the start-time dialog, as the user does.
	private static void setStart(Activity starts, int field, int hr, int min) {
		// Clicking the field opens the time dialog, which is then reached as the latest alert
		// dialog.
		starts.findViewById(field).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		TimePicker picker = (TimePicker) dialog.findViewById(R.id.timePicker1);
		picker.setCurrentHour(hr);
		picker.setCurrentMinute(min);
		// The positive button commits the time, and idle lets the field update before the next
		// step.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	// Scrolls the zone row at the position into view and moves its slider.
	private static void setZoneMinutes(ListView rows, int position, int minutes) {
		rows.setSelection(position);
		// Idling lays out the list after setSelection. The child index is then the position minus
		// the first visible position, so position 15 shown first is child 0.
		idle();
		((SeekBar) rows.getChildAt(position - rows.getFirstVisiblePosition()).findViewById(R.id.icethw1ProgramRowZoneSeek)).setProgress(minutes);
	}

	private static String zoneTime(ListView rows, int position) {
		// The row is built off screen with getView, so rows that have been scrolled away can still
		// be read.
		return text(rows.getAdapter().getView(position, null, rows), R.id.icethw1ProgramRowZoneTimeLabel);
	}

	private static boolean checked(Activity a, int id) {
		// Searching the decor view finds the id anywhere in the window.
		return checked(a.getWindow().getDecorView(), id);
	}

	private static boolean checked(View parent, int id) {
		return ((CompoundButton) parent.findViewById(id)).isChecked();
	}

	// Picks a row of the program list (0-4 programs, 5 run now) and opens the screen it starts.
	private <T extends Activity> T pickProgram(int position, Class<T> next) throws Exception {
		Activity list = open(ICCloudW1ProgramListActivity.class);
		ListView programs = (ListView) list.findViewById(R.id.programListmainList);
		// The row's position is passed as both position and id, and the click starts the next
		// screen.
		programs.performItemClick(programs.getAdapter().getView(position, null, programs), position, position);
		return next(list, next);
	}

	// Waits for the activity to start another and opens that one.
	private static <T extends Activity> T next(Activity from, Class<T> next) throws Exception {
		// peekNextStartedActivity leaves the intent in place, so TestSupport.startNext can still
		// take it.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return TestSupport.startNext(from, next);
	}

	private <T extends Activity> T open(Class<T> cls) {
		return open(cls, new Intent());
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setClass points the intent at cls, so extras given by the caller keep their target, and
		// setup takes the activity through to resumed and visible.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup();
		opened.add(c);
		return c.get();
	}

	private static void click(Activity a, int id) {
		click(a.getWindow().getDecorView(), id);
	}

	private static void click(View parent, int id) {
		parent.findViewById(id).performClick();
	}

	private static void idle() {
		// Runs the tasks posted to the main looper so far.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	// The texts of the views, joined by "|".
	private static String texts(Activity a, int... ids) {
		return Arrays.stream(ids).mapToObj(id -> text(a, id)).collect(Collectors.joining("|"));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
