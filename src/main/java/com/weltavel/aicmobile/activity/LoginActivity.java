/*
 * Signs the user in to the cloud service, either at once from credentials held by
 * CredentialManager or through a username and password form, which is shown only when no stored
 * pair exists. attemptLogin shows a blocking progress dialog, drops the old session and calls the
 * cloud login. On success it stores the pair, keeps the response cookies, broadcasts LOGGED_IN and
 * closes. On failure it clears the stored pair so that the form appears, and Cancel returns to
 * DeviceListActivity.
 */
package com.weltavel.aicmobile.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.weltavel.aicmobile.R;
import com.weltavel.aicmobile.controller.cloud.CloudAPIController;
import com.weltavel.aicmobile.model.cloud.JSONRequestObjects.CloudLoginJRO;
import com.weltavel.aicmobile.usercredentials.CredentialManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends Activity {
    
    //  broadcast constants to manage cloudlinked devices
    public static final String LOGGED_IN = "logged_in";
    public static final String LOGIN_CANCELED = "canceled";
    
    /**
     * Log lines are tagged with DeviceListActivity's simple name, not this class's.
     */
    private static final String TAG = DeviceListActivity.class.getSimpleName();
    
    /**
     * Created anew by each attemptLogin call and dismissed in both callbacks.
     */
    private ProgressDialog mDialog;
    private EditText mUsernameField;
    private EditText mPasswordField;
    /**
     * Stays null when stored credentials skip the layout, and the failure callback uses that to
     * tell the two paths apart.
     */
    private TextView mSubheader;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window setup has to come before any setContentView, and it applies to both paths,
        // including the one that never sets a layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        
        String username = CredentialManager.getUsername();
        String password = CredentialManager.getPassword();
        // If either value is missing the form is shown; with both present the login runs at once
        // and the activity has no content view of its own.
        if (username == null || password == null) {
            setContentView(R.layout.activity_login);
            
            setFinishOnTouchOutside(false);
    
            //  get ui elements
            mSubheader = (TextView) findViewById(R.id.subheader);
            mUsernameField = (EditText) findViewById(R.id.usernameField);
            mPasswordField = (EditText) findViewById(R.id.passwordField);
            
            //  setup cancel button
            Button cancelButton = (Button) findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent rootActivity = new Intent(LoginActivity.this, DeviceListActivity.class);
                    // CLEAR_TOP brings an existing DeviceListActivity in the back stack to the
                    // front and removes the activities above it.
                    rootActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(rootActivity);
                    finish();
                }
            });
            
            //  setup sign in button
            Button signinButton = (Button) findViewById(R.id.signinButton);
            signinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attemptLogin(mUsernameField.getText().toString(), mPasswordField.getText().toString());
                }
            });
        } else {
            attemptLogin(username, password);
        }
    }
    
    void attemptLogin(final String username, final String password) {
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Logging in...");
        // The dialog is not cancelable, so the user can't get past it until one of the callbacks
        // dismisses it.
        mDialog.setCancelable(false);
        mDialog.show();
        
        //  clear out any sessions before logging in
        CloudAPIController.getInstance().clearCookies();
        CloudAPIController.getInstance().sessionId = null;
        
        CloudAPIController.getInstance().cloudService.cloudLoginJSON(username, password, new Callback<CloudLoginJRO>() {
                @Override
                public void success(CloudLoginJRO newCloudLoginJRO, Response response) {
                    Log.i(TAG, "...success.");
                    // The pair is stored only after the server accepts it, so the next launch can
                    // log in without the form.
                    CredentialManager.setUsername(username);
                    CredentialManager.setPassword(password);
                    CloudAPIController.getInstance().setCookies(response);
                    Intent loginIntent = new Intent(LOGGED_IN);
                    sendBroadcast(loginIntent);
                    mDialog.dismiss();
                    finish();
                }
    
                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.i(TAG, "...failure. Research problem here.");
                    // Clearing the pair makes the next onCreate show the form instead of retrying
                    // the rejected credentials.
                    CredentialManager.setUsername(null);
                    CredentialManager.setPassword(null);

                    // mSubheader is null when the login came from stored credentials, since no
                    // layout was set; the message is skipped then and the screen is made again
                    // below, which shows the form now that the pair is cleared.
                    if (mSubheader != null)
                        runOnUiThread(new Runnable() {
                            @Override 
                            public void run() {
                                mSubheader.setText("Invalid login credentials");
                                mSubheader.setTextColor(0xffff0000);       
                        }
                    });
                    mDialog.dismiss();
                    if (mSubheader == null)
                        recreate();
                }
            }
        );
    }
}
