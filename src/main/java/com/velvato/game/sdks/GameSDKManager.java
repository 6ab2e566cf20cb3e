package com.velvato.game.sdks;

/**
 * The game's SDK bridge; one shared instance, the Infinity999 one.
 */
public class GameSDKManager {
	private static GameSDKManager instance;

	public static GameSDKManager initInstance() {
		if (instance == null) {
			instance = new GameSDKInfinity999();
		}
		return instance;
	}
}
