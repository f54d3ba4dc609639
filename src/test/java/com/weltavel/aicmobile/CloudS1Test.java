/*
 * Exercises the cloud S1 screens (status, program list, program editing, run-now and zone remote)
 * with Robolectric against CloudStandIn. It checks both what each screen shows and what the
 * service ends up storing or running. setUp stores one cloud device and chooses the S1 controller
 * through TestSupport, which also gives the api used to start runs directly. Screens are built
 * from intents with open, or from a screen's started intent with next, and each controller is kept
 * in opened for tearDown. Tests that change the service's data hold its monitor while doing so,
 * and restore shared zone names or counts in finally blocks.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.weltavel.aicmobile.activity.LoginActivity;
import com.weltavel.aicmobile.activity.ProgramStartTimesActivity;
import com.weltavel.aicmobile.activity.cloud.s1.*;
import com.weltavel.aicmobile.controller.cloud.CloudAPIController;
import com.weltavel.aicmobile.model.Device;
import com.weltavel.aicmobile.model.cloud.program.Program;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import standin.CloudStandIn;

/** The cloud S1 screens against the cloud stand-in, with the S1 controller chosen as the selection screens do. */
@RunWith(RobolectricTestRunner.class)
public class CloudS1Test {

	private static final int S1 = CloudStandIn.S1_ID;
	private CloudStandIn cloud;
	private CloudAPIController api;
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		cloud = TestSupport.cloud();
		Device d = new Device();
		d.setNickName("Cloud");
		d.setCloud(true);
		// A cloud device has no host; the run-now screen still polls it for zone names: keep that on loopback.
		d.setHostname("127.0.0.1");
		TestSupport.selectOnly(d);
		// Chooses S1 the way the selection screens would, so every screen opened afterwards works
		// on that controller.
		api = TestSupport.chooseCloudController(S1);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : opened) c.pause(); // stops the polling timers
	}

	@Test
	public void statusShowsRunSensorZonesAndControlsIt() throws Exception {
		startRunNow();
		// Zone 1 runs for 10 minutes and zone 2 for 5. With 150 elapsed, zone 1 has seven and a
		// half minutes left and the program twelve and a half, hence the 00:07: and 00:12:
		// prefixes.
		cloud.elapse(150);
		final ICCloudS1StatusActivity s = open(ICCloudS1StatusActivity.class);
		waitFor(() -> text(s, R.id.statusProgramNumber).equals("04"));
		assertEquals("user@example.com > Home > Garden S1", text(s, R.id.marqueeTextView));
		assertTrue(button(s, R.id.statusSystemRadioOn).isChecked());
		assertEquals("Enabled", text(s, R.id.statusRainSensorState1));
		assertEquals("Sensor is dry", text(s, R.id.statusRainSensorState2));
		assertEquals("01", text(s, R.id.statusZoneNumber));
		assertTrue(text(s, R.id.statusZoneTimeRemain).startsWith("00:07:"));
		assertTrue(text(s, R.id.statusProgTimeRemain).startsWith("00:12:"));
		assertEquals("Front Lawn", text(s, R.id.statusZoneNameLabel1));
		assertEquals("Flower Bed", text(s, R.id.statusZoneNameLabel10));
		// Zone 1 is counting down and zone 2 waits with its full 5 minutes. Zone 3, which has no
		// time in the program, shows Off.
		assertEquals("Remaining 00:07", row(s, 1));
		assertEquals("Will run for 00:05", row(s, 2));
		assertEquals("Off", text(s, R.id.statusZoneStateLabel3));

		// Next zone moves the run on in the service, and the following poll shows zone 2.
		click(s, R.id.statusNextZoneButton);
		waitFor(() -> text(s, R.id.statusZoneNumber).equals("02"));
		assertEquals(2, cloud.getRunningZone(S1));

		click(s, R.id.statusSystemRadioOff);
		// Turning the system off stops the program, so the status shows no program number.
		waitFor(() -> text(s, R.id.statusProgramNumber).equals("--"));
		assertFalse(cloud.isSystemOn(S1));
		assertTrue(button(s, R.id.statusSystemRadioOff).isChecked());

		click(s, R.id.statusSystemRadioOn);
		waitFor(() -> cloud.isSystemOn(S1));
		((TextView) s.findViewById(R.id.connectionStatusTextView)).setText("");
		// The label was blanked just before, so "Connected" must come from a poll made after the
		// system went back on.
		waitFor(() -> text(s, R.id.connectionStatusTextView).equals("Connected") && button(s, R.id.statusSystemRadioOn).isChecked());
	}

	@Test
	public void programEditsSaveRefreshAndRunNow() throws Exception {
		ICCloudS1ProgramListActivity list = open(ICCloudS1ProgramListActivity.class);
		clickRow(list, 2); // program 3 is off, with even/odd and every-X-days off
		final ICCloudS1ProgramActivity off = next(list, ICCloudS1ProgramActivity.class);
		waitLoaded(off);
		assertTrue(button(off, R.id.programOffControl).isChecked());
		// Tue starts off in program 3, so saving sets days[1], the second of the service's
		// Monday-first days, without touching every-N-days or even/odd.
		click(off, R.id.programTueCheck);
		clickMenu(off, R.id.programMenuSave);
		final CloudStandIn.Program third = cloud.getProgram(S1, 3);
		waitFor(() -> third.days[1]);
		assertEquals(0, third.everyNDays);
		assertFalse(third.isUse);
		click(off, R.id.programTueCheck); // unsaved: Refresh brings the stored Tue back
		clickMenu(off, R.id.programCloudRefresh);
		// Refresh reloads the program from the service and throws away the unsaved Tue change.
		waitFor(() -> button(off, R.id.programTueCheck).isChecked());
		assertTrue(button(off, R.id.programEveryXOffRadio).isChecked());

		clickRow(list, 0);
		final ICCloudS1ProgramActivity prog = next(list, ICCloudS1ProgramActivity.class);
		waitLoaded(prog);
		assertEquals("Front Lawn", text(prog, R.id.programZoneName1));
		assertTrue(button(prog, R.id.programOnControl).isChecked());
		// Program 1 totals 30 minutes before the edits. After zone 4 is set to 45 the total reads
		// 1 hr 15 min below, so zone 4 started at 0.
		assertEquals("30 min", text(prog, R.id.programTotalTimeNumber));

		// Turns the program off, clears Mon, sets Sun and switches to even days; the saved program
		// below is checked for each of these.
		click(prog, R.id.programOffControl);
		click(prog, R.id.programMonCheck);
		click(prog, R.id.programSunCheck);
		click(prog, R.id.programEvenOddRadioOn);
		click(prog, R.id.programEvenOddEvenRadio);
		seek(prog, R.id.programZoneSeek4).setProgress(45);
		click(prog, R.id.programStartTimesDisclosure);
		Intent request = shadowOf(prog).getNextStartedActivity();
		ProgramStartTimesActivity times = open(request, ProgramStartTimesActivity.class);
		assertEquals("06:00 AM", text(times, R.id.startTimeField1));
		click(times, R.id.startTimeField2);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		TimePicker picker = (TimePicker) dialog.findViewById(R.id.timePicker1);
		picker.setCurrentHour(19);
		picker.setCurrentMinute(45);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the dialog hands its click over through the looper
		click(times, R.id.startOn2);
		times.onBackPressed();
		// The start-times result is delivered to the program screen by hand, with the intent that
		// screen set.
		shadowOf(prog).receiveResult(request, Activity.RESULT_OK, shadowOf(times).getResultIntent());

		clickMenu(prog, R.id.programMenuSave);
		final CloudStandIn.Program saved = cloud.getProgram(S1, 1);
		waitFor(() -> saved.isUse);
		assertFalse(saved.allowRun || saved.days[0]);
		assertTrue(saved.days[6] && saved.isEven && saved.startOn[1]);
		// 19:45 is compared as minutes since midnight: 19 * 60 + 45 = 1185.
		assertEquals(19 * 60 + 45, saved.startHr[1] * 60 + saved.startMin[1]);
		// zoneMin[3] is zone 4, since the service's arrays are 0-based.
		assertEquals(45, saved.zoneMin[3]);

		click(prog, R.id.programEveryXOnRadio); // turns even/odd off
		((Spinner) prog.findViewById(R.id.programEveryXSpinner)).setSelection(2); // every 4 days
		clickMenu(prog, R.id.programMenuSave);
		waitFor(() -> saved.everyNDays == 4);
		// Choosing every-N-days cleared even/odd in the same save.
		assertFalse(saved.isUse);

		seek(prog, R.id.programZoneSeek4).setProgress(0);
		// Zone 4 is moved to 0 without saving. Refresh must bring back the stored 45, and every
		// other control must show what the two saves left.
		clickMenu(prog, R.id.programCloudRefresh);
		waitFor(() -> text(prog, R.id.programZoneTime4).equals("45 min"));
		assertFalse(button(prog, R.id.programOnControl).isChecked() || button(prog, R.id.programMonCheck).isChecked());
		assertTrue(button(prog, R.id.programSunCheck).isChecked() && button(prog, R.id.programWedCheck).isChecked());
		// Even/odd is off but still remembers even, and the total is 30 + 45 = 75 minutes, shown
		// as 1 hr 15 min.
		assertTrue(button(prog, R.id.programEvenOddRadioOff).isChecked() && button(prog, R.id.programEvenOddEvenRadio).isChecked());
		assertTrue(button(prog, R.id.programEveryXOnRadio).isChecked());
		assertEquals(2, ((Spinner) prog.findViewById(R.id.programEveryXSpinner)).getSelectedItemPosition());
		assertEquals("1 hr 15 min", text(prog, R.id.programTotalTimeNumber));
		click(prog, R.id.programStartTimesDisclosure);
		times = open(shadowOf(prog).getNextStartedActivity(), ProgramStartTimesActivity.class);
		// The start time set to 19:45 comes back as 07:45 PM in the second field, with its on
		// switch kept.
		assertEquals("07:45 PM", text(times, R.id.startTimeField2));
		assertTrue(button(times, R.id.startOn2).isChecked());

		clickMenu(prog, R.id.programRunNow);
		final ICCloudS1StatusActivity s = next(prog, ICCloudS1StatusActivity.class);
		waitFor(() -> text(s, R.id.statusProgramNumber).equals("01"));
		assertEquals("01", text(s, R.id.statusZoneNumber));
		// Run now starts program 1 at zone 1, with zone 4 waiting for its 45 minutes.
		assertEquals("Will run for 00:45", row(s, 4));
		assertEquals(1, cloud.getRunningProgram(S1));
	}

	@Test
	public void runNowRowRunsTheZoneTimesSet() throws Exception {
		ICCloudS1ProgramListActivity list = open(ICCloudS1ProgramListActivity.class);
		// Row 3 of the list opens the run-now screen, which edits program 4.
		clickRow(list, 3);
		final ICCloudS1RunNowActivity rn = next(list, ICCloudS1RunNowActivity.class);
		waitFor(() -> rn.findViewById(R.id.rnProgramLoadingProgress).getVisibility() == View.INVISIBLE);
		// Sets zone 1 to 5 minutes, zone 3 to 20 and the other eight zones to 0: 5 + 20 = 25 min.
		for (int z = 1; z <= 10; z++) seek(rn, id(rn, "rnProgramZoneSeek" + z)).setProgress(z == 1 ? 5 : z == 3 ? 20 : 0);
		assertEquals("25 min", text(rn, R.id.rnProgramTotalTimeNumber));

		clickMenu(rn, R.id.programCloudRunNow);
		final ICCloudS1StatusActivity s = next(rn, ICCloudS1StatusActivity.class);
		waitFor(() -> text(s, R.id.statusProgramNumber).equals("04"));
		assertEquals("01", text(s, R.id.statusZoneNumber));
		// Zone 1 may already have lost a minute by the time the status is read, so either 00:04 or
		// 00:05 is accepted.
		assertTrue(row(s, 1).matches("Remaining 00:0[45]"));
		assertEquals("Off", text(s, R.id.statusZoneStateLabel2));
		assertEquals("Will run for 00:20", row(s, 3));
	}

	@Test
	public void zoneRunsForChosenTimeAndStops() throws Exception {
		final ICCloudS1ZoneActivity z = open(ICCloudS1ZoneActivity.class);
		waitFor(() -> z.findViewById(R.id.remoteControlContentLayout).getVisibility() == View.VISIBLE);
		assertEquals("Front Lawn", text(z, R.id.zoneZoneName));
		// Two steps forward from zone 1 reach zone 3.
		click(z, R.id.zoneSkipForward);
		click(z, R.id.zoneSkipForward);
		assertEquals("3 Side Yard", text(z, R.id.zoneZoneNumber) + " " + text(z, R.id.zoneZoneName));
		seek(z, R.id.zoneZoneBar).setProgress(20);
		assertEquals("20 min", text(z, R.id.zoneBarTimeLabel));

		click(z, R.id.zonePlay);
		final View bar = z.findViewById(R.id.zoneStatusBarLayout);
		waitFor(() -> bar.getVisibility() == View.VISIBLE && text(z, R.id.zoneStatusZoneNumber).equals("3"));
		// The first poll may come at the full 20:00 or a little after it.
		assertTrue(text(z, R.id.zoneStatusTimeRemainNumber).matches("00:(20:00|19:\\d\\d)"));
		assertEquals(3, cloud.getRunningZone(S1));

		click(z, R.id.zoneStop);
		// Stop hides the status bar and leaves nothing running in the service.
		waitFor(() -> bar.getVisibility() == View.INVISIBLE);
		assertFalse(cloud.isRunning(S1));
	}

	@Test
	public void endedSessionBringsLoginThenTheScreenLoads() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ICCloudS1ProgramActivity.class);
		// a program screen left behind: it loads again on the login too
		final ICCloudS1ProgramActivity earlier = open(new Intent(i).putExtra("position", 0), ICCloudS1ProgramActivity.class);
		// Zone 1's name is cleared next, so the later waitLoaded(earlier) waits for a fresh load
		// instead of passing on the old one.
		waitLoaded(earlier);
		((TextView) earlier.findViewById(R.id.programZoneName1)).setText("");
		// Every later request is now answered with the login page, so opening program 2 starts
		// LoginActivity.
		cloud.endSessions();
		final ICCloudS1ProgramActivity prog = open(i.putExtra("position", 1), ICCloudS1ProgramActivity.class);
		LoginActivity login = next(prog, LoginActivity.class);
		((EditText) login.findViewById(R.id.usernameField)).setText(CloudStandIn.DEFAULT_USER);
		((EditText) login.findViewById(R.id.passwordField)).setText(CloudStandIn.DEFAULT_PASSWORD);
		// After the sign-in both program screens reload. The login screen finishes, and program 2
		// takes its title from position 1.
		click(login, R.id.signinButton);
		waitLoaded(prog);
		waitLoaded(earlier);
		assertTrue(login.isFinishing());
		assertEquals("Front Lawn", text(prog, R.id.programZoneName1));
		assertEquals("Program 2", prog.getTitle().toString());
		assertEquals("Garden Beds", text(earlier, R.id.programZoneName4));
	}

	@Test
	public void programKeepsAnEarlierLongerZoneAndSaveWaitsForTheLoad() throws Exception {
		final CloudStandIn.Program second = cloud.getProgram(S1, 2);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ICCloudS1ProgramActivity.class).putExtra("position", 1);
		final ICCloudS1ProgramActivity prog;
		synchronized (cloud) { // nothing is answered yet: Save is tapped while the program loads
			// Program 2 gets zone 1 at 90 minutes, zone 2 at 70 and every other zone at 0.
			Arrays.fill(second.zoneMin, 0);
			second.zoneMin[0] = 90;
			second.zoneMin[1] = 70;
			prog = open(i, ICCloudS1ProgramActivity.class);
			// Save is tapped before any data is in, yet once loaded the screen must still show the
			// stored 90 and 70.
			clickMenu(prog, R.id.programMenuSave);
		}
		waitLoaded(prog);
		assertEquals("1 hr 30 min", text(prog, R.id.programZoneTime1));
		assertEquals("1 hr 10 min", text(prog, R.id.programZoneTime2));
		// 90 + 70 = 160 minutes, shown as 2 hr 40 min.
		assertEquals("2 hr 40 min", text(prog, R.id.programTotalTimeNumber));
		synchronized (cloud) {
			// The service's zone 1 is zeroed behind the screen's back. The next Save must send the
			// loaded 90 again and leave zone 2 at 70.
			second.zoneMin[0] = 0;
		}
		clickMenu(prog, R.id.programMenuSave);
		waitFor(() -> second.zoneMin[0] == 90);
		assertEquals(70, second.zoneMin[1]);
	}

	@Test
	public void runNowKeepsAnEarlierLongerZoneAndTellsOfAFailedRun() throws Exception {
		final CloudStandIn.Program runNow = cloud.getProgram(S1, 4);
		synchronized (cloud) {
			Arrays.fill(runNow.zoneMin, 0);
			runNow.zoneMin[0] = 90;
			runNow.zoneMin[1] = 70;
		}
		ICCloudS1ProgramListActivity list = open(ICCloudS1ProgramListActivity.class);
		clickRow(list, 3);
		final ICCloudS1RunNowActivity rn = next(list, ICCloudS1RunNowActivity.class);
		final View loading = rn.findViewById(R.id.rnProgramLoadingProgress);
		waitFor(() -> loading.getVisibility() == View.INVISIBLE);
		assertEquals("1 hr 30 min", text(rn, R.id.rnProgramZoneTime1));
		// The same 90 and 70 minutes as in the program test, so again 2 hr 40 min in all.
		assertEquals("2 hr 40 min", text(rn, R.id.rnProgramTotalTimeNumber));

		cloud.endSessions(); // the run is refused
		clickMenu(rn, R.id.programCloudRunNow);
		// A refused run hides the loading view again and shows an alert instead of leaving the
		// screen.
		waitFor(() -> loading.getVisibility() == View.INVISIBLE);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Chooses the controller afresh, after which the same Run now is accepted.
		api = TestSupport.chooseCloudController(S1);
		clickMenu(rn, R.id.programCloudRunNow);
		final ICCloudS1StatusActivity s = next(rn, ICCloudS1StatusActivity.class);
		waitFor(() -> text(s, R.id.statusProgramNumber).equals("04"));
		// The run sent zone 1's loaded 90 minutes back unchanged, and zone 2's 70 shows as 01:10.
		assertEquals(90, runNow.zoneMin[0]);
		assertEquals("Will run for 01:10", row(s, 2));
	}

	@Test
	public void namesStayWithTheirZonesPastAnUnnamedOneAndEndedRunShowsZonesOff() throws Exception {
		final List<String> names = cloud.getController(S1).zoneNames;
		synchronized (cloud) {
			names.set(0, null); // zone 1 has no name
		}
		try {
			startRunNow();
			final ICCloudS1StatusActivity s = open(ICCloudS1StatusActivity.class);
			waitFor(() -> text(s, R.id.statusProgramNumber).equals("04"));
			// Zone 1's missing name leaves its label empty, and the names after it stay on their
			// own zones instead of moving up.
			assertEquals("", text(s, R.id.statusZoneNameLabel1));
			assertEquals("Back Lawn", text(s, R.id.statusZoneNameLabel2));
			assertEquals("Flower Bed", text(s, R.id.statusZoneNameLabel10));
			assertEquals(View.VISIBLE, s.findViewById(R.id.statusRemainingLabel1).getVisibility());

			// Zones 1 and 2 run for 10 + 5 = 15 minutes, so 16 minutes later the program has
			// finished.
			cloud.elapse(16 * 60); // the program has ended
			waitFor(() -> text(s, R.id.statusProgramNumber).equals("--"));
			for (int z = 1; z <= 2; z++) {
				assertEquals(View.VISIBLE, s.findViewById(id(s, "statusZoneStateLabel" + z)).getVisibility());
				assertEquals("Off", text(s, id(s, "statusZoneStateLabel" + z)));
				// Once nothing runs, both zones show Off and their Remaining labels are hidden.
				assertEquals(View.INVISIBLE, s.findViewById(id(s, "statusRemainingLabel" + z)).getVisibility());
			}

			Intent i = new Intent(RuntimeEnvironment.getApplication(), ICCloudS1ProgramActivity.class).putExtra("position", 2);
			final ICCloudS1ProgramActivity prog = open(i, ICCloudS1ProgramActivity.class);
			// Waits for zone 10's name, because zone 1's is empty here and waitLoaded would never
			// return.
			waitFor(() -> prog.findViewById(R.id.programLoadingProgress).getVisibility() != View.VISIBLE
					&& text(prog, R.id.programZoneName10).length() > 0);
			assertEquals("", text(prog, R.id.programZoneName1));
			assertEquals("Back Lawn", text(prog, R.id.programZoneName2));
			assertEquals("Flower Bed", text(prog, R.id.programZoneName10));
		} finally {
			synchronized (cloud) {
				// Puts zone 1's name back even when an assert fails.
				names.set(0, "Front Lawn");
			}
		}
	}

	@Test
	public void leftStatusScreenEndsItsPollingThread() throws Exception {
		// Snapshot of the polling threads before the status screen exists; a new one must appear
		// while the screen runs and be gone after destroy.
		final Set<Thread> before = TestSupport.pollingThreads();
		ActivityController<ICCloudS1StatusActivity> c = Robolectric.buildActivity(ICCloudS1StatusActivity.class).setup();
		waitFor(() -> !before.containsAll(TestSupport.pollingThreads()));
		c.pause().stop().destroy();
		waitFor(() -> before.containsAll(TestSupport.pollingThreads()));
	}

	@Test
	public void zoneChosenPastAShrunkZoneCountRunsTheLastZone() throws Exception {
		final ICCloudS1ZoneActivity z = open(ICCloudS1ZoneActivity.class);
		waitFor(() -> z.findViewById(R.id.remoteControlContentLayout).getVisibility() == View.VISIBLE);
		click(z, R.id.zoneSkipBack); // from zone 1 round to the last
		assertEquals("10 Flower Bed", text(z, R.id.zoneZoneNumber) + " " + text(z, R.id.zoneZoneName));
		CloudStandIn.Controller s1 = cloud.getController(S1);
		synchronized (cloud) {
			s1.maxZones = 8; // the controller now reports 8 zones
		}
		try {
			// Once the screen sees the count of 8, the chosen zone 10 becomes the last zone, 8,
			// and Play runs that one.
			waitFor(() -> text(z, R.id.zoneZoneNumber).equals("8"));
			assertEquals("Drip Line", text(z, R.id.zoneZoneName));
			click(z, R.id.zonePlay);
			waitFor(() -> cloud.getRunningZone(S1) == 8);
		} finally {
			synchronized (cloud) {
				// Restores the count of 10 even when an assert fails.
				s1.maxZones = 10;
			}
		}
	}

	/** Runs the run-now program (4) through the service: zone 1 for 10 minutes, zone 2 for 5. */
	private void startRunNow() throws Exception {
		// Only the flags and zone times are sent. zoneDuration[0] and [1] are zones 1 and 2, and
		// the other 41 stay at 0.
		Program p = new Program();
		p.setControllerId(S1);
		p.setProgramNumber(4);
		p.setAllowRun(true);
		p.setRunNow(true);
		p.getzoneDuration().get(0).setMin(10);
		p.getzoneDuration().get(1).setMin(5);
		TestSupport.call(cb -> api.cloudService.updateProgram(p.programAsHTTPParams(true), cb));
	}

	private <T extends Activity> T open(Class<T> cls) {
		return open(new Intent(RuntimeEnvironment.getApplication(), cls), cls);
	}

	private <T extends Activity> T open(Intent intent, Class<T> cls) {
		// setup takes the activity through create, start and resume; tearDown pauses each one kept
		// here.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		return c.get();
	}

	/** Waits for the activity to start another (after a reply) and opens that one. */
	private <T extends Activity> T next(final Activity from, Class<T> cls) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent i = shadowOf(from).getNextStartedActivity();
		// The started intent is checked before it is opened, so a different screen fails with both
		// class names.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return open(i, cls);
	}

	private static void clickRow(Activity a, int position) {
		ListView lv = (ListView) a.findViewById(R.id.programListmainList);
		// Clicks through the adapter's row view, so the list need not be laid out.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	/** The program screen has loaded when the names are in and its loading view is gone. */
	private static void waitLoaded(final Activity prog) throws Exception {
		waitFor(() -> prog.findViewById(R.id.programLoadingProgress).getVisibility() != View.VISIBLE
				&& text(prog, R.id.programZoneName1).length() > 0);
	}

	/** A zone row of the status screen, e.g. "Will run for 00:05" (hours:minutes). */
	private static String row(Activity s, int zone) {
		return text(s, id(s, "statusRemainingLabel" + zone)) + " " + text(s, id(s, "statusHrNum" + zone)) + ":"
				+ text(s, id(s, "statusMinNum" + zone));
	}

	private static int id(Activity a, String name) {
		// Looks ids up by name, so numbered views such as statusHrNum3 can be reached in loops.
		return a.getResources().getIdentifier(name, "id", a.getPackageName());
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static CompoundButton button(Activity a, int id) {
		return (CompoundButton) a.findViewById(id);
	}

	private static SeekBar seek(Activity a, int id) {
		return (SeekBar) a.findViewById(id);
	}
}
