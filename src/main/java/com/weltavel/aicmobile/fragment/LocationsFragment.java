/*
 * Shows the locations of the cloud account held in the controller singleton and opens the
 * controllers screen for the one the user picks. onCreateView takes currentAccount from
 * CloudAPIController, shows its owner email, binds the private adapter to the list and calls
 * refreshLocations. refreshLocations clears the adapter and fetches the locations asynchronously
 * behind a progress dialog. A tap stores the picked location in the same singleton as
 * currentLocation and then adds ControllersFragment. A failed fetch either hands over to the
 * host's login prompt or shows an alert that leads back to DeviceListActivity.
 */
package com.weltavel.aicmobile.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.activity.CloudAccountSelection;
import com.weltavel.aicmobile.activity.DeviceListActivity;
import com.weltavel.aicmobile.controller.cloud.CloudAPIController;
import com.weltavel.aicmobile.model.cloud.CloudAccount;
import com.weltavel.aicmobile.model.cloud.CloudLocation;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LocationsFragment extends Fragment {

	private LocationsAdapter mAdapter;
	private CloudAccount mAccount;
	private ProgressDialog mProgressDialog;
	private TextView accountTextView;
	private final static String TAG = "LocationsFragment";

	/**
	 * The position indexes mAdapter's list directly. currentLocation is set before the fragment
	 * transaction, so it is already in place when ControllersFragment is created and shown.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				CloudLocation selectedLocation = mAdapter.getItem(position);
				CloudAPIController.getInstance().currentLocation = selectedLocation;
				final ControllersFragment controllersFragment = new ControllersFragment();

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Using add rather than replace keeps this list under the new fragment in
						// cloud_container. The back-stack entry named controllers lets Back pop
						// that fragment and show the list again.
						getActivity().getFragmentManager().beginTransaction()
								.add(R.id.cloud_container, controllersFragment)
								.addToBackStack("controllers").commit();
					}
				});
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		Log.d(TAG, "On create");

		View v = inflater.inflate(R.layout.fragment_locations, container, false);

		mAdapter = new LocationsAdapter();
		// The account is read from the singleton, not from fragment arguments, so it must be set
		// there before this view is created.
		mAccount = CloudAPIController.getInstance().currentAccount;

		accountTextView = (TextView) v.findViewById(R.id.account_text_view);

		accountTextView.setText(mAccount.getOwnerEmail());

		// Set the adapter
		ListView listView = (ListView) v.findViewById(R.id.locations_list_view);
		if (listView != null) {
			listView.setAdapter(mAdapter);
		}
		listView.setOnItemClickListener(itemClickListener);

		// Called on each view creation, so a recreated view starts from an empty list that is
		// loaded again.
		refreshLocations();

		return v;
	}

	void refreshLocations() {

		if (mAccount != null) {

			// Clearing first stops a repeated refresh from appending the same locations twice,
			// since success only adds to the list.
			mAdapter.removeAllItems();
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMessage("Loading Locations");
			mProgressDialog.show();

			// The account id is stored as a string. Integer.parseInt throws NumberFormatException
			// on a non-numeric id before any request is sent.
			CloudAPIController.getInstance().cloudService.loadLocations(Integer.parseInt(mAccount.getAccountId()),
					new Callback<List<CloudLocation>>() {
						@Override
						public void success(List<CloudLocation> cloudLocations, Response response) {
							// Left or turned while loading: the fragment is detached and its
							// dialog's window is gone with the old activity.
							if (getActivity() == null) return;
							// addItems appends to the list that was cleared at the start of this
							// refresh and tells the list view to redraw.
							mAdapter.addItems(cloudLocations);
							mProgressDialog.dismiss();
						}

						@Override
						public void failure(RetrofitError retrofitError) {
							Log.d(TAG, "Error: " + retrofitError.toString());
							if (getActivity() == null) return;
							mProgressDialog.dismiss();
							// IsAuthFailure decides the branch. On an auth failure the cast needs
							// the host to be CloudAccountSelection, which is then asked to prompt
							// for login again. Any other error shows an alert instead.
							if (CloudAPIController.getInstance().IsAuthFailure(retrofitError)) {
								CloudAccountSelection activity = (CloudAccountSelection) getActivity();
								activity.presentLoginToUser();
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle("Error");
								builder.setMessage("Unable to get accounts list");
								builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										Intent rootActivity = new Intent(getActivity(), DeviceListActivity.class);
										// CLEAR_TOP removes the activities above an existing
										// DeviceListActivity in the task, so navigation unwinds
										// back to it rather than stacking a new copy on top.
										rootActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(rootActivity);
									}
								});
								builder.show();
							}
						}
					}
			);

		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreateView, so the title and subtitle are set whenever this
		// fragment joins an activity.
		activity.getActionBar().setTitle("Locations");
		activity.getActionBar().setSubtitle("Select one");
	}

	/**
	 * Item id is just the position.
	 */
	private class LocationsAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * Backing list for the rows; row positions index straight into it. Every change goes
		 * through a method that calls notifyDataSetChanged, so the list view redraws.
		 */
		private ArrayList<CloudLocation> mLocations = new ArrayList<CloudLocation>();

		public LocationsAdapter() {
			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItems(List<CloudLocation> locations) {
			mLocations.addAll(locations);
			notifyDataSetChanged();
		}

		public void addItem(CloudLocation location) {
			mLocations.add(location);
			notifyDataSetChanged();
		}

		public void removeItem(CloudLocation location) {
			mLocations.remove(location);
			notifyDataSetChanged();
		}

		public void removeAllItems() {
			mLocations.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			return super.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return super.getViewTypeCount();
		}

		@Override
		public int getCount() {
			return mLocations.size();
		}

		@Override
		public CloudLocation getItem(int position) {
			return mLocations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View rowView = convertView;

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (rowView == null) {
				// A recycled convertView already has the simple_list_item_1 layout, so only new
				// rows are inflated. text1 is refilled on every call.
				rowView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			}

			TextView text1 = (TextView) rowView.findViewById(android.R.id.text1);

			CloudLocation location = getItem(position);

			text1.setText(location.getLocationName());

			return rowView;

		}
	}

}
