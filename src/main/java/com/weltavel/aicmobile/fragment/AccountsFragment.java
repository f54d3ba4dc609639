/*
 * Shows the cloud accounts returned by loadAccounts in a list and leads the user on to locations.
 * onCreateView wires the list and adapter and starts the load. A tapped account is stored as
 * CloudAPIController's currentAccount before a LocationsFragment is added on top in
 * cloud_container. On a failed load, an auth failure sends the host activity to its login prompt,
 * and any other error shows a dialog whose OK returns to DeviceListActivity.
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

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AccountsFragment extends Fragment {

    private static final String TAG = "AccountsFragment";
    /**
     * Created in onCreateView, while the fragment is attached, because the adapter's field
     * initializer calls getActivity().
     */
    AccountsAdapter mAdapter;
    private ListView mListView;
    private ProgressDialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_accounts, container, false);

        mAdapter = new AccountsAdapter();
        mListView = (ListView) v.findViewById(R.id.accounts_list);
        if (mListView != null) {
            mListView.setAdapter(mAdapter);
        }
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CloudAccount account = mAdapter.getItem(position);
                Log.d(TAG, "Selected account " + account.toString());
                // Stored on the shared controller before the next screen opens;
                // ControllersFragment later reads it from there.
                CloudAPIController.getInstance().currentAccount = account;
                LocationsFragment locationsFragment = new LocationsFragment();
                // onItemClick already runs on the UI thread, so runOnUiThread runs this at once.
                // Using add rather than replace keeps this list beneath the new fragment, and the
                // back-stack entry lets Back return to it.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().getFragmentManager()
                                .beginTransaction()
                                .add(R.id.cloud_container, locationsFragment)
                                .addToBackStack("locations")
                                .commit();
                    }
                });
            }
        });

        refreshAccounts();
        return v;
    }

    // Should probably be in service class
    public void refreshAccounts() {
        // Cleared first so a repeat refresh replaces the list instead of appending a second copy.
        mAdapter.removeAllItems();
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Loading Accounts");
        mProgressDialog.show();
        // Retrofit on Android delivers both callbacks on the main thread, so they may touch the
        // views and dialogs directly.
        CloudAPIController.getInstance().cloudService.loadAccounts(new Callback<List<CloudAccount>>() {
            @Override
            public void success(List<CloudAccount> cloudAccounts, Response response) {
                Log.i(TAG, "...success.");
                // Left or turned while loading: the fragment is detached and its dialog's
                // window is gone with the old activity.
                if (getActivity() == null) return;
                mAdapter.addItems(cloudAccounts);
                mProgressDialog.dismiss();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.i(TAG, "...failure. Research problem here.");
                if (getActivity() == null) return;
                // Dismissed only if it is still showing.
                if(mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // Auth failures (e.g. an expired session) send the user back to login.
                if (CloudAPIController.getInstance().IsAuthFailure(retrofitError)) {
                    // The host must be a CloudAccountSelection; any other activity makes this cast
                    // throw ClassCastException.
                    CloudAccountSelection ca = (CloudAccountSelection)getActivity();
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
                            // With CLEAR_TOP, if DeviceListActivity is already in the task, the
                            // activities above it are finished and it is brought to the front.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);

                        }
                    });
                    b.show();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // super.onAttach has just recorded the activity, so getActivity() returns it here. The
        // host needs an action bar, since getActionBar() is dereferenced.
        getActivity().getActionBar().setTitle("Accounts");
        getActivity().getActionBar().setSubtitle("Select one");
    }

    /**
     * Holds the accounts shown by the list; every change calls notifyDataSetChanged so the
     * ListView redraws.
     */
    private class AccountsAdapter extends BaseAdapter {

        private ArrayList<CloudAccount> mAccounts = new ArrayList<CloudAccount>();
        private LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);

        public AccountsAdapter() {
            super();
        }

        public void addItems(List<CloudAccount> accounts) {
            mAccounts.addAll(accounts);
            notifyDataSetChanged();
        }

        public void addItem(CloudAccount account) {
            mAccounts.add(account);
            notifyDataSetChanged();
        }

        public void removeItem(CloudAccount account) {
            mAccounts.remove(account);
            notifyDataSetChanged();
        }

        public void removeAllItems() {
            mAccounts.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Defaults to a single row type.
            return super.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return super.getViewTypeCount();
        }

        @Override
        public int getCount() {
            return mAccounts.size();
        }

        @Override
        public CloudAccount getItem(int position) {
            return mAccounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids do not follow an account across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on each call; it shows the account's owner email in the
            // platform one-line layout.
            View rowView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            TextView text1 = (TextView) rowView.findViewById(android.R.id.text1);
            CloudAccount account = getItem(position);
            text1.setText(account.getOwnerEmail());
            return rowView;
        }
    }
}
