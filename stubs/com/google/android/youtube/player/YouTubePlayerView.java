// Stands in for the YouTube Android Player API's YouTubePlayerView: it plays nothing. Initialising with
// a key reports success with a player that writes the video it is asked to load to the log; no key
// reports DEVELOPER_KEY_INVALID.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
	private static final String TAG = "YouTubePlayer";

	public YouTubePlayerView(Context context) {
		super(context);
	}

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		if (developerKey == null || developerKey.trim().isEmpty()) {
			listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
			return;
		}
		Log.i(TAG, "player started with key " + developerKey);
		// Calls back at once inside initialize, while the real view answers later, once the
		// YouTube service replies.
		listener.onInitializationSuccess(this, new YouTubePlayer() {
			public void loadVideo(String videoId) {
				Log.i(TAG, "loading video " + videoId);
			}
		}, false);
	}
}
