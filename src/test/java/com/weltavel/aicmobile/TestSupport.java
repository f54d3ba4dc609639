package com.weltavel.aicmobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import com.weltavel.aicmobile.controller.cloud.CloudAPIController;
import com.weltavel.aicmobile.model.Device;
import com.weltavel.aicmobile.model.cloud.CloudAccount;
import com.weltavel.aicmobile.model.cloud.CloudLocation;
import com.weltavel.aicmobile.model.cloud.JSONRequestObjects.CloudLoginJRO;
import com.weltavel.aicmobile.model.cloud.controller.Controller;
import com.weltavel.aicmobile.model.DeviceManager;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import standin.CloudStandIn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** What the tests share: waiting for replies on the main looper, menu clicks, a selected device. */
public final class TestSupport {

	private static CloudStandIn cloud;
	private static Response lastReply;

	private TestSupport() {
	}

	/**
	 * The cloud stand-in, one for the whole run, and the app pointed at it: CloudAPIController reads
	 * its URL once, when its instance is made.
	 */
	public static CloudStandIn cloud() throws Exception {
		if (cloud == null) {
			cloud = CloudStandIn.start(0);
			System.setProperty("aicmobile.cloud.url", "http://127.0.0.1:" + cloud.getPort());
			Field instance = CloudAPIController.class.getDeclaredField("mCloudAPIController");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		return cloud;
	}

	/** Makes one call of the app's cloud client and waits for its reply; a failure is thrown. */
	@SuppressWarnings("unchecked")
	public static <T> T call(Consumer<Callback<T>> request) throws Exception {
		final Object[] got = new Object[2];
		request.accept(new Callback<T>() {
			@Override
			public void success(T t, Response r) {
				got[0] = t;
				got[1] = r;
			}

			@Override
			public void failure(RetrofitError e) {
				got[1] = e;
			}
		});
		waitFor(() -> got[1] != null);
		if (got[1] instanceof RetrofitError) {
			throw (RetrofitError) got[1];
		}
		lastReply = (Response) got[1];
		return (T) got[0];
	}

	/**
	 * Signs in to the cloud stand-in as LoginActivity does, then makes the given controller the chosen
	 * one with its account and location, as the selection screens do.
	 */
	public static CloudAPIController chooseCloudController(int controllerId) throws Exception {
		cloud();
		final CloudAPIController api = CloudAPIController.getInstance();
		api.clearCookies();
		api.sessionId = null;
		TestSupport.<CloudLoginJRO>call(cb -> api.cloudService.cloudLoginJSON(CloudStandIn.DEFAULT_USER, CloudStandIn.DEFAULT_PASSWORD, cb));
		api.setCookies(lastReply);
		api.currentAccount = TestSupport.<List<CloudAccount>>call(cb -> api.cloudService.loadAccounts(cb)).get(0);
		api.currentLocation = TestSupport.<List<CloudLocation>>call(cb -> api.cloudService.loadLocations(
				Integer.parseInt(api.currentAccount.getAccountId()), cb)).get(0);
		for (Controller c : TestSupport.<List<Controller>>call(cb -> api.cloudService.getControllersByLocation(
				Integer.parseInt(api.currentLocation.getLocationId()), cb))) {
			if (c.getControllerId() == controllerId) {
				api.currentController = c;
			}
		}
		return api;
	}

	/** Runs the main looper until the condition holds (replies of loopj and Retrofit arrive there), for at most 15 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}

	/** Clicks an item of the activity's options menu, as the action bar does: the menu is made, then the item picked. */
	public static void clickMenu(Activity activity, int itemId) {
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes the given device the only one, selected, as the device screens would. */
	public static Device selectOnly(Device device) {
		ArrayList<Device> devices = new ArrayList<Device>();
		devices.add(device);
		DeviceManager.getInstance().replaceAll(devices);
		DeviceManager.getInstance().setSelected(0);
		return device;
	}

	public static Device directDevice(int port, String version) {
		Device d = new Device();
		d.setNickName("Garden");
		d.setHostname("127.0.0.1");
		d.setPort(port);
		d.setVersion(version);
		return d;
	}

	/** Live threads of scheduled executors, as the screens' status and zone name polling use. */
	public static Set<Thread> pollingThreads() {
		Set<Thread> found = new HashSet<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (Arrays.toString(e.getValue()).contains("ScheduledThreadPoolExecutor")) {
				found.add(e.getKey());
			}
		}
		return found;
	}

	/** Starts the activity that the last one started. */
	public static <T extends Activity> T startNext(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
			fail("expected " + expected.getSimpleName() + " to start, got " + next);
		}
		return Robolectric.buildActivity(expected, next).setup().get();
	}
}
