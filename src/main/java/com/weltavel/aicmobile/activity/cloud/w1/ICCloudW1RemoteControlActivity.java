/*
 * An empty W1 remote control screen with no behavior beyond its base activity.
 */
package com.weltavel.aicmobile.activity.cloud.w1;

import com.actionbarsherlock.app.SherlockActivity;

public class ICCloudW1RemoteControlActivity extends SherlockActivity {

}
