/*
 * Hosts the accounts list fragment and reacts to the outcome of the login screen. A receiver
 * registered in onCreate and released in onDestroy listens for LOGGED_IN, which tells the fragment
 * to reload its accounts, and for LOGIN_CANCELED, which returns to the device list and closes this
 * screen.
 */
package com.weltavel.aicmobile.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.fragment.AccountsFragment;

public class CloudAccountSelection extends Activity {
  private static final String TAG = "CloudAccountSelection";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_cloud_selection);

    // 1. Register for login messages
    IntentFilter filter = new IntentFilter(LoginActivity.LOGGED_IN);
    filter.addAction(LoginActivity.LOGIN_CANCELED);
    registerReceiver(loginReceiver, filter);

    // 2. Get access to the fragment
    Fragment f = this.getFragmentManager().findFragmentByTag("accounts");
    if (null == f) {
      Log.d(TAG, "No account fragment found");
      FragmentManager manager = getFragmentManager();
      FragmentTransaction transaction = manager.beginTransaction();

      transaction.add(R.id.cloud_container, new AccountsFragment(), "accounts");
      transaction.commit();
    } else
      Log.d(TAG, "Fragment found, no need to recreate");
  }

  public void presentLoginToUser() {
    Intent loginActivity = new Intent(this, LoginActivity.class);
    // SINGLE_TOP reuses the login screen if it is already at the top of the task instead of
    // starting another one.
    loginActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(loginActivity);
  }

  private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (LoginActivity.LOGGED_IN.equals(action))
        refreshAccounts();
      if (LoginActivity.LOGIN_CANCELED.equals(action)) {
        Intent rootActivity = new Intent(CloudAccountSelection.this, DeviceListActivity.class);
        // CLEAR_TOP removes the activities above an existing device list in the task; finish then
        // closes this screen in either case.
        rootActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(rootActivity);
        finish();
      }
    }
  };

  @Override
  protected void onStart() {
    super.onStart();
    Log.d(TAG, "On start");
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d(TAG, "On resume");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    this.unregisterReceiver(loginReceiver);
  }

  void refreshAccounts() {
    Fragment f = this.getFragmentManager().findFragmentByTag("accounts");
    // The instanceof check also skips the call when no fragment carries the tag.
    if (f instanceof AccountsFragment) {
      AccountsFragment af = (AccountsFragment) f;
      af.refreshAccounts();
    }
  }
}
