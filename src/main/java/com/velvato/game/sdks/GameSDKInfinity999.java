package com.velvato.game.sdks;

import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * Hands Infinity999 SDK results to the game's engine.
 */
public class GameSDKInfinity999 extends GameSDKManager {
	private static final String UNITY_GAME_OBJECT = "GameSDKManager";

	/**
	 * Sends the invited friends' ids, comma-joined, to the engine's OnInviteResult.
	 */
	public void sendInviteResult(List<String> users) {
		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "OnInviteResult", TextUtils.join(",", users));
	}
}
