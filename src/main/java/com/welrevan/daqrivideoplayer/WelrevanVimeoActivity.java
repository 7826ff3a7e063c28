/*
 * Plays a Vimeo video in an HTML5WebView over the Unity activity, using the static fields
 * WelrevanVideoManager sets before launch. onCreate reads resPath +
 * "/AndroidFiles/vimeo_template.html", puts the video ID into it and loads it. If the read fails,
 * it loads the Vimeo player page directly. A ScreenReceiver is registered in onCreate and
 * unregistered in onDestroy, and onPause consults its wasScreenOn flag. The back button runs
 * closeApp, which stops playback, sends the event ID to Unity and returns to the Unity activity.
 */
package com.welrevan.daqrivideoplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.welrevan.daqriweb.HTML5WebView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class WelrevanVimeoActivity extends Activity {
	private HTML5WebView myWebview;
	private BroadcastReceiver mReceiver;
	public static String videoID;
	public static String gameObjectName;
	public static String onPlaybackEndMethod;
	public static String resPath;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
            mReceiver = new ScreenReceiver();
            registerReceiver(mReceiver, filter);
        myWebview = new HTML5WebView(this);
        try {
			URL url = new URL(resPath + "/AndroidFiles/vimeo_template.html");
			BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
			StringBuilder response = new StringBuilder();
			Log.i("Unity", "reading template");
			String inputLine;
			// readLine drops line terminators and none are added back, so the template ends up as
			// one continuous line.
			while ((inputLine = br.readLine()) != null){
			   response.append(inputLine);
			}
			br.close();
			// Every "%videoID%" in the template is replaced.
			String html = response.toString().replace("%videoID%", videoID);
			Log.i("Unity", html);
			// The player.vimeo.com base URL sets the origin and resolves the template's relative
			// URLs against that host.
			myWebview.loadDataWithBaseURL("http://player.vimeo.com", html, "text/html","UTF-8", null);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so both handlers fall back to
			// the same player URL.
			myWebview.loadUrl("http://player.vimeo.com/video/" + videoID);
			e.printStackTrace();
		} catch (IOException e) {
			myWebview.loadUrl("http://player.vimeo.com/video/" + videoID);
			e.printStackTrace();
		}

      setContentView(myWebview.getLayout());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        myWebview.saveState(outState);
    }

    @Override
    public void onPause(){
    	// closePlayback runs and the custom view is hidden only while ScreenReceiver.wasScreenOn
    	// is true.
    	if(ScreenReceiver.wasScreenOn){
	    	myWebview.loadUrl("javascript:closePlayback();");
	    	myWebview.hideCustomView();
    	}
        super.onPause();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        myWebview.stopLoading();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed(){
    	closeApp();
    }
    
    private void closeApp(){    
        // Playback is closed in the page before about:blank replaces it, since the script needs
        // the template page to still be loaded.
        myWebview.loadUrl("javascript:closePlayback();");
        myWebview.clearCache(true);
        myWebview.loadUrl("about:blank");
        // The callback is sent to the named GameObject and method, with the last event ID stored
        // by WelrevanVideoManager.
        UnityPlayer.UnitySendMessage(gameObjectName, onPlaybackEndMethod, WelrevanVideoManager.strEventID);
        // bring the Unity activity back to the front
        Intent i = new Intent(this, UnityPlayer.currentActivity.getClass());
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
        // Finishing after the Unity activity is reordered to the front removes this player from
        // the task.
        finish();
    }
}
