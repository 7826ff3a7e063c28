// Stands in for Unity's com.unity3d.player.UnityPlayer, which the Unity engine brings to a game: only
// what the plug-in calls. UnitySendMessage writes what the game is sent to the log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	/**
	 * This stub never sets it, whereas Unity sets it.
	 */
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("UnitySendMessage", gameObject + "." + method + ": " + message);
	}
}
