package com.velvato.game;

import android.app.Application;

import com.facebook.FacebookSdk;

/**
 * The game's Application base. The Facebook SDK is initialised here, before any screen inflates
 * its LoginButton.
 */
public class GameApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		FacebookSdk.sdkInitialize(getApplicationContext());
	}
}
