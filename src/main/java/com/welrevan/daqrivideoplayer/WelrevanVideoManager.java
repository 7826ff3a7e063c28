/*
 * Launches the video players from Unity. Each static method copies its arguments into the target
 * activity's public static fields and then starts that activity, so the fields must be set before
 * startActivity. The event ID is kept here as a string, where WelrevanVimeoActivity.closeApp reads
 * it to report back to Unity.
 */
package com.welrevan.daqrivideoplayer;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class WelrevanVideoManager {
	public static String strEventID;
	public static void PlayYoutubeVideo(String youtubeKey, String videoID, String gameObjectName, String onPlaybackEndMethod, int eventID){
		WelrevanYoutubeActivity.youtubeKey = youtubeKey;
		WelrevanYoutubeActivity.videoID = videoID;
		WelrevanYoutubeActivity.gameObjectName = gameObjectName;
		WelrevanYoutubeActivity.onPlaybackEndMethod = onPlaybackEndMethod;
		// Kept as a string because WelrevanVimeoActivity.closeApp passes it to UnitySendMessage. Each
		// call overwrites the ID stored by the previous call.
		strEventID = String.valueOf(eventID);
		// With REORDER_TO_FRONT, an instance already in the task is moved forward instead of a new
		// one being created, so its onCreate does not run again for the new values.
		Intent intent = new Intent(UnityPlayer.currentActivity, WelrevanYoutubeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		UnityPlayer.currentActivity.startActivity(intent);
	}
	
	public static void PlayVimeoVideo(String videoID, String gameObjectName, String onPlaybackEndMethod, String resPath, int eventID){
		WelrevanVimeoActivity.videoID = videoID;
		WelrevanVimeoActivity.gameObjectName = gameObjectName;
		WelrevanVimeoActivity.onPlaybackEndMethod = onPlaybackEndMethod;
		WelrevanVimeoActivity.resPath = resPath;
		strEventID = String.valueOf(eventID);
		Intent intent = new Intent(UnityPlayer.currentActivity, WelrevanVimeoActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		UnityPlayer.currentActivity.startActivity(intent);
	}
}
