/*
 * Checks, through StartApp.launch, that the launcher is DeviceListActivity titled "Caddys" and
 * that its action bar has four tabs with the first one selected.
 */
package com.weltavel.aicmobile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockActivity;
import com.weltavel.aicmobile.activity.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Test
	public void launcherShowsDeviceListWithFourTabs() throws Exception {
		Activity activity = StartApp.launch();
		assertEquals(DeviceListActivity.class, activity.getClass());
		assertEquals("Caddys", activity.getTitle().toString());
		// The cast to SherlockActivity is reached only after the class check above has passed.
		assertEquals(4, ((SherlockActivity) activity).getSupportActionBar().getTabCount());
		assertEquals(0, ((SherlockActivity) activity).getSupportActionBar().getSelectedNavigationIndex());
	}
}
