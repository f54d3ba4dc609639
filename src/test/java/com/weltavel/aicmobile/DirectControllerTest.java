/*
 * Drives the non-W1 direct-connection screens (status, program list, program, start times, Run Now
 * and zones) under Robolectric against a ControllerStandIn HTTP server opened for each test. setUp
 * registers one selected direct device aimed at that server's port. The screens exchange requests
 * with it off the main thread, so checks wait through TestSupport.waitFor on shown text or on the
 * server's own state. Each activity built through open is kept in controllers, and tearDown pauses
 * each one before stopping the server. Tests also set up or verify controller state directly,
 * through post or the server's live Program objects.
 */
package com.weltavel.aicmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.weltavel.aicmobile.activity.ProgramActivity;
import com.weltavel.aicmobile.activity.ProgramListActivity;
import com.weltavel.aicmobile.activity.ProgramStartTimesActivity;
import com.weltavel.aicmobile.activity.RunNowProgramActivity;
import com.weltavel.aicmobile.activity.StatusActivity;
import com.weltavel.aicmobile.activity.ZonesActivity;
import com.weltavel.aicmobile.model.Device;
import com.weltavel.aicmobile.model.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ControllerStandIn;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** A direct-connection (non-W1) controller, driven through the app's screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DirectControllerTest {

	/**
	 * The server for this test. The password tests replace it with one that demands credentials,
	 * so tearDown stops whichever one is current.
	 */
	private ControllerStandIn standIn;
	/**
	 * The only, selected device. Tests point it at another server or socket by changing its port.
	 */
	private Device device;
	/**
	 * Every activity opened through open, or added by hand, so tearDown can pause them all.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		// Gives DeviceManager the application context before the test device is registered.
		DeviceManager.getInstance().setContext(RuntimeEnvironment.getApplication());
		// Port 0 is read back through getPort. false matches the non-W1 device set up next, and
		// the two nulls leave the server without credentials, unlike the password tests.
		standIn = ControllerStandIn.start(0, false, null, null);
		// Registers a direct device with version 3.2.145 or higher on the server's port and makes
		// it the only selected device.
		device = TestSupport.selectOnly(TestSupport.directDevice(standIn.getPort(), "3.2.145 or higher"));
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : controllers) {
			c.pause();
		}
		standIn.stop();
	}

	@Test
	public void statusShowsRunningProgramAndSwitchesSystemAndZone() throws Exception {
		// Program 1 (zones 1-3: 10, 15, 5 min) started at the controller itself.
		post("runProgram.htm", "pgmNum=1&runNow=true");
		final StatusActivity status = open(StatusActivity.class, null);
		// The status screen fills in asynchronously, so the test waits for zone 01 before reading
		// the other fields.
		TestSupport.waitFor(() -> "01".equals(text(status, R.id.statusZoneNumber)));
		assertEquals("01", text(status, R.id.statusProgramNumber));
		assertTrue(((RadioButton) status.findViewById(R.id.statusSystemRadioOn)).isChecked());
		assertEquals("Enabled", text(status, R.id.statusRainSensorState1));
		assertEquals("Sensor is dry", text(status, R.id.statusRainSensorState2));
		assertEquals("Waiting", text(status, R.id.statusZoneStateLabel2));
		assertEquals("15", text(status, R.id.statusMinNum2));
		assertEquals("Off", text(status, R.id.statusZoneStateLabel4));
		// Zone names get a wait of their own, since they may show after the status values do.
		TestSupport.waitFor(() -> "Front Lawn".equals(text(status, R.id.statusZoneNameLabel1)));
		assertEquals("Flower Bed", text(status, R.id.statusZoneNameLabel10));

		// The next polls show the time counting down.
		standIn.elapse(120);
		// Two minutes are advanced on the server, so the 10 minute first zone should show at most
		// 08:00 left. Comparing strings works because the time is zero padded.
		TestSupport.waitFor(() -> text(status, R.id.statusZoneTimeRemain).compareTo("00:08:00") <= 0);

		// Next Zone moves the controller to zone 2, after which zone 1 reads Off.
		status.findViewById(R.id.statusNextZoneButton).performClick();
		TestSupport.waitFor(() -> "02".equals(text(status, R.id.statusZoneNumber)));
		assertEquals(2, standIn.getRunningZone());
		assertEquals("Off", text(status, R.id.statusZoneStateLabel1));

		// Switching the system off stops the running program, which shows as "--" for the program
		// number. Switching it back on is checked on the server.
		status.findViewById(R.id.statusSystemRadioOff).performClick();
		TestSupport.waitFor(() -> !standIn.isSystemOn() && "--".equals(text(status, R.id.statusProgramNumber)));
		assertFalse(standIn.isRunning());
		status.findViewById(R.id.statusSystemRadioOn).performClick();
		TestSupport.waitFor(() -> standIn.isSystemOn());
	}

	@Test
	public void programLoadsEditsSavesAndReopensUnchanged() throws Exception {
		// getProgram returns the server's live Program, so everyNDays set here is what the app
		// loads. Reading its fields after the save shows what the app sent.
		ControllerStandIn.Program p = standIn.getProgram(1);
		p.everyNDays = 5;
		ProgramListActivity list = open(ProgramListActivity.class, null);
		ListView rows = (ListView) list.findViewById(R.id.programListmainList);
		// Three program rows plus a Run Now row make four items.
		assertEquals(4, rows.getAdapter().getCount());
		assertEquals("Program 3", rows.getAdapter().getItem(2));
		assertEquals("Run Now", rows.getAdapter().getItem(3));
		ProgramActivity program = click(list, 0, ProgramActivity.class);
		// The scroll view only turns visible once the program has loaded, so nothing is read
		// before then.
		waitFor(program, R.id.programMainScrollView);
		assertTrue(((CheckBox) program.findViewById(R.id.programWedCheck)).isChecked());
		assertFalse(((CheckBox) program.findViewById(R.id.programTueCheck)).isChecked());
		assertTrue(((RadioButton) program.findViewById(R.id.programEveryXOnRadio)).isChecked());
		// The everyNDays value of 5 set on the server shows as the spinner's selected item.
		assertEquals("5", ((Spinner) program.findViewById(R.id.programEveryXSpinner)).getSelectedItem());
		assertEquals("15 min", text(program, R.id.programZoneTime2));

		// Edit: a day, every-N-days off, a zone time, and start 2 in the start times screen.
		program.findViewById(R.id.programTueCheck).performClick();
		program.findViewById(R.id.programEveryXOffRadio).performClick();
		((SeekBar) program.findViewById(R.id.programZoneSeek4)).setProgress(20);
		// The start times screen is started for a result. The request intent is kept so the result
		// can be handed back by hand, since Robolectric does not deliver it on its own.
		program.findViewById(R.id.programStartTimesDisclosure).performClick();
		Intent request = shadowOf(program).peekNextStartedActivityForResult().intent;
		ProgramStartTimesActivity starts = next(program, ProgramStartTimesActivity.class);
		assertEquals("06:00 AM", text(starts, R.id.startTimeField1));
		starts.findViewById(R.id.startTimeField2).performClick();
		// The time picker sets start 2 to 18:30, which the field shows in 12-hour form as 06:30
		// PM.
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((TimePicker) picker.findViewById(R.id.timePicker1)).setHour(18);
		((TimePicker) picker.findViewById(R.id.timePicker1)).setMinute(30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("06:30 PM", text(starts, R.id.startTimeField2));
		starts.findViewById(R.id.startOn2).performClick();
		starts.onBackPressed();
		// Delivers the start times screen's result code and intent to the program screen, as
		// returning to it would.
		shadowOf(program).receiveResult(request, shadowOf(starts).getResultCode(), shadowOf(starts).getResultIntent());

		TestSupport.clickMenu(program, R.id.programMenuSave);
		waitFor(program, R.id.programMainScrollView);
		// Waits until the save reaches the server. The arrays are zero based: days[1] is Tuesday,
		// index 1 of the start arrays is start 2, and zoneMin[3] is zone 4, while zone 2 keeps its
		// 15 minutes.
		TestSupport.waitFor(() -> p.days[1]);
		assertEquals(0, p.everyNDays);
		assertFalse(p.evenOddUse);
		assertEquals(18, p.startHr[1]);
		assertEquals(30, p.startMin[1]);
		assertTrue(p.startOn[1]);
		assertEquals(20, p.zoneMin[3]);
		assertEquals(15, p.zoneMin[1]);

		// Opened again, it shows what was saved, and saving it unchanged changes nothing.
		String saved = standIn.programDataJson();
		// Reopens program 1 (list position 0) directly. saved captures the server's program data
		// first, so an unchanged save can be compared with it exactly.
		Intent again = new Intent(RuntimeEnvironment.getApplication(), ProgramActivity.class).putExtra("position", 0);
		final ProgramActivity reopened = open(ProgramActivity.class, again);
		waitFor(reopened, R.id.programMainScrollView);
		assertTrue(((CheckBox) reopened.findViewById(R.id.programTueCheck)).isChecked());
		assertTrue(((RadioButton) reopened.findViewById(R.id.programEveryXOffRadio)).isChecked());
		assertEquals("20 min", text(reopened, R.id.programZoneTime4));
		TestSupport.clickMenu(reopened, R.id.programMenuSave);
		waitFor(reopened, R.id.programMainScrollView);
		// Saving with no edits must leave the program data byte for byte the same.
		assertEquals(saved, standIn.programDataJson());

		// Run Now starts program 1 and finishes the program screen, which opens the status screen.
		TestSupport.clickMenu(reopened, R.id.programMenuRunNow);
		TestSupport.waitFor(() -> reopened.isFinishing());
		final StatusActivity status = next(reopened, StatusActivity.class);
		TestSupport.waitFor(() -> "01".equals(text(status, R.id.statusProgramNumber)));
		assertEquals("01", text(status, R.id.statusZoneNumber));
		assertEquals(1, standIn.getRunningProgram());
	}

	@Test
	public void programSavedUnchangedKeepsEveryNDaysAndLongZoneTimes() throws Exception {
		ControllerStandIn.Program p = standIn.getProgram(1);
		p.everyNDays = 5;
		// Zone times of 120 and 90 minutes check values above an hour. The seek bar must hold 120,
		// the label must read 2 hr 0 min, and an unchanged save must leave the data as it was.
		p.zoneMin[0] = 120;
		p.zoneMin[2] = 90;
		String before = standIn.programDataJson();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgramActivity.class).putExtra("position", 0);
		ProgramActivity program = open(ProgramActivity.class, intent);
		waitFor(program, R.id.programMainScrollView);
		assertEquals(120, ((SeekBar) program.findViewById(R.id.programZoneSeek1)).getProgress());
		assertEquals("2 hr 0 min", text(program, R.id.programZoneTime1));
		TestSupport.clickMenu(program, R.id.programMenuSave);
		waitFor(program, R.id.programMainScrollView);
		assertEquals(before, standIn.programDataJson());
	}

	@Test
	public void startTimesKeepEditsWhenTheScreenComesBack() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgramActivity.class).putExtra("position", 0);
		ProgramActivity program = open(ProgramActivity.class, intent);
		waitFor(program, R.id.programMainScrollView);
		program.findViewById(R.id.programStartTimesDisclosure).performClick();
		// Built straight from the started intent. This test only looks at the start times screen's
		// own state, so no result is handed back.
		ActivityController<ProgramStartTimesActivity> c = Robolectric.buildActivity(ProgramStartTimesActivity.class,
				shadowOf(program).getNextStartedActivity()).setup();
		controllers.add(c);
		ProgramStartTimesActivity starts = c.get();
		starts.findViewById(R.id.startTimeField2).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((TimePicker) picker.findViewById(R.id.timePicker1)).setHour(18);
		((TimePicker) picker.findViewById(R.id.timePicker1)).setMinute(30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		starts.findViewById(R.id.startOn2).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The user leaves the app for a moment and comes back.
		c.pause().stop().restart().resume();
		// After pause, stop, restart and resume, the edited time and the On choice for start 2
		// must still show.
		assertEquals("06:30 PM", text(starts, R.id.startTimeField2));
		assertTrue(((RadioButton) starts.findViewById(R.id.startOn2)).isChecked());
	}

	@Test
	public void programMenusDoNothingBeforeLoadOrWithoutDevice() throws Exception {
		// A controller that takes the request but has not answered yet: Save before the program is loaded.
		ServerSocket silent = new ServerSocket(0);
		// The ServerSocket accepts the connection but never answers, so the program stays loading.
		// Save pressed then must leave the scroll view hidden.
		try {
			device.setPort(silent.getLocalPort());
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgramActivity.class).putExtra("position", 0);
			ProgramActivity loading = open(ProgramActivity.class, intent);
			TestSupport.clickMenu(loading, R.id.programMenuSave);
			assertEquals(View.INVISIBLE, loading.findViewById(R.id.programMainScrollView).getVisibility());
		} finally {
			// Closing in finally frees the port even when an assertion fails.
			silent.close();
		}

		// The device is deleted while the program list is open: Run Now and Save then have no controller.
		device.setPort(standIn.getPort());
		ProgramListActivity list = open(ProgramListActivity.class, null);
		// Removing the only device while the list is open leaves Run Now and Save with no
		// controller. None of the three menu presses may start a screen or run anything on the
		// server.
		DeviceManager.getInstance().removeDevice(0);
		// Position 3 is the Run Now row.
		RunNowProgramActivity runNow = click(list, 3, RunNowProgramActivity.class);
		TestSupport.clickMenu(runNow, R.id.rnProgramMenuRunNow);
		ProgramActivity program = click(list, 0, ProgramActivity.class);
		TestSupport.clickMenu(program, R.id.programMenuRunNow);
		TestSupport.clickMenu(program, R.id.programMenuSave);
		assertNull(shadowOf(runNow).getNextStartedActivity());
		assertNull(shadowOf(program).getNextStartedActivity());
		assertFalse(standIn.isRunning());
	}

	@Test
	public void runNowProgramRunsTheZoneTimesSet() throws Exception {
		ProgramListActivity list = open(ProgramListActivity.class, null);
		RunNowProgramActivity runNow = click(list, 3, RunNowProgramActivity.class);
		waitFor(runNow, R.id.rnProgramMainScrollView);
		((SeekBar) runNow.findViewById(R.id.rnProgramZoneSeek2)).setProgress(5);
		((SeekBar) runNow.findViewById(R.id.rnProgramZoneSeek3)).setProgress(45);
		// Zones 2 and 3 set to 5 and 45 minutes give the 50 minute total, so every other zone adds
		// nothing.
		assertEquals("50 min", text(runNow, R.id.rnProgramTotalTimeNumber));
		TestSupport.clickMenu(runNow, R.id.rnProgramMenuRunNow);
		TestSupport.waitFor(() -> shadowOf(runNow).peekNextStartedActivity() != null);
		// Run Now uses program 4 on the controller and starts at zone 2, the first zone given
		// time.
		assertEquals(4, standIn.getRunningProgram());
		assertEquals(2, standIn.getRunningZone());
		final StatusActivity status = next(runNow, StatusActivity.class);
		TestSupport.waitFor(() -> "02".equals(text(status, R.id.statusZoneNumber)));
		assertEquals("04", text(status, R.id.statusProgramNumber));
		assertEquals("Waiting", text(status, R.id.statusZoneStateLabel3));
		assertEquals("45", text(status, R.id.statusMinNum3));
	}

	@Test
	public void zonesRunsOneZoneAndStopsIt() throws Exception {
		final ZonesActivity zones = open(ZonesActivity.class, null);
		TestSupport.waitFor(() -> "Front Lawn".equals(text(zones, R.id.zoneZoneName)));
		zones.findViewById(R.id.zoneSkipForward).performClick();
		zones.findViewById(R.id.zoneSkipForward).performClick();
		// Two skips forward from zone 1 reach zone 3.
		assertEquals("3", text(zones, R.id.zoneZoneNumber));
		assertEquals("Side Yard", text(zones, R.id.zoneZoneName));
		((SeekBar) zones.findViewById(R.id.zoneZoneBar)).setProgress(20);
		assertEquals("20 min", text(zones, R.id.zoneBarTimeLabel));

		zones.findViewById(R.id.zonePlay).performClick();
		TestSupport.waitFor(() -> zones.findViewById(R.id.zoneStatusBarLayout).getVisibility() == View.VISIBLE);
		assertEquals("3", text(zones, R.id.zoneStatusZoneNumber));
		assertTrue(text(zones, R.id.zoneStatusTimeRemainNumber).startsWith("00:"));
		// Playing one zone runs it as program 4, with its time written to zoneMin[2], the slot for
		// zone 3.
		assertEquals(4, standIn.getRunningProgram());
		assertEquals(20, standIn.getProgram(4).zoneMin[2]);

		zones.findViewById(R.id.zoneStop).performClick();
		// Stop hides the status bar and leaves the controller idle.
		TestSupport.waitFor(() -> zones.findViewById(R.id.zoneStatusBarLayout).getVisibility() == View.INVISIBLE);
		assertFalse(standIn.isRunning());
	}

	@Test
	public void zonesPlayAndStopComeBackAfterAFailedRequest() throws Exception {
		final ZonesActivity zones = open(ZonesActivity.class, null);
		TestSupport.waitFor(() -> "Front Lawn".equals(text(zones, R.id.zoneZoneName)));
		// With the server stopped, both requests fail. Each button must be enabled again and its
		// progress indicator hidden.
		standIn.stop();
		zones.findViewById(R.id.zonePlay).performClick();
		TestSupport.waitFor(() -> zones.findViewById(R.id.zonePlay).isEnabled());
		assertEquals(View.INVISIBLE, zones.findViewById(R.id.zonePlayProgress).getVisibility());
		zones.findViewById(R.id.zoneStop).performClick();
		TestSupport.waitFor(() -> zones.findViewById(R.id.zoneStop).isEnabled());
		assertEquals(View.INVISIBLE, zones.findViewById(R.id.zoneStopProgress).getVisibility());
	}

	@Test
	public void zoneNamesComeFromTheDeviceAsChangedWhileAway() throws Exception {
		ActivityController<ZonesActivity> c = Robolectric.buildActivity(ZonesActivity.class).setup();
		// Kept in controllers so tearDown pauses it, although it is built here rather than through
		// open.
		controllers.add(c);
		final ZonesActivity zones = c.get();
		TestSupport.waitFor(() -> "Front Lawn".equals(text(zones, R.id.zoneZoneName)));
		// While the screen is paused, the device is moved to a second server whose first zone is
		// renamed. On resume the screen must show the new name instead of keeping the old one.
		c.pause();
		ControllerStandIn other = ControllerStandIn.start(0, false, null, null);
		try {
			other.getZoneNames().set(0, "Orchard");
			device.setPort(other.getPort());
			c.resume();
			TestSupport.waitFor(() -> "Orchard".equals(text(zones, R.id.zoneZoneName)));
		} finally {
			// The second server is stopped here, because tearDown only stops standIn.
			other.stop();
		}
	}

	@Test
	public void zonesLeaveNoPollingThreadsWhenClosed() throws Exception {
		// Polling threads are snapshotted first. After three open-and-destroy cycles, no thread
		// outside that set may remain; the check waits because threads end asynchronously.
		final Set<Thread> before = TestSupport.pollingThreads();
		for (int i = 0; i < 3; i++) {
			Robolectric.buildActivity(ZonesActivity.class).setup().pause().stop().destroy();
		}
		TestSupport.waitFor(() -> before.containsAll(TestSupport.pollingThreads()));
	}

	@Test
	public void passwordDialogLogsInAndKeepsCredentials() throws Exception {
		standIn.stop();
		// The new server demands credentials and the device has none, so opening status brings up
		// the sign-in dialog.
		standIn = ControllerStandIn.start(0, false, "admin", "secret");
		device.setPort(standIn.getPort());
		final StatusActivity status = open(StatusActivity.class, null);
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Authentication Required", shadowOf(login).getTitle().toString());
		((EditText) login.findViewById(R.id.loginUsernameField)).setText("admin");
		((EditText) login.findViewById(R.id.loginPasswordField)).setText("secret");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		TestSupport.waitFor(() -> "Enabled".equals(text(status, R.id.statusRainSensorState1)));
		TestSupport.waitFor(() -> "Front Lawn".equals(text(status, R.id.statusZoneNameLabel1)));
		// Reloading the devices from storage shows that the credentials typed in the dialog were
		// saved with the device.
		DeviceManager.getInstance().loadDevices();
		Device kept = DeviceManager.getInstance().getDevice(0);
		assertEquals("admin", kept.getUsername());
		assertEquals("secret", kept.getPassword());
	}

	@Test
	public void zonesAskForThePasswordAndThenLoad() throws Exception {
		standIn.stop();
		standIn = ControllerStandIn.start(0, false, "admin", "secret");
		device.setPort(standIn.getPort());
		final ZonesActivity zones = open(ZonesActivity.class, null);
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The status and zone name requests sent before the dialog are both refused; let the later
		// refusal arrive too, so that only requests sent after signing in are left.
		final long settled = System.currentTimeMillis() + 1000;
		TestSupport.waitFor(() -> System.currentTimeMillis() > settled);
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.loginUsernameField)).setText("admin");
		((EditText) login.findViewById(R.id.loginPasswordField)).setText("secret");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> "Front Lawn".equals(text(zones, R.id.zoneZoneName)));
		// The login dialog is still the latest one, so no second sign-in dialog appeared after the
		// credentials were given.
		assertEquals(login, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void unreachableControllerShowsConnectionProblem() throws Exception {
		// Binding to port 0 and then closing the socket leaves a local port with nothing
		// listening, so the connection is refused.
		ServerSocket closed = new ServerSocket(0);
		device.setPort(closed.getLocalPort());
		closed.close();
		open(StatusActivity.class, null);
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Unable to connect to the device. Try again?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private void post(String page, String form) throws Exception {
		// Posts a form to the server at the loopback address, as the controller's own buttons
		// would, without going through the app. Any status other than 200 fails the test.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + standIn.getPort() + "/" + page).openConnection();
		c.setDoOutput(true);
		// Setting doOutput and writing a body makes HttpURLConnection send a POST.
		c.getOutputStream().write(form.getBytes("UTF-8"));
		assertEquals(200, c.getResponseCode());
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		// Robolectric's setup takes the activity through create, start and resume before it is
		// returned and recorded.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(c);
		return c.get();
	}

	private <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity consumes the intent. Its target is checked against the expected
		// class before the activity is built from it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return open(cls, intent);
	}

	private <T extends Activity> T click(Activity list, int position, Class<T> cls) {
		ListView rows = (ListView) list.findViewById(R.id.programListmainList);
		// getView builds a fresh row for the position, so the click works even when the ListView
		// has no laid out children.
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
		return next(list, cls);
	}

	private static void waitFor(final Activity a, final int id) throws Exception {
		// These screens show the given view once their data has loaded, so visibility marks the
		// end of loading.
		TestSupport.waitFor(() -> a.findViewById(id).getVisibility() == View.VISIBLE);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
