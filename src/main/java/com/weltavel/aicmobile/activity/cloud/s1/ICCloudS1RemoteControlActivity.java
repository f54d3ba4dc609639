/*
 * Empty S1 cloud remote-control activity with only SherlockActivity's default behaviour.
 */
package com.weltavel.aicmobile.activity.cloud.s1;

import com.actionbarsherlock.app.SherlockActivity;

public class ICCloudS1RemoteControlActivity extends SherlockActivity {

}
