/*
 * Lets the user set a run time for each zone of the selected controller and start them all as a
 * one-off run. onCreate builds the HTTP client from the device's host and port, plus a handler
 * that turns the settings JSON into rows: a total-time row, block header rows and zone rows.
 * onResume attaches a fresh empty adapter, requests the settings and starts the zone-name loader;
 * onPause stops the loader again. The menu action posts every zone's minutes as program 6 to
 * program.htm and opens the status screen on success. An "Unauthorized" failure opens the shared
 * login dialog; any other failure shows the retry/cancel connection error dialog.
 */
package com.weltavel.aicmobile.activity.w1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltavel.aicmobile.ConnectionErrorDialogHandler;
import com.weltavel.aicmobile.ICEthW1CaddyHttpClient;
import com.weltavel.aicmobile.ICEthW1ZoneNameLoader;
import com.weltavel.aicmobile.LoginDialogHandler;
import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.activity.DeviceListActivity;
import com.weltavel.aicmobile.adapter.ICEthW1ProgramListAdapter;
import com.weltavel.aicmobile.model.Device;
import com.weltavel.aicmobile.model.DeviceManager;
import com.weltavel.aicmobile.row.ProgramRow;
import com.weltavel.aicmobile.row.ProgramTotalTimeRow;
import com.weltavel.aicmobile.row.ProgramZoneBlockHeaderRow;
import com.weltavel.aicmobile.row.ProgramZoneRow;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICEthW1RunNowProgramActivity extends SherlockActivity implements LoginDialogHandler.LoginDialogListener, ConnectionErrorDialogHandler.ConnectionErrorDialogHandlerListener
{
	private ICEthW1ProgramListAdapter		zoneListAdapter;
	private ICEthW1CaddyHttpClient			icClient;
	private ICEthW1ZoneNameLoader			zoneNameLoader;
	private JsonHttpResponseHandler	statusJSONHandler;
	private JsonHttpResponseHandler	settingsJSONHandler;
	private Device							activeDevice;
	private LoginDialogHandler				loginHandler;
	private Activity						myActivity;
	private static final int				GET_TIMES	= 0;
	private String							hrRes;
	private String							minRes;
	private ConnectionErrorDialogHandler	conErrorHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle("Run Now Program");
		// The layout must be set before showLoading, which looks up the list and the progress bar
		// by id.
		setContentView(R.layout.icethw1_activity_run_now_program);
		conErrorHandler = new ConnectionErrorDialogHandler(this);
		loginHandler = LoginDialogHandler.getInstance();

		myActivity = this;
		hrRes = getResources().getString(R.string.hr);
		minRes = getResources().getString(R.string.min);
		// The spinner starts visible and is hidden only after a settings reply has been parsed or
		// a save has succeeded.
		showLoading(true);
		setTitle("Run Now Program");
		// Creates zoneNameLoader here so it exists before onResume, onPause or the response
		// handlers call it.
		init();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// get active device
		activeDevice = DeviceManager.getInstance().getDevice(DeviceManager.getInstance().getSelected());

		// get http client
		if (activeDevice != null)
		{
			icClient = new ICEthW1CaddyHttpClient("http://" + activeDevice.getHostname() + ":" + new Integer(activeDevice.getPort()).toString() + "/");
			icClient.setDebugMode(true);
		}
		else
		{
			icClient = null;
		}

		settingsJSONHandler = new JsonHttpResponseHandler() {

			@Override
			public void onFailure(Throwable e, String error)
			{
				// A failure whose message is "Unauthorized" is treated as a credentials problem:
				// polling stops and the login dialog opens. Any other failure goes to the
				// connection error dialog.
				if (e != null && e.getMessage() != null && e.getMessage().equalsIgnoreCase("Unauthorized"))
				{
					zoneNameLoader.stopUpdating();
					loginHandler.showDialog(myActivity);
				}
				else
				{
					showConnectionError();
				}

			}

			@Override
			public void onSuccess(JSONObject settings)
			{

				try
				{
					ArrayList<ProgramRow> rows = new ArrayList<ProgramRow>();

					// The total-time row always comes first, ahead of every header and zone row.
					ProgramTotalTimeRow row = new ProgramTotalTimeRow();

					rows.add(row);

					ArrayList<String> zNames = new ArrayList<String>();

					// A missing or malformed "zoneNames" array is only logged. zNames then stays
					// empty or partial, and the affected zones get blank names.
					try
					{
						JSONArray names = settings.getJSONArray("zoneNames");

						for (int i = 0; i < names.length(); i++)
						{
							String name = names.getString(i);

							zNames.add(name);

						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// Get basic controller info
					int maxZones = settings.getInt("maxZones");

					int tempMaster;
					boolean useMaster = false;

					// Fall back to the "useMaster" field if "isMaster" is missing.
					try
					{
						tempMaster = settings.getInt("isMaster");
					}
					catch (JSONException e)
					{
						tempMaster = settings.getInt("useMaster");
					}

					if (tempMaster == 1)
					{
						useMaster = true;
					}

					int maxZRunTime = settings.getInt("maxZRunTime");

					// The count starts at 11 and grows by each expansion block's "zones"; without
					// an "expBlocks" key it stays 11. For example, two blocks of 8 give 27 zone
					// indices to walk.
					int totalZones = 11;

					/*
					 * Add the zone count of each expansion block to the total.
					 */

					JSONArray blocks = null;

					// The block list is optional.
					try
					{
						blocks = settings.getJSONArray("expBlocks");
					}
					catch (JSONException e)
					{
					}

					if (blocks != null)
					{

						for (int i = 0; i < blocks.length(); i++)
						{
							// Get the current block.
							JSONObject curBlock = blocks.getJSONObject(i);

							// Get the number of zones for the current block.
							int blockZones = curBlock.getInt("zones");

							totalZones += blockZones;
						}
					}

					/*
					 * Add all of our zone rows to the zone list adapter. Embed the
					 * appropriate side-headers as well.
					 */

					for (int i = 0; i < totalZones; i++)
					{

						// Headers go before the zone at index 0 and at indices maxZones,
						// maxZones+8, maxZones+16 and maxZones+24 (one more with a master, whose
						// zone maxZones+1 gets no row). For example, maxZones 11 with
						// one block of 8 gives 19 indices: a 1–10 header (1–11 without a master)
						// before zone 1, then a 12–19 header at index 11.
						int zoneNum = i + 1;

						if (i == 0)
						{
							ProgramZoneBlockHeaderRow header = new ProgramZoneBlockHeaderRow();

							header.setHeaderMinRange(1);
							header.setHeaderMaxRange(useMaster ? 10 : 11);

							rows.add(header);
						}
						else if (i == maxZones)
						{
							ProgramZoneBlockHeaderRow header = new ProgramZoneBlockHeaderRow();

							header.setHeaderMinRange(12);
							header.setHeaderMaxRange(19);

							rows.add(header);
						}
						else if (i == maxZones + 8 + (useMaster ? 1 : 0))
						{
							ProgramZoneBlockHeaderRow header = new ProgramZoneBlockHeaderRow();

							header.setHeaderMinRange(20);
							header.setHeaderMaxRange(27);

							rows.add(header);
						}
						else if (i == maxZones + 16 + (useMaster ? 1 : 0))
						{
							ProgramZoneBlockHeaderRow header = new ProgramZoneBlockHeaderRow();

							header.setHeaderMinRange(28);
							header.setHeaderMaxRange(35);

							rows.add(header);
						}
						else if (i == maxZones + 24 + (useMaster ? 1 : 0))
						{
							ProgramZoneBlockHeaderRow header = new ProgramZoneBlockHeaderRow();

							header.setHeaderMinRange(36);
							header.setHeaderMaxRange(43);

							rows.add(header);
						}

						// Add the current zone to the list, if it's not the
						// master zone.
						if (!(zoneNum == maxZones + 1 && useMaster))
						{
							// A row is made for every zone except one: with useMaster set, zone
							// number maxZones+1 is left out, e.g. zone 12 when maxZones is 11.
							ProgramZoneRow zoneRow = new ProgramZoneRow();

							String name = "";

							// Names are matched by index, so the name at position 0 belongs to
							// zone 1. Zones past the end of the array get an empty name.
							if (zNames != null && zNames.size() > i)
							{
								name = zNames.get(i);
							}

							zoneRow.setZoneNumber(zoneNum);
							zoneRow.setZoneName(name);
							// Every zone row gets the same maxZRunTime as its minutes limit.
							zoneRow.setMaxMinutes(maxZRunTime);

							rows.add(zoneRow);
						}

					}

					// The adapter is refilled only after the whole reply has parsed, so a parse
					// error leaves the previous rows in place.
					zoneListAdapter.clear();

					for (ProgramRow r : rows)
					{
						zoneListAdapter.add(r);
					}

					zoneListAdapter.notifyDataSetChanged();

					showLoading(false);

				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		};

		if (activeDevice != null)
		{
			icClient.setUsernameAndPassword(activeDevice.getUsername(), activeDevice.getPassword());
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_run_now_program, menu);
		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// update the http client credentials and set up the zone list
		if (activeDevice != null)
		{
			icClient.setUsernameAndPassword(activeDevice.getUsername(), activeDevice.getPassword());

			getSupportActionBar().setSubtitle(activeDevice.getNickName() == null ? activeDevice.getHostname() : activeDevice.getNickName());

			// A new empty adapter is built and attached on each resume, so rows from an earlier
			// visit are dropped until the next settings reply refills it.
			zoneListAdapter = new ICEthW1ProgramListAdapter(ICEthW1RunNowProgramActivity.this, R.layout.icethw1_program_row, new ArrayList<ProgramRow>());

			zoneListAdapter.setRunNow(true);

			ListView programListV = (ListView) findViewById(R.id.icethw1RunNowList);
			programListV.setAdapter(zoneListAdapter);

			zoneListAdapter.setTheListView(programListV);

		}
		else
		{
			getSupportActionBar().setSubtitle("");
		}

		// Runs even without a device; getSettings then does nothing because icClient is null.
		getSettings();

		// Polling starts with 20 here and with 30 after a login; onPause and Unauthorized failures
		// stop it.
		zoneNameLoader.startUpdating(20);

	}

	private void getSettings()
	{
		if (icClient != null)
			icClient.getSettings(settingsJSONHandler);

	}

	private void getStatus() throws JSONException
	{
		if (icClient != null)
			icClient.getStatus(statusJSONHandler);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// All three helpers are shut down on pause; onResume starts the loader again.
		loginHandler.destroy();
		conErrorHandler.destroy();
		zoneNameLoader.stopUpdating();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{

		// Respond to the action bar's Up/Home button
			case android.R.id.home:
				finish();
				break;

			case R.id.rnProgramMenuRunNow:
				saveProgram();

				break;
		}

		// Both handled items still fall through to the superclass call, and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	/*
	 * Login Dialog Handler Methods
	 */

	@Override
	public void onLoginDialogPositiveClick()
	{
		// Re-get the active device and update its username and password.
		activeDevice = DeviceManager.getInstance().getDevice(DeviceManager.getInstance().getSelected());

		// icClient is checked too, because onCreate creates it only when a device is selected. The
		// settings refused before are then requested again with the new credentials.
		if (activeDevice != null && icClient != null)
		{
			icClient.setUsernameAndPassword(activeDevice.getUsername(), activeDevice.getPassword());
		}

		getSettings();
		zoneNameLoader.startUpdating(30);
	}

	@Override
	public void onLoginDialogNegativeClick()
	{
		Intent intent = new Intent(this, DeviceListActivity.class);
		startActivity(intent);
	}

	private void init()
	{
		zoneNameLoader = new ICEthW1ZoneNameLoader();
	}

	private void saveProgram()
	{
		// The form carries doProgram=1, allowRun=yes, runNow=true and pgmNum=6, plus one
		// hour/minute pair for each zone row.
		RequestParams p = new RequestParams();

		showLoading(true);

		p.put("doProgram", "1");
		p.put("allowRun", "yes");

		p.put("runNow", "true");

		for (int i = 0; i < zoneListAdapter.getCount(); i++)
		{
			ProgramRow row = zoneListAdapter.getItem(i);

			if (row instanceof ProgramZoneRow)
			{
				// Minutes are split into whole hours and a remainder; for example, 135 minutes on
				// zone 4 send z4durHr=2 and z4durMin=15. The instanceof check skips header and
				// total rows.
				p.put("z" + ((ProgramZoneRow) row).getZoneNumber() + "durHr", Integer.toString(((ProgramZoneRow) row).getMinutes() / 60));

				p.put("z" + ((ProgramZoneRow) row).getZoneNumber() + "durMin", Integer.toString(((ProgramZoneRow) row).getMinutes() % 60));
			}

		}

		p.put("pgmNum", "6");

		String saveURL = "program.htm";

		// Calls icClient without a null check, so it relies on a device having been selected in
		// onCreate. Only the success path hides the spinner.
		icClient.post(saveURL, p, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response)
			{

				showLoading(false);

				Intent intent = new Intent(ICEthW1RunNowProgramActivity.this, ICEthW1StatusActivity.class);
				startActivity(intent);
			}

			@Override
			public void onFailure(Throwable e, String response)
			{

				// Unlike the settings handler, this opens the login dialog only if it is not
				// already showing, so repeated Unauthorized replies do not stack dialogs.
				if (e != null && e.getMessage() != null && e.getMessage().equalsIgnoreCase("Unauthorized"))
				{
					if (!loginHandler.isActive())
					{
						zoneNameLoader.stopUpdating();
						loginHandler.showDialog(myActivity);
					}
				}
				else
				{
					showConnectionError();
				}
			}

		});

	}

	private void showLoading(boolean show)
	{
		// Switches between the list and the progress bar; INVISIBLE keeps the hidden view's layout
		// space.
		ListView programListV = (ListView) findViewById(R.id.icethw1RunNowList);
		ProgressBar mainProgressBar = (ProgressBar) findViewById(R.id.icethw1RunNowProgramLoadingProgress);

		if (show)
		{
			programListV.setVisibility(View.INVISIBLE);
			mainProgressBar.setVisibility(View.VISIBLE);

		}
		else
		{

			programListV.setVisibility(View.VISIBLE);
			mainProgressBar.setVisibility(View.INVISIBLE);

		}
	}

	private void showConnectionError()
	{

		conErrorHandler.show();
	}

	@Override
	public void onCancelClick()
	{
		Intent intent = new Intent(this, DeviceListActivity.class);
		startActivity(intent);
	}

	@Override
	public void onRetryClick()
	{
		// Retry opens the program list rather than reloading this screen.
		Intent intent = new Intent(this, ICEthW1ProgramListActivity.class);
		startActivity(intent);
	}

}
