package com.velvato.game;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the game's launcher activity, where the Unity engine runs on a device; it keeps the
 * running instance in This for the SDK screens.
 */
public class GameActivity extends Activity {
	public static GameActivity This;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		This = this;
	}
}
