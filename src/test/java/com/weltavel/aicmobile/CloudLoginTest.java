/*
 * Drives the cloud flow with Robolectric against CloudStandIn: from the device list, through
 * LoginActivity and CloudAccountSelection, to the chosen tab's screen, plus the drawer's
 * switch-account and log-out rows. Each test starts from one stored cloud device and a cleared
 * CloudAPIController. The helpers wait for the activity the last one started, build it from that
 * intent, and record its controller in started so tearDown can end it. Lists are read only once
 * their adapter has rows, since accounts, locations and controllers arrive from the service
 * asynchronously.
 */
package com.weltavel.aicmobile;

import static com.weltavel.aicmobile.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltavel.aicmobile.activity.CloudAccountSelection;
import com.weltavel.aicmobile.activity.DeviceListActivity;
import com.weltavel.aicmobile.activity.LoginActivity;
import com.weltavel.aicmobile.activity.cloud.s1.ICCloudS1StatusActivity;
import com.weltavel.aicmobile.activity.cloud.w1.ICCloudW1ZoneActivity;
import com.weltavel.aicmobile.controller.cloud.CloudAPIController;
import com.weltavel.aicmobile.model.Device;
import com.weltavel.aicmobile.model.DeviceManager;
import com.weltavel.aicmobile.usercredentials.CredentialManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.CloudStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Cloud login, account / location / controller selection and the drawer, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudLoginTest {

	private DeviceListActivity devices;
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		TestSupport.cloud();
		// Clears the API controller an earlier test left behind, so each test starts with no
		// session and no chosen controller.
		newProcess();
		Device device = new Device();
		device.setNickName("Home cloud");
		device.setCloud(true);
		TestSupport.selectOnly(device);
		DeviceManager.getInstance().setContext(RuntimeEnvironment.getApplication());
		// Stored so the DeviceListActivity that chooseTab builds starts with this single cloud
		// device.
		DeviceManager.getInstance().storeDevices();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : started) {
			// Takes each activity built in the test through pause, stop and destroy, in the order
			// they were started.
			c.pause().stop().destroy();
		}
	}

	@Test
	public void statusTabAsksForLoginOnceAndKeepsItEncrypted() throws Exception {
		CloudAccountSelection selection = chooseTab(1);
		LoginActivity login = next(selection, LoginActivity.class);
		// A wrong password keeps the form up, shows the refusal in the subheader and stores no
		// username.
		signIn(login, "wrong");
		TextView subheader = (TextView) login.findViewById(R.id.subheader);
		waitFor(() -> "Invalid login credentials".equals(subheader.getText().toString()));
		assertNull(CredentialManager.getUsername());

		signIn(login, CloudStandIn.DEFAULT_PASSWORD);
		waitFor(login::isFinishing);
		assertEquals(CloudStandIn.DEFAULT_USER, row(list(selection, R.id.accounts_list), 0));
		// Reads every entry of the app's preference file as text; neither the user name nor the
		// password may appear there in plain form.
		String onDisk = RuntimeEnvironment.getApplication().getSharedPreferences("AICmobile-prefs", 0).getAll().toString();
		assertFalse(onDisk, onDisk.contains(CloudStandIn.DEFAULT_USER) || onDisk.contains(CloudStandIn.DEFAULT_PASSWORD));

		// The app starts again (no session): the stored login is replayed without showing the form.
		newProcess();
		selection = chooseTab(1);
		login = next(selection, LoginActivity.class);
		assertNull(login.findViewById(R.id.usernameField));
		waitFor(login::isFinishing);
		assertEquals(CloudStandIn.DEFAULT_USER, row(list(selection, R.id.accounts_list), 0));
	}

	@Test
	public void pickingAccountLocationAndControllerOpensTheChosenTab() throws Exception {
		// Once a controller is picked, tab 3 leads to the W1 zone screen. Row 1 of the controller
		// list is the W1 controller, and its type sends it to the W1 screens.
		CloudAccountSelection selection = chooseTab(3);
		signIn(next(selection, LoginActivity.class), CloudStandIn.DEFAULT_PASSWORD);
		pick(selection, 1);
		assertEquals("Home", ((TextView) selection.findViewById(R.id.location_text_view)).getText().toString());
		assertEquals(CloudStandIn.W1_ID, CloudAPIController.getInstance().currentController.getControllerId());
		// The device list, not the selection screen, starts the screen for the tab chosen at the
		// beginning.
		assertEquals(ICCloudW1ZoneActivity.class.getName(),
				shadowOf(devices).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void drawerSwitchesAccountAndLogsOut() throws Exception {
		CloudAccountSelection selection = chooseTab(1);
		signIn(next(selection, LoginActivity.class), CloudStandIn.DEFAULT_PASSWORD);
		pick(selection, 0);
		ICCloudS1StatusActivity screen = start(devices, ICCloudS1StatusActivity.class);
		// The action bar's home item toggles the drawer; drawerOpen lets its slide run before
		// checking.
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		assertTrue(drawerOpen(screen));
		drawerRow(screen, 1);
		// Row 1 of the drawer opens account selection from the status screen, and picking the S1
		// controller there finishes the status screen as well.
		pick(start(screen, CloudAccountSelection.class), 0);
		assertTrue(screen.isFinishing());

		screen = start(devices, ICCloudS1StatusActivity.class);
		// This time the drawer opens from the screen's own menu button instead of the action bar.
		screen.findViewById(R.id.nav_menu_button).performClick();
		assertTrue(drawerOpen(screen));
		drawerRow(screen, 0);
		// Log out first asks for confirmation. Only the positive button clears both stored
		// credentials and sends the app back to the device list.
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to log out?", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(screen::isFinishing);
		assertNull(CredentialManager.getUsername());
		assertNull(CredentialManager.getPassword());
		assertEquals(DeviceListActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void storedLoginTheServiceRefusesShowsTheForm() throws Exception {
		CredentialManager.setUsername(CloudStandIn.DEFAULT_USER);
		CredentialManager.setPassword("changed since"); // the password was changed elsewhere
		CloudAccountSelection selection = chooseTab(1);
		next(selection, LoginActivity.class);
		ActivityController<?> login = started.get(started.size() - 1);
		// The stored login is replayed and refused, and only then does the form appear. Signing in
		// with the right password loads the accounts into the selection screen waiting behind it.
		waitFor(() -> login.get().findViewById(R.id.usernameField) != null);
		signIn((LoginActivity) login.get(), CloudStandIn.DEFAULT_PASSWORD);
		assertEquals(CloudStandIn.DEFAULT_USER, row(list(selection, R.id.accounts_list), 0));
	}

	@Test
	public void selectionListsLeftWhileLoadingStayQuietWhenTheLoadFails() throws Exception {
		// Holding this object's monitor below keeps it from answering, so each load started inside
		// the block is still pending when its list is left.
		CloudStandIn cloud = TestSupport.cloud();
		CloudAccountSelection selection = chooseTab(1);
		signIn(next(selection, LoginActivity.class), CloudStandIn.DEFAULT_PASSWORD);
		ListView accounts = list(selection, R.id.accounts_list);
		click(accounts, 0);
		ListView locations = list(selection, R.id.locations_list_view);
		ActivityController<?> screen = started.stream().filter(c -> c.get() == selection).findFirst().get();
		synchronized (cloud) { // the stand-in answers, with the login page, once each list is left
			// From here on, every pending and later request is answered with the login page. Only
			// the last recreated screen's own load may lead to a login.
			cloud.endSessions();
			click(locations, 0);
			ShadowDialog.getLatestDialog().cancel(); // "Loading Controllers"
			selection.onBackPressed();
			selection.onBackPressed();
			click(accounts, 0);
			ShadowDialog.getLatestDialog().cancel(); // "Loading Locations"
			selection.onBackPressed();
			screen.recreate(); // turned: the accounts load again
			screen.recreate(); // and again, leaving that load behind
		}
		// The login started by the final screen replays the credentials stored by the earlier
		// sign-in, so no form is filled before the accounts show again.
		next((Activity) screen.get(), LoginActivity.class);
		assertEquals(CloudStandIn.DEFAULT_USER, row(list((Activity) screen.get(), R.id.accounts_list), 0));
	}

	/** As a new process: no cloud session or selection in memory. */
	private void newProcess() throws Exception {
		// The singleton lives in a private static field; setting that field to null by reflection
		// drops everything it held.
		Field instance = CloudAPIController.class.getDeclaredField("mCloudAPIController");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Opens the device list and chooses a tab (0-based): with no controller chosen this opens account selection. */
	private CloudAccountSelection chooseTab(int tab) {
		ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class).setup();
		started.add(c);
		devices = c.get();
		// Selecting a tab with no controller chosen makes the device list start
		// CloudAccountSelection, which start then builds from that intent.
		devices.getSupportActionBar().setSelectedNavigationItem(tab);
		return start(devices, CloudAccountSelection.class);
	}

	/** Picks the only account and location, then the controller in the given row. */
	private void pick(CloudAccountSelection selection, int controller) throws Exception {
		// The service lists one account with one location, so row 0 is used for both; the
		// selection screen finishes once a controller row is tapped.
		click(list(selection, R.id.accounts_list), 0);
		click(list(selection, R.id.locations_list_view), 0);
		click(list(selection, R.id.controllers_list_view), controller);
		assertTrue(selection.isFinishing());
	}

	private static void signIn(LoginActivity login, String password) {
		((EditText) login.findViewById(R.id.usernameField)).setText(CloudStandIn.DEFAULT_USER);
		((EditText) login.findViewById(R.id.passwordField)).setText(password);
		login.findViewById(R.id.signinButton).performClick();
	}

	private <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
		// Starts happen after replies arrive, so this waits until the activity has started one
		// before building it.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return start(from, cls);
	}

	private <T extends Activity> T start(Activity from, Class<T> cls) {
		// Checks the pending intent's class first, so a wrong screen fails naming both classes;
		// getNextStartedActivity then consumes that intent. Call this only when a start is
		// pending, as next ensures.
		String next = shadowOf(from).peekNextStartedActivity().getComponent().getClassName();
		assertEquals(cls.getName(), next);
		ActivityController<T> c = Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup();
		started.add(c);
		return c.get();
	}

	/** The list once its rows have loaded. */
	private static ListView list(Activity activity, int id) throws Exception {
		waitFor(() -> {
			ListView l = (ListView) activity.findViewById(id);
			// An empty adapter means the rows have not arrived yet.
			return l != null && l.getAdapter().getCount() > 0;
		});
		return (ListView) activity.findViewById(id);
	}

	private static String row(ListView list, int position) {
		// Builds the row view straight from the adapter, so its text can be read without the list
		// having laid out its children.
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(android.R.id.text1)).getText().toString();
	}

	private static void click(ListView list, int position) throws Exception {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		waitFor(() -> true);
	}

	/** Lets the drawer slide: frames are drawn as the clock moves on, as the display would. */
	private static boolean drawerOpen(Activity screen) {
		View decor = screen.getWindow().getDecorView();
		// A bitmap the size of the window gives draw a real target. Three frames 500 ms apart move
		// the clock 1.5 s while the drawer animates, and the last idle runs whatever is left.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int frame = 0; frame < 3; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			decor.draw(canvas);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return ((DrawerLayout) screen.findViewById(R.id.drawer_layout)).isDrawerOpen(screen.findViewById(R.id.navigation_drawer));
	}

	private static void drawerRow(Activity screen, int position) throws Exception {
		// The drawer's ListView is the view with id navigation_drawer, the same view drawerOpen
		// checks.
		click((ListView) screen.findViewById(R.id.navigation_drawer), position);
	}
}
