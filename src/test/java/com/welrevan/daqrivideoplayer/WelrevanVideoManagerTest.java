/*
 * Tests the video players from the game's side. PlayVimeoVideo or PlayYoutubeVideo starts an
 * activity, which is built from that intent and then backed out of. Each test checks the loaded
 * page or the player's log lines and the way back to Unity. ScreenReceiver's static flag is reset
 * to on before each test, because it outlives a test and pause acts differently while it is off.
 */
package com.welrevan.daqrivideoplayer;

import static com.welrevan.UnityHost.assertBackInUnity;
import static com.welrevan.UnityHost.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welrevan.UnityHost;
import com.welrevan.daqriweb.HTML5WebView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WelrevanVideoManagerTest {

	@Before
	public void setUp() {
		UnityHost.start();
		ScreenReceiver.wasScreenOn = true;
	}

	/** Plays a Vimeo video as the game does and starts the activity that it asked for. */
	private ActivityController<WelrevanVimeoActivity> playVimeo(String resPath) {
		// Event ID 3 comes back later as the text of the end message.
		WelrevanVideoManager.PlayVimeoVideo("76979871", "Game", "onEnd", resPath, 3);
		Intent intent = nextStarted();
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags());
		return Robolectric.buildActivity(WelrevanVimeoActivity.class, intent).setup();
	}

	/**
	 * The content view is the HTML5WebView's layout, whose first child is the web view itself.
	 */
	private static HTML5WebView webView(Activity player) {
		View layout = ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		return (HTML5WebView) ((ViewGroup) layout).getChildAt(0);
	}

	private static ShadowWebView page(Activity player) {
		return shadowOf((WebView) webView(player));
	}

	@Test
	public void vimeoPlaysTheTemplateAndBackEndsPlayback() {
		WelrevanVimeoActivity player = playVimeo(UnityHost.resPath()).get();
		ShadowWebView.LoadDataWithBaseURL loaded = page(player).getLastLoadDataWithBaseURL();
		// The template is loaded with the Vimeo player host as base URL, so its relative src
		// resolves there.
		assertEquals("http://player.vimeo.com", loaded.baseUrl);
		assertTrue(loaded.data.contains("src=\"/video/76979871?"));
		assertTrue(loaded.data.contains("function closePlayback()"));
		// The %videoID% placeholder must be replaced everywhere in the template.
		assertFalse(loaded.data.contains("%videoID%"));
		player.onBackPressed();
		// Back blanks the page before returning to the game.
		assertEquals("about:blank", page(player).getLastLoadedUrl());
		assertBackInUnity(player, "Game.onEnd: 3");
	}

	@Test
	public void vimeoLetsGoOfItsScreenReceiverWhenDestroyed() {
		ActivityController<WelrevanVimeoActivity> player = playVimeo(UnityHost.resPath());
		// The activity registers one receiver and must unregister it by the time it is destroyed.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
		player.get().onBackPressed();
		player.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void vimeoWithoutTemplateLoadsThePlayerUrl() {
		// A resPath with no template file makes the player load the plain player URL instead.
		WelrevanVimeoActivity player = playVimeo("file:///nowhere").get();
		assertEquals("http://player.vimeo.com/video/76979871", page(player).getLastLoadedUrl());
	}

	@Test
	public void pauseStopsPlaybackOnlyWhileTheScreenIsOn() {
		ActivityController<WelrevanVimeoActivity> player = playVimeo(UnityHost.resPath());
		HTML5WebView page = webView(player.get());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		// While the screen is off, pause loads nothing into the page.
		assertFalse(ScreenReceiver.wasScreenOn);
		player.pause();
		assertNull(page(player.get()).getLastLoadedUrl());

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ScreenReceiver.wasScreenOn);
		player.resume();
		View video = new View(page.getContext());
		// A full-screen view is shown so the next pause can be checked to remove it too.
		shadowOf((WebView) page).getWebChromeClient().onShowCustomView(video, () -> { });
		player.pause();
		// With the screen on, pause calls the page's closePlayback function and hides the
		// full-screen view, putting the page back.
		assertEquals("javascript:closePlayback();", page(player.get()).getLastLoadedUrl());
		assertNull(video.getParent());
		assertEquals(View.VISIBLE, page.getVisibility());
	}

	@Test
	public void youtubeStartsThePlayerWithTheKeyAndBackEndsIt() {
		WelrevanVideoManager.PlayYoutubeVideo("KEY", "dQw4w9WgXcQ", "Game", "onEnd", 4);
		WelrevanYoutubeActivity player = Robolectric.buildActivity(WelrevanYoutubeActivity.class, nextStarted()).setup().get();
		// The key and video ID reach the player in that order, as seen through its YouTubePlayer
		// log lines.
		assertEquals(Arrays.asList("player started with key KEY", "loading video dQw4w9WgXcQ"), UnityHost.logged("YouTubePlayer"));
		assertFalse(player.isFinishing());
		player.onBackPressed();
		assertBackInUnity(player, "Game.onEnd: 4");
	}

	@Test
	public void youtubeThatCannotStartGoesBackToTheGame() {
		// With an empty key the player does not start, nothing is loaded, and the activity returns
		// to Unity on its own, sending event 5.
		WelrevanVideoManager.PlayYoutubeVideo("", "dQw4w9WgXcQ", "Game", "onEnd", 5);
		WelrevanYoutubeActivity player = Robolectric.buildActivity(WelrevanYoutubeActivity.class, nextStarted()).setup().get();
		assertTrue(UnityHost.logged("YouTubePlayer").isEmpty());
		assertBackInUnity(player, "Game.onEnd: 5");
	}
}
