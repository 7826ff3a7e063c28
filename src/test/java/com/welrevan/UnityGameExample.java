/*
 * Drives each plug-in entry point in turn, the way the game calls it: share panel, in-app browser,
 * Vimeo player, then YouTube player. It prints what shows on screen and the messages the game
 * gets. UnityHost supplies the Unity activity and reads those messages back from the log. told
 * keeps how many were already printed, so each section prints only its own.
 */
package com.welrevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welrevan.daqrishare.WelrevanSharePanel;
import com.welrevan.daqrivideoplayer.WelrevanVideoManager;
import com.welrevan.daqrivideoplayer.WelrevanVimeoActivity;
import com.welrevan.daqrivideoplayer.WelrevanYoutubeActivity;
import com.welrevan.daqriweb.HTML5WebView;
import com.welrevan.daqriweb.WelrevanWebviewActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The example: plays the Unity game's part under Robolectric, calling the plug-in as a game does, and
 * prints what the player sees and what the game is sent back. Run: mvn -B test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
	/**
	 * Count of sent messages already printed; with 3 logged and told at 1, printSent prints
	 * messages 2 and 3 and sets told to 3.
	 */
	private int told;

	private void printSent() {
		List<String> sent = UnityHost.sent();
		for (String message : sent.subList(told, sent.size()))
			System.out.println("  game is sent  " + message);
		told = sent.size();
	}

	/**
	 * Takes the next intent the plug-in started, prints its short class name, and runs that
	 * activity to resumed with the intent, so it sees the extras the plug-in set.
	 */
	private static Activity started(Class<? extends Activity> type) {
		Intent intent = UnityHost.nextStarted();
		System.out.println("  opens         " + intent.getComponent().getShortClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void play() {
		UnityHost.start();
		String resPath = UnityHost.resPath();

		System.out.println("Share panel: createSharePanel(..., options 127, ...), then Email");
		new WelrevanSharePanel().createSharePanel("ShareButton", "OnShared", "https://www.example.com/", "Look at this",
				"Example", "friend@example.com", "", 127, resPath, "", 1);
		// Runs queued main-thread work so the panel's dialog exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("  dialog        " + shadowOf(panel).getTitle() + " " + Arrays.toString(shadowOf(panel).getItems()));
		// Picks by label, not position, because which items appear depends on what the device can
		// serve.
		shadowOf(panel).clickOnItem(Arrays.asList(shadowOf(panel).getItems()).indexOf("Email"));
		// The started intent carries the email intent in EXTRA_INTENT; only its title is printed
		// here.
		System.out.println("  starts        " + UnityHost.nextStarted().getStringExtra(Intent.EXTRA_TITLE));
		printSent();

		System.out.println("In-app browser: Init(resPath), LoadURL(\"https://www.example.com/\", ...), then Done");
		WelrevanWebviewActivity.Init(resPath);
		WelrevanWebviewActivity.LoadURL("https://www.example.com/", "Look at this", true, true, true, 63, "Browser",
				"OnClosed", "OnSaved", 2);
		Activity browser = started(WelrevanWebviewActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		// The browser's content is read by position: top bar, then a frame holding the page, then
		// the controls row.
		LinearLayout main = (LinearLayout) ((FrameLayout) browser.findViewById(android.R.id.content)).getChildAt(0);
		LinearLayout bar = (LinearLayout) main.getChildAt(0);
		StringBuilder buttons = new StringBuilder();
		for (int i = 0; i < bar.getChildCount(); i++)
			buttons.append(" [").append(((Button) bar.getChildAt(i)).getText()).append("]");
		System.out.println("  top bar       " + buttons.toString().trim());
		HTML5WebView page = (HTML5WebView) ((FrameLayout) main.getChildAt(1)).getChildAt(0);
		System.out.println("  page          " + shadowOf((WebView) page).getLastLoadedUrl());
		System.out.println("  controls      " + ((LinearLayout) main.getChildAt(2)).getChildCount() + " buttons");
		((Button) bar.getChildAt(0)).performClick();
		System.out.println("  returns to    " + UnityHost.nextStarted().getComponent().getShortClassName());
		printSent();

		System.out.println("Vimeo: PlayVimeoVideo(\"76979871\", ...), then back");
		WelrevanVideoManager.PlayVimeoVideo("76979871", "Video", "OnPlaybackEnded", resPath, 3);
		Activity vimeo = started(WelrevanVimeoActivity.class);
		// The printed part is the iframe that the Vimeo activity's page was built with.
		WebView player = (WebView) ((FrameLayout) ((FrameLayout) vimeo.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		String html = shadowOf(player).getLastLoadDataWithBaseURL().data;
		System.out.println("  page          " + html.substring(html.indexOf("<iframe"), html.indexOf("</iframe>")));
		vimeo.onBackPressed();
		printSent();

		System.out.println("YouTube: PlayYoutubeVideo(\"KEY\", \"dQw4w9WgXcQ\", ...), then back");
		WelrevanVideoManager.PlayYoutubeVideo("KEY", "dQw4w9WgXcQ", "Video", "OnPlaybackEnded", 4);
		Activity youtube = started(WelrevanYoutubeActivity.class);
		// What the YouTube player did is read back from log lines tagged YouTubePlayer.
		for (String line : UnityHost.logged("YouTubePlayer"))
			System.out.println("  player        " + line);
		youtube.onBackPressed();
		printSent();
	}
}
