/*
 * Shows the selected device's program list as five numbered program entries plus a final "Run Now"
 * entry. The five entries use the localized "program" string as a prefix. An inner adapter draws
 * each row with an icon. Tapping an entry opens ICEthW1ProgramActivity, or
 * ICEthW1RunNowProgramActivity for the last entry, and passes the tapped index as the "position"
 * extra.
 */
package com.weltavel.aicmobile.activity.w1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.activity.cloud.ICCloudBaseActivity;
import com.weltavel.aicmobile.model.Device;
import com.weltavel.aicmobile.model.DeviceManager;

import java.util.ArrayList;

public class ICEthW1ProgramListActivity extends ICCloudBaseActivity
{

	/**
	 * Prefix for the five program entries, read once in onCreate before the list is built.
	 */
	private String	progRes	= null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(R.string.programs);

		progRes = getResources().getString(R.string.program);

		Device activeDevice = DeviceManager.getInstance().getDevice(DeviceManager.getInstance().getSelected());

		if (activeDevice != null)
		{
			// The nickname is shown whenever it is not null, even if it is empty; the hostname is
			// used only when the nickname is null.
			getSupportActionBar().setSubtitle(activeDevice.getNickName() == null ? activeDevice.getHostname() : activeDevice.getNickName());

		}
		else
		{
			getSupportActionBar().setSubtitle("");
		}

		setContentView(R.layout.activity_program_list);

		ArrayList<String> programArray = new ArrayList<String>();

		// Order matters: both the click listener and the adapter treat indices 0–4 as programs and
		// index 5 as Run Now.
		programArray.add(progRes + " 1");
		programArray.add(progRes + " 2");
		programArray.add(progRes + " 3");
		programArray.add(progRes + " 4");
		programArray.add(progRes + " 5");
		programArray.add("Run Now");

		ProgramListAdapter adapter = new ProgramListAdapter(ICEthW1ProgramListActivity.this, R.layout.program_list_row, programArray);

		ListView programList = (ListView) findViewById(R.id.programListmainList);

		programList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{

				// Index 5 is the Run Now entry. Indices 0–4 open the program screen with the same
				// index, so the entry numbered 1 arrives as position 0.
				Intent intent = new Intent(parent.getContext(), (position == 5) ? ICEthW1RunNowProgramActivity.class : ICEthW1ProgramActivity.class);
				intent.putExtra("position", position);
				startActivity(intent);

			}

		});
		programList.setAdapter(adapter);

	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Runs on every resume, so the action bar's navigation always shows item index 2 while
		// this screen is visible.
		getSupportActionBar().setSelectedNavigationItem(2);

	}

	/**
	 * Keeps a reference to the same list passed to super, so items and the adapter's own data are
	 * one list.
	 */
	private class ProgramListAdapter extends ArrayAdapter<String>
	{

		private ArrayList<String>	items;

		public ProgramListAdapter(Context context, int textViewResourceId, ArrayList<String> items)
		{
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses the recycled row when the ListView supplies one, and inflates
			// program_list_row only otherwise.
			View v = convertView;

			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.program_list_row, null);
			}

			String item = items.get(position);

			if (item != null)
			{
				TextView programItem = (TextView) v.findViewById(R.id.programListRowItem);

				if (programItem != null)
				{
					programItem.setText(item);
				}
				ImageView icon = (ImageView) v.findViewById(R.id.programListRowIcon);

				// Uses the same split as the click listener: rows 0–4 get the program icon and the
				// Run Now row gets its own icon.
				if (position < 5)
				{
					icon.setImageResource(R.drawable.ic_action_program);

				}
				else
				{
					icon.setImageResource(R.drawable.ic_action_run_now);

				}

				ImageView view = (ImageView) v.findViewById(R.id.programListRowDisclosureIcon);

			}

			return v;
		}
	}
}
