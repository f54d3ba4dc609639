/*
 * Lists the controllers at the location chosen on earlier screens and ends the selection flow when
 * one is picked. onCreateView reads currentAccount and currentLocation from CloudAPIController,
 * shows them in two text views and loads the location's controllers into the adapter. A tap stores
 * the controller as currentController, broadcasts the FINISHED_SELECTION action to any registered
 * receiver and finishes the host activity. Load failures split the same way as in the accounts
 * list: an auth failure opens the login prompt, and any other error shows a dialog leading back to
 * DeviceListActivity.
 */
package com.weltavel.aicmobile.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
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
import com.weltavel.aicmobile.model.cloud.controller.Controller;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ControllersFragment extends Fragment {

    private static final String TAG = "ControllersFragment";
    /**
     * Intent action sent once a controller has been picked; receivers must register for this exact
     * string.
     */
    public final static String FINISHED_SELECTION = "selection_finished";
    public CloudAccount mAccount;
    public CloudLocation mLocation;
    private ControllersAdapter mAdapter;
    private TextView accountTextView;
    private TextView locationTextView;
    private ProgressDialog mProgressDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "On create");
        View v = inflater.inflate(R.layout.fragment_controllers, container, false);

        mAdapter = new ControllersAdapter();

        // Both must already be set by earlier screens, since their names are read right below.
        mAccount = CloudAPIController.getInstance().currentAccount;
        mLocation = CloudAPIController.getInstance().currentLocation;
        accountTextView = (TextView) v.findViewById(R.id.account_text_view);
        accountTextView.setText(mAccount.getOwnerEmail());
        locationTextView = (TextView) v.findViewById(R.id.location_text_view);
        locationTextView.setText(mLocation.getLocationName());

        ListView listView = (ListView) v.findViewById(R.id.controllers_list_view);
        if (listView != null) {
            listView.setAdapter(mAdapter);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Select the controller, which will set it in the API. Then report that
                // we are finished with the other activities in the tree that are listening for that.
                CloudAPIController.getInstance().currentController = mAdapter.getItem(position);
                // sendBroadcast returns at once and receivers run later, so the finish call below
                // does not wait for any of them.
                Intent finishedIntent = new Intent(FINISHED_SELECTION);
                getActivity().sendBroadcast(finishedIntent);
                // Ends the whole host activity, not just this fragment, returning to whatever
                // started it.
                getActivity().finish();
            }
        });
        refreshControllers();
        return v;
    }

    // Should probably be in service class
    void refreshControllers() {
        // Nothing loads when no account is set; the list then stays empty and no dialog appears.
        if (mAccount != null) {
            mAdapter.removeAllItems();
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage("Loading Controllers");
            mProgressDialog.show();
            // The location id is held as a string and parsed here. For example, "42" requests
            // /controller/getControllersByLocation/42, while a non-numeric id throws
            // NumberFormatException before any request is made.
            CloudAPIController.getInstance().cloudService.getControllersByLocation(
                    Integer.parseInt(mLocation.getLocationId()), new Callback<List<Controller>>() {

                        @Override
                        public void success(List<Controller> controllers, Response response) {
                            // Left or turned while loading: the fragment is detached and its
                            // dialog's window is gone with the old activity.
                            if (getActivity() == null) return;
                            // Like every Retrofit callback on Android, this runs on the main
                            // thread, so the adapter can be updated directly.
                            mAdapter.addItems(controllers);
                            mProgressDialog.dismiss();
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            // Logged before the detach check, so failures are recorded even after
                            // the user has left the screen.
                            Log.d(TAG, "Error: " + retrofitError.toString());
                            if (getActivity() == null) return;
                            mProgressDialog.dismiss();
                            // Auth failures (e.g. an expired session) send the user back to login.
                            if (CloudAPIController.getInstance().IsAuthFailure(retrofitError)) {
                                // The host must be a CloudAccountSelection, or this cast throws
                                // ClassCastException.
                                CloudAccountSelection ca = (CloudAccountSelection) getActivity();
                                ca.presentLoginToUser();
                            } else {
                                // An error occurred
                                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                                b.setTitle("Error");
                                b.setMessage("Unable to get accounts list");
                                b.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        //Go back to the root activity and clear the stack
                                        Intent intent = new Intent(getActivity(), DeviceListActivity.class);
                                        // If DeviceListActivity is already in the task, CLEAR_TOP
                                        // finishes every activity above it and brings it to the
                                        // front.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);

                                    }
                                });
                                b.show();
                            }
                        }
                    });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Uses the activity passed in, which must have an action bar because getActionBar() is
        // dereferenced.
        activity.getActionBar().setTitle("Controllers");
        activity.getActionBar().setSubtitle("Select one");
    }


    /**
     * Holds the controllers of the current location; every change calls notifyDataSetChanged so
     * the ListView redraws.
     */
    private class ControllersAdapter extends BaseAdapter {
        private ArrayList<Controller> mControllers = new ArrayList<Controller>();
        private LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);

        public ControllersAdapter() {
            super();
        }

        public void addItems(List<Controller> controllers) {
            mControllers.addAll(controllers);
            notifyDataSetChanged();
        }

        public void addItem(Controller controller) {
            mControllers.add(controller);
            notifyDataSetChanged();
        }

        public void removeItem(Controller controller) {
            mControllers.remove(controller);
            notifyDataSetChanged();
        }

        public void removeAllItems() {
            mControllers.clear();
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
            return mControllers.size();
        }

        @Override
        public Controller getItem(int position) {
            // Positions come from the ListView and lie between 0 and getCount() minus one.
            return mControllers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids do not follow a controller across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
            // A recycled row is reused and only its text is updated, so new rows are inflated only
            // when the ListView has none to recycle.
            View rowView = convertView;
            if (rowView == null) {
                rowView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            TextView text1 = (TextView) rowView.findViewById(android.R.id.text1);
            Controller controller = getItem(position);
            text1.setText(controller.getControllerName());
            return rowView;
        }
    }
}
