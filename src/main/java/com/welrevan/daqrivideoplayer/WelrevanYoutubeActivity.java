/*
 * Shows a full-screen YouTube player for the video named in static fields, which must be set
 * before the activity starts. onCreate hands youtubeKey to the player view, and the success
 * callback loads videoID. A failed start and the back key both go through closeApp, which tells
 * the game playback ended and returns to Unity's activity.
 */
package com.welrevan.daqrivideoplayer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.unity3d.player.UnityPlayer;

public class WelrevanYoutubeActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {
	public static String youtubeKey;
	public static String videoID;
	public static String gameObjectName;
	public static String onPlaybackEndMethod;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YouTubePlayerView playerView = new YouTubePlayerView(this);
        setContentView(playerView);
        playerView.initialize(youtubeKey, this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        player.loadVideo(videoID);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        Log.e("Unity", "YouTube player could not start: " + result);
        closeApp();
    }

    @Override
    public void onBackPressed(){
    	closeApp();
    }

    /**
     * Sends onPlaybackEndMethod to gameObjectName with WelrevanVideoManager.strEventID as the
     * message, then brings the current Unity activity forward and finishes this one.
     */
    private void closeApp(){
        UnityPlayer.UnitySendMessage(gameObjectName, onPlaybackEndMethod, WelrevanVideoManager.strEventID);
        // bring the Unity activity back to the front
        Intent i = new Intent(this, UnityPlayer.currentActivity.getClass());
        // REORDER_TO_FRONT moves the running Unity activity forward rather than starting a second
        // copy, which the tests check as the only flag set.
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
        finish();
    }
}
