/*
 * Stands in for the Unity side in Robolectric tests. start must run first in each test; it makes a
 * bare activity UnityPlayer.currentActivity, which the plug-in's activities return to. Messages to
 * the game and other output are read back from ShadowLog by tag, and started activities from the
 * application shadow. serveImage and waitFor support work the plug-in does on other threads.
 */
package com.welrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Plays Unity's part for the tests and the example: its activity, its messages, its streaming assets. */
public final class UnityHost {
	private UnityHost() {
	}

	/** Starts the activity Unity would have and makes it UnityPlayer.currentActivity. */
	public static Activity start() {
		// Android's URLConnection.getContent() hands back the stream for an image; the JDK's makes an
		// ImageProducer of it. The factory can be set once a JVM.
		try {
			// A second setContentHandlerFactory call in one JVM throws an Error, which the catch
			// swallows so every test can call start.
			URLConnection.setContentHandlerFactory(mimeType -> new ContentHandler() {
				public Object getContent(URLConnection connection) throws java.io.IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		return UnityPlayer.currentActivity;
	}

	/** What the game was sent, as "gameObject.method: message". */
	public static List<String> sent() {
		return logged("UnitySendMessage");
	}

	/** The messages written to the log under a tag, oldest first. */
	public static List<String> logged(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	/** The project's StreamingAssets folder as the URL Unity hands over, with no '/' at the end. */
	public static String resPath() {
		return "file://" + new File("StreamingAssets").getAbsolutePath();
	}

	/** The next activity that was started, after the main looper has run. */
	public static Intent nextStarted() {
		// Runs the main looper first, so activities started from posted work are seen; the result
		// is null when nothing was started.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Checks that the game was sent just this message and that the activity left went back to Unity's. */
	public static void assertBackInUnity(Activity left, String message) {
		// The whole list must equal this one message, so an extra or missing message fails.
		assertEquals(Arrays.asList(message), sent());
		Intent back = nextStarted();
		assertEquals(UnityPlayer.currentActivity.getClass().getName(), back.getComponent().getClassName());
		// The flags must be exactly REORDER_TO_FRONT, so the existing Unity activity is reused
		// rather than stacked again.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags());
		assertTrue(left.isFinishing());
	}

	/**
	 * Serves the back icon at every path of http://127.0.0.1:port, once reply is counted down (or after
	 * two seconds). Stop the server when done.
	 */
	public static HttpServer serveImage(final CountDownLatch reply) throws IOException {
		// Port 0 lets the system pick a free port, read back through getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final byte[] png = Files.readAllBytes(Paths.get("StreamingAssets/AndroidImages/ic_menu_back.png"));
		server.createContext("/", exchange -> {
			try {
				// The reply waits for the latch, so a test can check that nothing blocks on it
				// from the main thread; after two seconds, or on interrupt, it replies anyway.
				reply.await(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Waits up to five seconds for work on other threads, running the main looper between checks. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 100 rounds of 50 ms make the five seconds; the final assert fails the test if done never
		// turned true.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
