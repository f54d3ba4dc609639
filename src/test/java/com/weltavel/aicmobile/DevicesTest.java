/*
 * Exercises the device list and device edit screens under Robolectric. It adds, edits, selects and
 * deletes devices through menu clicks and list rows, then checks both the rows shown and what
 * DeviceManager holds. Each test starts with a freshly reset DeviceManager singleton and no
 * devices. The list field holds the running DeviceListActivity; openAdd launches the edit screen
 * from it, and row re-reads it after a pause and resume. Resetting the singleton and rebuilding
 * the list activity acts as a new process, so whatever shows afterwards must have come from what
 * DeviceManager stored.
 */
package com.weltavel.aicmobile;

import static com.weltavel.aicmobile.TestSupport.clickMenu;
import static com.weltavel.aicmobile.TestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltavel.aicmobile.activity.DeviceEditActivity;
import com.weltavel.aicmobile.activity.DeviceListActivity;
import com.weltavel.aicmobile.model.Device;
import com.weltavel.aicmobile.model.DeviceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

	/**
	 * Controller of the list activity under test. selectionIsKeptAcrossRestarts replaces it after
	 * destroying the old one, so helpers must read it through this field each time.
	 */
	private ActivityController<DeviceListActivity> list;

	@Before
	public void emptyList() throws Exception {
		// The singleton is cleared first so the next getInstance builds a new manager. replaceAll
		// with an empty list then gives every test zero devices, whatever an earlier test saved.
		restartDeviceManager();
		DeviceManager.getInstance().replaceAll(new ArrayList<Device>());
		list = Robolectric.buildActivity(DeviceListActivity.class).setup();
	}

	/** A new process: the device manager starts empty and loads what was stored. */
	private static void restartDeviceManager() throws Exception {
		// Nulls the private static field called instance by reflection, so the following
		// getInstance creates a fresh manager. The name must match the field in DeviceManager, or
		// getDeclaredField throws NoSuchFieldException.
		Field instance = DeviceManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private DeviceEditActivity openAdd() {
		// Presses the add menu item. startNext then returns the DeviceEditActivity that this click
		// asked the list to start.
		clickMenu(list.get(), R.id.addDeviceMenuItem);
		return startNext(list.get(), DeviceEditActivity.class);
	}

	/**
	 * Types into all three fields and picks the version spinner by position, not by text, then
	 * presses Save. The caller decides whether the screen should finish or show a dialog.
	 */
	private void save(DeviceEditActivity edit, String nick, String host, String port, int version) {
		((EditText) edit.findViewById(R.id.nickNameEditText)).setText(nick);
		((EditText) edit.findViewById(R.id.hostnameEditText)).setText(host);
		((EditText) edit.findViewById(R.id.portEditText)).setText(port);
		((Spinner) edit.findViewById(R.id.deviceEditSpinner)).setSelection(version);
		clickMenu(edit, R.id.saveDeviceMenuItem);
	}

	/** Back on the list, as the user returns to it. */
	private View row(int position) {
		// Pausing and resuming runs the list's resume path, as when the user comes back from the
		// edit screen, so devices saved since then appear. populateItems makes Robolectric create
		// the child rows, so getChildAt has views to return.
		list.pause().resume();
		ListView listView = (ListView) list.get().findViewById(R.id.deviceListView);
		shadowOf(listView).populateItems();
		return listView.getChildAt(position);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int mark(View row) {
		// Returns the drawable resource id that the selection icon was created from. This is how
		// tests tell the selected, unselected and cloud icons apart.
		return shadowOf(((ImageView) row.findViewById(R.id.deviceSelectedIcon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void addTwoDevices() {
		DeviceEditActivity edit = openAdd();
		// The hostname is typed with a space inside it, and the assertions below expect it stored
		// without the space. Spinner position 1 is expected to become version 1.2.171.
		save(edit, "Front lawn", "192.168.1. 20", "8080", 1);
		// A valid save finishes the edit screen, handing control back to the list.
		assertTrue(edit.isFinishing());
		// An empty port field is expected to be stored as port 80, and spinner position 2 as
		// version IC-W1.
		save(openAdd(), "Back yard", "yard.local", "", 2);

		View second = row(1);
		assertEquals("yard.local", text(second, R.id.toptext));
		assertEquals("Back yard", text(second, R.id.bottomtext));
		// Only the device the user picks gets the filled mark; a newly added second device shows
		// the empty one.
		assertEquals(R.drawable.accept_icon_empty, mark(second));
		Device first = DeviceManager.getInstance().getDevice(0);
		assertEquals("192.168.1.20", first.getHostname());
		assertEquals(8080, first.getPort());
		assertEquals("1.2.171", first.getVersion());
		assertEquals(80, DeviceManager.getInstance().getDevice(1).getPort());
		assertEquals("IC-W1", DeviceManager.getInstance().getDevice(1).getVersion());
	}

	@Test
	public void emptyNicknameIsRefused() {
		DeviceEditActivity edit = openAdd();
		save(edit, "", "10.0.0.5", "80", 0);
		// An empty nickname is refused with an alert titled with the invalid string. The screen
		// stays open and the device count stays at zero.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(edit.getString(R.string.device_edit_ip_empty), shadowOf(dialog).getMessage().toString());
		assertEquals(edit.getString(R.string.invalid), shadowOf(dialog).getTitle().toString());
		assertFalse(edit.isFinishing());
		assertEquals(0, DeviceManager.getInstance().getDevices().size());
	}

	@Test
	public void selectionIsKeptAcrossRestarts() throws Exception {
		save(openAdd(), "One", "one.local", "80", 0);
		save(openAdd(), "Two", "two.local", "80", 0);
		ListView listView = (ListView) list.get().findViewById(R.id.deviceListView);
		row(0);
		// row(0) first fills the list's children, so getChildAt(1) exists. Clicking row 1 selects
		// the second device, and afterwards only that row carries the filled mark.
		listView.performItemClick(listView.getChildAt(1), 1, 1);
		assertEquals(R.drawable.accept_icon, mark(row(1)));
		assertEquals(R.drawable.accept_icon_empty, mark(row(0)));

		// Destroying the activity and resetting the manager acts as an app restart. The nickname
		// and mark shown afterwards must come from stored data.
		list.pause().stop().destroy();
		restartDeviceManager();
		list = Robolectric.buildActivity(DeviceListActivity.class).setup();
		assertEquals("Two", text(row(1), R.id.bottomtext));
		assertEquals(R.drawable.accept_icon, mark(row(1)));
	}

	@Test
	public void editFillsValuesAndSavesInPlace() {
		save(openAdd(), "Pump", "pump.local", "8081", 2);
		// The disclosure icon on a row opens the edit screen for that device, with its stored
		// values filled in.
		row(0).findViewById(R.id.disclosureIcon).performClick();
		DeviceEditActivity edit = startNext(list.get(), DeviceEditActivity.class);
		assertEquals("Pump", ((EditText) edit.findViewById(R.id.nickNameEditText)).getText().toString());
		assertEquals("pump.local", ((EditText) edit.findViewById(R.id.hostnameEditText)).getText().toString());
		assertEquals("8081", ((EditText) edit.findViewById(R.id.portEditText)).getText().toString());
		assertEquals("IC-W1", ((Spinner) edit.findViewById(R.id.deviceEditSpinner)).getSelectedItem());

		// Saving an existing device replaces it in place: the count stays at one, and position 0
		// holds the new nickname and port.
		save(edit, "Pump house", "pump.local", "8082", 2);
		assertEquals(1, DeviceManager.getInstance().getDevices().size());
		assertEquals("Pump house", text(row(0), R.id.bottomtext));
		assertEquals(8082, DeviceManager.getInstance().getDevice(0).getPort());
	}

	@Test
	public void cloudDeviceHidesDirectFieldsAndShowsCloudMarks() {
		DeviceEditActivity edit = openAdd();
		// Tab index 1 switches the editor to a cloud device, which hides hostname, port and
		// version. A save with all three empty is still accepted.
		edit.getSupportActionBar().selectTab(edit.getSupportActionBar().getTabAt(1));
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.hostnameEditText).getVisibility());
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.portEditText).getVisibility());
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.deviceEditSpinner).getVisibility());
		save(edit, "My cloud", "", "", 0);
		View cloudRow = row(0);
		assertEquals("Cloud", text(cloudRow, R.id.toptext));
		// A selected cloud device shows the checked cloud icon and "Cloud" as its top text.
		assertEquals(R.drawable.cloud_checked_light, mark(cloudRow));

		save(openAdd(), "Local", "local.lan", "80", 0);
		row(1);
		ListView listView = (ListView) list.get().findViewById(R.id.deviceListView);
		// Selecting the local device moves the selection away, so the cloud row falls back to the
		// plain cloud icon.
		listView.performItemClick(listView.getChildAt(1), 1, 1);
		assertEquals(R.drawable.cloud_light, mark(row(0)));
	}

	@Test
	public void deleteAsksFirst() {
		save(openAdd(), "Old", "old.local", "80", 0);
		row(0).findViewById(R.id.disclosureIcon).performClick();
		DeviceEditActivity edit = startNext(list.get(), DeviceEditActivity.class);

		// Delete asks for confirmation first. Pressing the negative button must keep the device.
		// Idling the main looper runs the queued dialog work before the count is checked.
		clickMenu(edit, R.id.binDeviceMenuItem);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(edit.getString(R.string.confirm_delete_activity_device_edit), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, DeviceManager.getInstance().getDevices().size());

		clickMenu(edit, R.id.binDeviceMenuItem);
		// Confirming with the positive button removes the device and finishes the edit screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, DeviceManager.getInstance().getDevices().size());
		assertTrue(edit.isFinishing());
	}
}
