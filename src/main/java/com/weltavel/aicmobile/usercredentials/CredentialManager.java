/*
 * Stores a username and password through one SecurePreferences object held by a lazily created
 * single instance, under the keys "username" and "password". initialize must run before any getter
 * or setter, because it creates that preferences object and they all reach it through getInstance.
 */
package com.weltavel.aicmobile.usercredentials;

import android.content.Context;

public class CredentialManager {

	private static CredentialManager mCredentialManager = null;

	private static Context mContext;
	SecurePreferences mPreferences;

	public static CredentialManager getInstance(){
		if(mCredentialManager == null){
			mCredentialManager = new CredentialManager();
		}
		return mCredentialManager;
	}

	private CredentialManager(){
		/* This is a private constructor */
	}

	public static void initialize(Context context){
		CredentialManager credentialManager = getInstance();
		mContext = context;
		// Each call builds a new preferences object, so calling initialize again rebinds storage
		// to the latest context.
		credentialManager.mPreferences = new SecurePreferences(mContext, "AICmobile-prefs", "SECRET_KEY_PLACEHOLDER", true);
	}

	public static String getUsername(){
		CredentialManager cm = CredentialManager.getInstance();
		// Throws NullPointerException if initialize has not run yet.
		return cm.mPreferences.getString("username");
	}

	public static String getPassword(){
		CredentialManager cm = CredentialManager.getInstance();
		return cm.mPreferences.getString("password");
	}

	public static void setUsername(String username){
		CredentialManager cm = CredentialManager.getInstance();
		cm.mPreferences.put("username", username);
	}

	public static void setPassword(String password){
		CredentialManager cm = CredentialManager.getInstance();
		cm.mPreferences.put("password", password);
	}
}
