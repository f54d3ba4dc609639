/*
 * Holds process-wide state shared across screens: the cloud account, its locations and controllers
 * as callers last set them, and the selected tab index. On creation it selects tab 1 and
 * initializes CredentialManager with the application context before any activity runs.
 */
package com.weltavel.aicmobile;

import android.app.Application;

import com.weltavel.aicmobile.model.cloud.CloudAccount;
import com.weltavel.aicmobile.model.cloud.CloudLocation;
import com.weltavel.aicmobile.model.cloud.controller.Controller;
import com.weltavel.aicmobile.usercredentials.CredentialManager;

import java.util.List;

public class IrrigationCaddyApplication extends Application {
	
	// Cloud data
	private CloudAccount mCloudAccount;
	/**
	 * Both lists stay null until a setter runs, and the setters store the caller's list itself,
	 * not a copy.
	 */
	private List<CloudLocation> mCloudLocations;
	private List<Controller> mCloudControllers;
	
	private int mSelectedTabIndex;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The tab index starts at 1 on every process start; it is not restored from storage here.
		mSelectedTabIndex = 1;
		CredentialManager.initialize(getApplicationContext());
	}
	
	public CloudAccount getCloudAccount() {
		return mCloudAccount;
	}

	public void setCloudAccount(CloudAccount mCloudAccount) {
		this.mCloudAccount = mCloudAccount;
	}

	public List<CloudLocation> getCloudLocations() {
		return mCloudLocations;
	}

	public void setCloudLocations(List<CloudLocation> mCloudLocations) {
		this.mCloudLocations = mCloudLocations;
	}

	public List<Controller> getCloudControllers() {
		return mCloudControllers;
	}

	public void setCloudControllers(List<Controller> mCloudControllers) {
		this.mCloudControllers = mCloudControllers;
	}
	
	public void setSelectedTabIndex (int selectedTabIndex) {
		this.mSelectedTabIndex = selectedTabIndex;
	}
	
	public int getSelectedTabIndex () {
		return this.mSelectedTabIndex;
	}
	
	
}
