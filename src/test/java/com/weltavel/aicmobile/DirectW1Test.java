/*
 * Drives the IC-W1 direct-connection screens against a ControllerStandIn server started in W1
 * mode: status, then through the action bar navigation to the program list, program, start times,
 * Run Now and zones. Each test gets a new server and one selected IC-W1 device on its port. Every
 * activity built through open is kept in opened and destroyed in tearDown before the server stops.
 * The screens exchange requests with the server off the main thread, so checks wait with
 * TestSupport.waitFor, some calling getStatus(null) on each try to fetch status again. row builds
 * adapter views directly, so list rows can be read whether or not they are laid out.
 */
package com.weltavel.aicmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.weltavel.aicmobile.R.id.*;
import static com.weltavel.aicmobile.TestSupport.waitFor;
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

import com.weltavel.aicmobile.activity.DeviceListActivity;
import com.weltavel.aicmobile.activity.ProgramStartTimesActivity;
import com.weltavel.aicmobile.activity.w1.ICEthW1ProgramActivity;
import com.weltavel.aicmobile.activity.w1.ICEthW1ProgramListActivity;
import com.weltavel.aicmobile.activity.w1.ICEthW1RunNowProgramActivity;
import com.weltavel.aicmobile.activity.w1.ICEthW1StatusActivity;
import com.weltavel.aicmobile.activity.w1.ICEthW1ZonesActivity;
import com.weltavel.aicmobile.model.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ControllerStandIn;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The direct-connection IC-W1 screens against the controller stand-in, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class DirectW1Test {

	/**
	 * The current server. passwordController replaces it, so tearDown stops the latest one.
	 */
	private ControllerStandIn c;
	/**
	 * Activities built through open, each paused, stopped and destroyed in tearDown.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		// true matches the IC-W1 device registered next, and the two nulls leave the server
		// without credentials.
		c = ControllerStandIn.start(0, true, null, null);
		TestSupport.selectOnly(TestSupport.directDevice(c.getPort(), "IC-W1"));
		DeviceManager.getInstance().setContext(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		for (ActivityController<?> ac : opened) {
			ac.pause().stop().destroy();
		}
		c.stop();
	}

	@Test
	public void statusShowsControllerAndActsOnIt() throws Exception {
		// Starts program 1 on the controller itself and makes the rain sensor wet before the
		// status screen opens.
		post("runProgram.htm", "pgmNum=1&runNow=true");
		c.setRaining(true);
		ICEthW1StatusActivity s = open(ICEthW1StatusActivity.class, null);
		waitFor(() -> text(s, icethw1StatusZoneNumber).equals("01"));
		assertTrue(checked(s.getWindow().getDecorView(), icethw1StatusSystemRadioOn));
		assertEquals("Enabled", text(s, icethw1StatusRainSensorState1));
		assertEquals("Sensor is wet", text(s, icethw1StatusRainSensorState2));
		assertEquals("Enabled", text(s, icethw1StatusFlowSensorState));
		assertEquals("2.5 Gallons/s", text(s, icethw1StatusFlowRateLabel));
		assertEquals("01", text(s, icethw1StatusProgramNumber));
		// Program 1 totals 30 minutes and its first zone 10, so the remaining times must lie at or
		// below those values, allowing for seconds already passed.
		assertTrue(text(s, icethw1StatusProgTimeRemain).matches("00:(2\\d:\\d\\d|30:00)"));
		assertTrue(text(s, icethw1StatusZoneTimeRemain).matches("00:(0\\d:\\d\\d|10:00)"));
		ListView list = (ListView) s.findViewById(icethw1StatusRowList);
		// Row 0 is the header, so row 1 is zone 1. getStatus is called on each try so the list is
		// refreshed until the name arrives.
		waitFor(() -> { s.getStatus(null); return "Front Lawn".equals(row(list, 1, icethw1StatusRow_zoneNameLabel)); });
		// 21 rows are 19 zones plus two headers. The header for zones 12-19 sits at row 12, after
		// the first header and 11 zone rows.
		assertEquals(21, list.getAdapter().getCount());
		assertEquals("1 - 11", row(list, 0, icethw1StatusListRowHeaderLabel));
		assertEquals("12 - 19", row(list, 12, icethw1StatusListRowHeaderLabel));
		assertEquals("Zone 19", row(list, 20, icethw1StatusRow_zoneNameLabel));
		assertEquals("Remaining", row(list, 1, icethw1StatusRow_remainingLabel));
		assertEquals("Waiting", row(list, 2, icethw1StatusRow_statusZoneStateLabel));

		s.findViewById(icethw1StatusNextZoneButton).performClick();
		waitFor(() -> c.getRunningZone() == 2);
		// After Next Zone, the server is checked first, then the screen is asked again until it
		// shows zone 02.
		waitFor(() -> { s.getStatus(null); return text(s, icethw1StatusZoneNumber).equals("02"); });

		s.findViewById(icethw1StatusSystemRadioOff).performClick();
		waitFor(() -> !c.isSystemOn());
		waitFor(() -> { s.getStatus(null); return text(s, icethw1StatusProgramNumber).equals("--"); });
		// The off radio must stay checked once the refreshed status reports the system off.
		assertTrue(checked(s.getWindow().getDecorView(), icethw1StatusSystemRadioOff));
		s.findViewById(icethw1StatusSystemRadioOn).performClick();
		waitFor(() -> c.isSystemOn());
	}

	@Test
	public void programLoadsEditsSavesAndRuns() throws Exception {
		c.getProgram(1).everyNDays = 3;
		ICEthW1StatusActivity s = open(ICEthW1StatusActivity.class, null);
		// Navigation item 2 opens the program list.
		s.getSupportActionBar().setSelectedNavigationItem(2);
		ICEthW1ProgramListActivity l = next(s, ICEthW1ProgramListActivity.class);
		ListView names = (ListView) l.findViewById(programListmainList);
		assertEquals("Program 1", row(names, 0, programListRowItem));
		// Run Now is row 5, after five program rows.
		assertEquals("Run Now", row(names, 5, programListRowItem));
		ListView list = openProgram(l);
		// Row 0 holds the schedule controls. Row 1 holds the total, row 2 the first header and row
		// 3 zone 1, so Back Lawn at row 4 is zone 2 and the 12-19 header falls at row 14.
		View top = list.getChildAt(0);
		assertTrue(checked(top, icethw1ProgramTopSectionOnRadio, icethw1ProgramTopSectionMonCheck,
				icethw1ProgramTopSectionEveryXOnRadio, icethw1ProgramTopSectionEvenOddRadioOff));
		assertTrue(!checked(top, icethw1ProgramTopSectionTueCheck));
		assertEquals("3", ((Spinner) top.findViewById(icethw1ProgramTopSectionEveryXSpinner)).getSelectedItem());
		assertEquals("00 hr 30 min", row(list, 1, icethw1ProgramTotalTimeNumLabel));
		assertEquals("Back Lawn", row(list, 4, icethw1ProgramRowZoneName));
		assertEquals("15 min", row(list, 4, icethw1ProgramRowZoneTimeLabel));
		assertEquals("12 - 19", row(list, 14, icethw1StatusListRowHeaderLabel));

		// Turns the program off, unchecks Monday, checks Tuesday, switches to even days and opens
		// start times. The saved everyNDays of 0 shows that choosing even/odd cleared the
		// every-N-days choice.
		click(top, icethw1ProgramTopSectionOffRadio, icethw1ProgramTopSectionMonCheck, icethw1ProgramTopSectionTueCheck,
				icethw1ProgramTopSectionEvenOddRadioOn, icethw1ProgramTopSectionEvenOddEvenRadio,
				icethw1ProgramTopSectionStartTimesDisclosure);
		// The program screen is taken from the list's context, because openProgram only returns
		// the list.
		ICEthW1ProgramActivity p = (ICEthW1ProgramActivity) list.getContext();
		ShadowActivity.IntentForResult times = shadowOf(p).getNextStartedActivityForResult();
		ProgramStartTimesActivity st = open(ProgramStartTimesActivity.class, times.intent);
		setTime(st, startTimeField1, 19, 30);
		setTime(st, startTimeField2, 5, 15);
		st.findViewById(startOn2).performClick();
		st.onBackPressed();
		// Hands the start times result back by hand, as Robolectric does not deliver it.
		shadowOf(p).receiveResult(times.intent, shadowOf(st).getResultCode(), shadowOf(st).getResultIntent());
		// Scrolls so row 4 is laid out; seek can only find rows among the current children.
		list.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		seek(list, 4, 45);
		TestSupport.clickMenu(p, programMenuSave);
		ControllerStandIn.Program saved = c.getProgram(1);
		// Waits for zone 2's new 45 minutes to reach the server. Then days[0] and days[1] are
		// Monday and Tuesday, and index 1 of the start arrays is start 2.
		waitFor(() -> saved.zoneMin[1] == 45);
		assertTrue(!saved.allowRun && !saved.days[0] && saved.days[1] && saved.evenOddUse && saved.isEven && saved.everyNDays == 0);
		assertTrue(saved.startHr[0] == 19 && saved.startMin[0] == 30 && saved.startOn[1] && saved.startHr[1] == 5);

		list = openProgram(l);
		top = list.getChildAt(0);
		assertTrue(checked(top, icethw1ProgramTopSectionOffRadio, icethw1ProgramTopSectionTueCheck,
				icethw1ProgramTopSectionEvenOddRadioOn, icethw1ProgramTopSectionEvenOddEvenRadio,
				icethw1ProgramTopSectionEveryXOffRadio));
		assertTrue(!checked(top, icethw1ProgramTopSectionMonCheck));
		// The total rises from 30 to 60 minutes because zone 2 went from 15 to 45.
		assertEquals("01 hr 00 min", row(list, 1, icethw1ProgramTotalTimeNumLabel));
		assertEquals("45 min", row(list, 4, icethw1ProgramRowZoneTimeLabel));
		p = (ICEthW1ProgramActivity) list.getContext();
		click(top, icethw1ProgramTopSectionStartTimesDisclosure);
		st = open(ProgramStartTimesActivity.class, shadowOf(p).getNextStartedActivityForResult().intent);
		assertEquals("07:30 PM", text(st, startTimeField1));
		assertEquals("05:15 AM", text(st, startTimeField2));
		assertTrue(checked(st.getWindow().getDecorView(), startOn2));

		// Run Now from the program screen starts program 1 and opens the W1 status screen.
		TestSupport.clickMenu(p, programMenuRunNow);
		waitFor(() -> c.getRunningProgram() == 1);
		ICEthW1StatusActivity running = next(p, ICEthW1StatusActivity.class);
		waitFor(() -> text(running, icethw1StatusProgramNumber).equals("01"));
	}

	@Test
	public void runNowRowRunsTheZoneTimesSet() throws Exception {
		ICEthW1StatusActivity s = open(ICEthW1StatusActivity.class, null);
		s.getSupportActionBar().setSelectedNavigationItem(2);
		ICEthW1ProgramListActivity l = next(s, ICEthW1ProgramListActivity.class);
		((ListView) l.findViewById(programListmainList)).performItemClick(null, 5, 5);
		ICEthW1RunNowProgramActivity r = next(l, ICEthW1RunNowProgramActivity.class);
		ListView list = (ListView) r.findViewById(icethw1RunNowList);
		// More than three children means zone rows have been laid out below the total and header
		// rows. Row 2 is zone 1 here.
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 3);
		assertEquals("Front Lawn", row(list, 2, icethw1ProgramRowZoneName));
		seek(list, 2, 5);
		seek(list, 3, 8);
		// 5 plus 8 minutes give the 13 minute total shown in row 0.
		assertEquals("00 hr 13 min", ((TextView) list.getChildAt(0).findViewById(icethw1ProgramTotalTimeNumLabel)).getText());
		TestSupport.clickMenu(r, rnProgramMenuRunNow);
		ICEthW1StatusActivity running = next(r, ICEthW1StatusActivity.class);
		// Run Now uses program 6 on this controller. Zone 1 runs first, so zone 2's row reads Will
		// run for 08.
		assertEquals(6, c.getRunningProgram());
		waitFor(() -> text(running, icethw1StatusProgramNumber).equals("06"));
		assertEquals("01", text(running, icethw1StatusZoneNumber));
		ListView rows = (ListView) running.findViewById(icethw1StatusRowList);
		assertEquals("Will run for", row(rows, 2, icethw1StatusRow_remainingLabel));
		assertEquals("08", row(rows, 2, icethw1StatusRow_minNumLabel));
	}

	@Test
	public void zonesRunsOneZoneAndStopsIt() throws Exception {
		ICEthW1StatusActivity s = open(ICEthW1StatusActivity.class, null);
		// Navigation item 3 opens the zones screen.
		s.getSupportActionBar().setSelectedNavigationItem(3);
		ICEthW1ZonesActivity z = next(s, ICEthW1ZonesActivity.class);
		waitFor(() -> text(z, zoneZoneName).equals("Front Lawn"));
		z.findViewById(zoneSkipForward).performClick();
		z.findViewById(zoneSkipForward).performClick();
		assertEquals("Side Yard", text(z, zoneZoneName));
		((SeekBar) z.findViewById(zoneZoneBar)).setProgress(20);
		assertEquals("20 min", text(z, zoneBarTimeLabel));
		z.findViewById(zonePlay).performClick();
		// Play runs zone 3 as program 6, with its 20 minutes in zoneMin[2].
		waitFor(() -> c.getRunningZone() == 3);
		assertEquals(20, c.getProgram(6).zoneMin[2]);
		waitFor(() -> text(z, zoneStatusZoneNumber).equals("3"));
		assertTrue(text(z, zoneStatusTimeRemainNumber).matches("00:(1\\d:\\d\\d|20:00)"));
		z.findViewById(zoneStop).performClick();
		waitFor(() -> !c.isRunning());
		waitFor(() -> z.findViewById(zoneStatusBarLayout).getVisibility() != View.VISIBLE);

		c.stop(); // requests that fail give the buttons back, to try again
		z.findViewById(zonePlay).performClick();
		z.findViewById(zoneStop).performClick();
		// Each button is disabled as soon as it is pressed, and both must come back once their
		// requests fail.
		assertTrue(!z.findViewById(zonePlay).isEnabled() && !z.findViewById(zoneStop).isEnabled());
		waitFor(() -> z.findViewById(zonePlay).isEnabled() && z.findViewById(zoneStop).isEnabled());
	}

	@Test
	public void secondExpansionBlockHeaderComesBeforeZone20() throws Exception {
		// Adds an expansion block, taking the zones to 27 and the status list to 30 rows with
		// three headers. Zone 20 follows the third header in every list, shifted by the rows each
		// list puts above its first header: none for status, two for the program list, one for Run
		// Now.
		c.addExpansionBlock();
		ICEthW1StatusActivity s = open(ICEthW1StatusActivity.class, null);
		ListView rows = (ListView) s.findViewById(icethw1StatusRowList);
		waitFor(() -> rows.getAdapter().getCount() == 30);
		assertEquals("20 - 27", row(rows, 21, icethw1StatusListRowHeaderLabel));
		assertEquals("20", row(rows, 22, icethw1StatusRow_statusZoneMainNumber));
		ListView program = shown(open(ICEthW1ProgramActivity.class, new Intent().putExtra("position", 0)), icethw1ProgramList);
		assertEquals("20 - 27", row(program, 23, icethw1StatusListRowHeaderLabel));
		assertEquals("20", row(program, 24, icethw1ProgramRowZoneNumber));
		ListView runNow = shown(open(ICEthW1RunNowProgramActivity.class, null), icethw1RunNowList);
		assertEquals("20 - 27", row(runNow, 22, icethw1StatusListRowHeaderLabel));
		assertEquals("20", row(runNow, 23, icethw1ProgramRowZoneNumber));
	}

	@Test
	public void leftScreensLeaveNoPollingThreads() throws Exception {
		final Set<Thread> before = TestSupport.pollingThreads();
		ActivityController<ICEthW1StatusActivity> s = Robolectric.buildActivity(ICEthW1StatusActivity.class).setup();
		// A pause and resume in the middle checks that resuming leaves no extra poller once the
		// screen is destroyed.
		s.pause().resume().pause().stop().destroy();
		waitFor(() -> before.containsAll(TestSupport.pollingThreads()));
	}

	@Test
	public void passwordControllerAsksForLogin() throws Exception {
		passwordController();
		ICEthW1StatusActivity s = open(ICEthW1StatusActivity.class, null);
		signIn();
		waitFor(() -> { s.getStatus(null); return text(s, icethw1StatusRainSensorState1).equals("Enabled"); });
		// The password typed into the dialog is stored on the selected device.
		assertEquals("secret", DeviceManager.getInstance().getDevice(0).getPassword());
	}

	@Test
	public void runNowAndZonesLoadOnceSignedIn() throws Exception {
		passwordController();
		ICEthW1RunNowProgramActivity r = open(ICEthW1RunNowProgramActivity.class, null);
		signIn();
		assertEquals("Front Lawn", row(shown(r, icethw1RunNowList), 2, icethw1ProgramRowZoneName));
		// A fresh credential-demanding server and device for the zones screen, which then asks to
		// sign in again.
		passwordController();
		ICEthW1ZonesActivity z = open(ICEthW1ZonesActivity.class, null);
		signIn();
		waitFor(() -> text(z, zoneZoneName).equals("Front Lawn"));
	}

	@Test
	public void unreachableControllerShowsConnectionError() throws Exception {
		c.stop();
		ICEthW1StatusActivity s = open(ICEthW1StatusActivity.class, null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unable to connect to the device. Try again?", shadowOf(d).getMessage());
		assertEquals("--", text(s, icethw1StatusProgramNumber));
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Choosing No on the connection error sends the user to the device list.
		assertEquals(DeviceListActivity.class.getName(), started(s));
	}

	@Test
	public void unreachableProgramTakesSaveAndRetriesThroughTheW1ProgramList() throws Exception {
		c.stop();
		ICEthW1ProgramActivity p = open(ICEthW1ProgramActivity.class, new Intent().putExtra("position", 0));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		TestSupport.clickMenu(p, programMenuSave); // nothing has loaded, so there is nothing to save
		// The positive button on the connection error retries by starting the W1 program list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(ICEthW1ProgramListActivity.class.getName(), started(p));
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> ac = Robolectric.buildActivity(cls, intent).setup();
		opened.add(ac);
		return ac.get();
	}

	private <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
		// started waits for the launch and checks its target; next then consumes that intent to
		// build the activity.
		assertEquals(cls.getName(), started(from));
		return open(cls, shadowOf(from).getNextStartedActivity());
	}

	private static String started(Activity from) throws Exception {
		// peekNextStartedActivity leaves the intent in place, so next can still take it
		// afterwards.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).peekNextStartedActivity().getComponent().getClassName();
	}

	/** The controller asks for admin / secret, and the selected device knows neither. */
	private void passwordController() throws Exception {
		// Stops the current server and registers a new only device with no stored credentials, so
		// the next screen must ask for them.
		c.stop();
		c = ControllerStandIn.start(0, true, "admin", "secret");
		TestSupport.selectOnly(TestSupport.directDevice(c.getPort(), "IC-W1"));
	}

	private static void signIn() throws Exception {
		// Waits for a dialog that is showing, so a dismissed earlier dialog is not used.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Authentication Required", shadowOf(d).getTitle());
		((EditText) d.findViewById(loginUsernameField)).setText("admin");
		((EditText) d.findViewById(loginPasswordField)).setText("secret");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The activity's list once its rows show. */
	private static ListView shown(Activity a, int id) throws Exception {
		ListView list = (ListView) a.findViewById(id);
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
		return list;
	}

	private ListView openProgram(ICEthW1ProgramListActivity l) throws Exception {
		ListView names = (ListView) l.findViewById(programListmainList);
		names.performItemClick(null, 0, 0);
		ListView list = (ListView) next(l, ICEthW1ProgramActivity.class).findViewById(icethw1ProgramList);
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
		return list;
	}

	private static void setTime(Activity a, int field, int hr, int min) {
		a.findViewById(field).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker picker = (TimePicker) d.findViewById(timePicker1);
		// Takes 24-hour values: 19:30 shows as 07:30 PM and 5:15 as 05:15 AM.
		picker.setCurrentHour(hr);
		picker.setCurrentMinute(min);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the dialog's result reaches the field before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(View v, int... ids) {
		for (int id : ids) {
			v.findViewById(id).performClick();
		}
	}

	private static boolean checked(View v, int... ids) {
		boolean all = true;
		for (int id : ids) {
			// Every listed button must be checked; a single unchecked one makes the result false.
			all &= ((CompoundButton) v.findViewById(id)).isChecked();
		}
		return all;
	}

	private static void seek(ListView list, int position, int minutes) {
		// Turns an adapter position into a child index, because getChildAt counts only the rows
		// laid out from the first visible one.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		((SeekBar) row.findViewById(icethw1ProgramRowZoneSeek)).setProgress(minutes);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String row(ListView list, int position, int id) {
		// Builds a fresh view for the position from the adapter, so the row need not be on screen.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Acts on the controller itself (as its own buttons would), e.g. to have a program running. */
	private void post(String path, String body) throws Exception {
		// Posts to the server at the loopback address, without going through the app. Any status
		// other than 200 fails the test.
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + c.getPort() + "/" + path).openConnection();
		con.setDoOutput(true);
		con.getOutputStream().write(body.getBytes("UTF-8"));
		assertEquals(200, con.getResponseCode());
	}
}
