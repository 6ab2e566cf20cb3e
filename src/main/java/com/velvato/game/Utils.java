package com.velvato.game;

import android.widget.Toast;

public class Utils {
	/**
	 * Shows text briefly over the game.
	 */
	public static void showTip(String text) {
		Toast.makeText(GameActivity.This, text, Toast.LENGTH_SHORT).show();
	}
}
