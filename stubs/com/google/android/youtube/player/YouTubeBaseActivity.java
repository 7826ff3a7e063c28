// Stands in for the YouTube Android Player API's YouTubeBaseActivity (Google's jar, which no registry
// reached here serves; a game adds it beside the plug-in): the activity that holds a YouTubePlayerView.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
