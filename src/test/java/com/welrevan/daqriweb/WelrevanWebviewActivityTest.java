/*
 * Tests the in-app browser from the game's side. open calls Init and LoadURL as the game would and
 * builds the started activity as visible, so the page, bars and dialogs can be worked by label.
 * Views are found by walking the decor view tree. Favourites, share options, long-press saves and
 * the full-screen view are each driven through the UI. Results are checked through the page
 * shadow, the started intents, the media store, the recorded print jobs and the messages the game
 * is sent.
 */
package com.welrevan.daqriweb;

import static com.welrevan.UnityHost.nextStarted;
import static com.welrevan.UnityHost.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.sun.net.httpserver.HttpServer;
import com.welrevan.UnityHost;
import com.welrevan.daqriprint.RecordingPrintManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingPrintManager.class)
public class WelrevanWebviewActivityTest {
	private static final String PAGE = "http://news.example/today";
	private HttpServer server;

	@Before
	public void setUp() {
		UnityHost.start();
		RecordingPrintManager.names.clear();
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	/** Opens the browser as the game does: Init, then LoadURL from the Unity activity. */
	private WelrevanWebviewActivity open(String url, boolean controls, boolean share, boolean save) {
		WelrevanWebviewActivity.Init(UnityHost.resPath());
		// Game gets the onClose and onSave callbacks, with event ID 9.
		WelrevanWebviewActivity.LoadURL(url, "Look", controls, share, save, 63, "Game", "onClose", "onSave", 9);
		WelrevanWebviewActivity browser = Robolectric.buildActivity(WelrevanWebviewActivity.class, nextStarted())
				.setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return browser;
	}

	/**
	 * Collects root and its descendants of the given type, depth first; it does not look inside a
	 * WebView, so the page's inner views are never matched.
	 */
	private static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof ViewGroup && !(root instanceof WebView))
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	private static HTML5WebView webView(Activity browser) {
		return views(browser.getWindow().getDecorView(), HTML5WebView.class).get(0);
	}

	/**
	 * Clicks every button with that label, then runs the main looper so work the click posted is
	 * done.
	 */
	private static void click(Activity browser, String label) {
		for (Button button : views(browser.getWindow().getDecorView(), Button.class))
			if (label.equals(button.getText().toString()))
				button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void share(Activity browser, String option) {
		click(browser, "Share");
		// The browser's own share dialog is titled Share With, unlike the panel's Share Option.
		assertEquals("Share With", shadowOf(dialog()).getTitle().toString());
		shadowOf(dialog()).clickOnItem(Arrays.asList(shadowOf(dialog()).getItems()).indexOf(option));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<ShadowContentResolver.InsertStatement> inserts(Activity activity) {
		return shadowOf(activity.getContentResolver()).getInsertStatements();
	}

	@Test
	public void loadUrlOpensThePageWithTheBarsAsked() {
		Activity browser = open(PAGE, false, true, true);
		assertEquals(PAGE, shadowOf(webView(browser)).getLastLoadedUrl());
		assertTrue(webView(browser).getSettings().getJavaScriptEnabled());
		List<String> labels = new ArrayList<String>();
		for (Button button : views(browser.getWindow().getDecorView(), Button.class))
			labels.add(button.getText().toString());
		assertEquals(Arrays.asList("Done", "Save", "Share"), labels);
		// With no bars asked for, only Done remains.
		assertEquals(1, views(open(PAGE, false, false, false).getWindow().getDecorView(), Button.class).size());
	}

	@Test
	public void controlsShowTheirIconsAndDriveThePage() {
		Activity browser = open(PAGE, true, false, false);
		List<ImageButton> controls = views(browser.getWindow().getDecorView(), ImageButton.class);
		assertEquals(3, controls.size());
		ShadowWebView page = shadowOf((WebView) webView(browser));
		page.pushEntryToHistory(PAGE);
		page.pushEntryToHistory(PAGE + "/next");
		// The buttons are clicked in the order 0, 2, 1, and each must show a loaded bitmap icon;
		// the counts below expect one reload, one forward and one back.
		for (int i : new int[] { 0, 2, 1 }) {
			assertNotNull(((BitmapDrawable) controls.get(i).getDrawable()).getBitmap());
			controls.get(i).performClick();
		}
		assertEquals(1, page.getReloadInvocations());
		assertEquals(1, page.getGoForwardInvocations());
		assertEquals(1, page.getGoBackInvocations());
	}

	@Test
	public void doneTellsTheGameAndBringsUnityBack() {
		Activity browser = open(PAGE, false, false, false);
		click(browser, "Done");
		// Done sends onClose with an empty message.
		UnityHost.assertBackInUnity(browser, "Game.onClose: ");
	}

	@Test
	public void savedFavouritesGoToTheGameAsNameAndUrl() {
		Activity browser = open(PAGE, false, false, true);
		for (String name : new String[] { "A", "B" }) {
			click(browser, "Save");
			views(dialog().getWindow().getDecorView(), EditText.class).get(0).setText(name);
			dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		browser.onBackPressed();
		// Both favourites go out in one onSave message on close, after onClose, each as name>url,
		// joined by >.
		assertEquals(Arrays.asList("Game.onClose: ", "Game.onSave: A>" + PAGE + ">B>" + PAGE), sent());
	}

	@Test
	public void favouritesNameIsCutToOneLineOf62AndOkNeedsAName() {
		String longPage = "http://news.example/" + "x".repeat(80);
		click(open(longPage, false, false, true), "Save");
		assertEquals("Save to Favorites", shadowOf(dialog()).getTitle().toString());
		EditText name = views(dialog().getWindow().getDecorView(), EditText.class).get(0);
		// A long URL is offered as a name cut to its first 62 characters.
		assertEquals(longPage.substring(0, 62), name.getText().toString());
		name.setText("My\nPage\n");
		// Line breaks, typed or pasted, are dropped from the name.
		assertEquals("MyPage", name.getText().toString());
		name.setText("");
		// OK is the negative button here, and it is disabled while the name is empty.
		assertFalse(dialog().getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
		name.setText("x");
		assertTrue(dialog().getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
	}

	@Test
	public void shareSendsThePageByEmailAndTextAndAsksForLoginWithoutTheApp() {
		Activity browser = open(PAGE, false, true, false);
		share(browser, "Email");
		Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", email.getType());
		assertEquals("Look\r\n" + PAGE, email.getStringExtra(Intent.EXTRA_TEXT));
		share(browser, "Text");
		assertEquals("Look\r\n" + PAGE, nextStarted().getStringExtra("sms_body"));
		share(browser, "Twitter");
		// No Twitter app is registered, so Twitter asks for login, and OK reopens the share
		// dialog.
		assertEquals("Login Required", shadowOf(dialog()).getTitle().toString());
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Share With", shadowOf(dialog()).getTitle().toString());
		assertTrue(dialog().isShowing());
	}

	@Test
	public void shareToGalleryWritesThePageAsPngAndAddsItToTheMediaStore() {
		Activity browser = open(PAGE, false, true, false);
		share(browser, "Gallery");
		File png = new File(Environment.getExternalStorageDirectory(), "http:__news.example_today.png");
		assertTrue(png.length() > 0);
		ContentValues values = inserts(browser).get(0).getContentValues();
		assertEquals(png.getAbsolutePath(), values.getAsString(MediaStore.Images.ImageColumns.DATA));
		assertEquals("image/png", values.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));
		share(browser, "Email");
		Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		// After the Gallery save, Email sends image/png rather than the text/plain seen without
		// it.
		assertEquals("image/png", email.getType());
	}

	@Test
	public void shareToPrintPrintsThePageAsAppNameDocument() {
		share(open(PAGE, false, true, false), "Print");
		// The job name is the app name followed by _Document.
		assertEquals(Arrays.asList("Welrevan_Document"), RecordingPrintManager.names);
	}

	private String serveImage() throws Exception {
		// A zero latch lets the server reply at once.
		server = UnityHost.serveImage(new CountDownLatch(0));
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void longPress(WebView page, int type, String url) {
		// The shadow's hit-test result is what HTML5WebView's long-click listener reads.
		shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(type, url));
		// WebView hands a long press to its provider, which calls the view's long-click listener.
		shadowOf(page).getOnLongClickListener().onLongClick(page);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pressOk() {
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void longPressOnAnImageSavesItToStorageAndTheMediaStore() throws Exception {
		String url = serveImage() + "/images/pic.png";
		Activity browser = open(PAGE, false, false, false);
		// An image long press asks Save Image?; after OK the save completes off the main thread,
		// so the insert is waited for.
		longPress(webView(browser), WebView.HitTestResult.IMAGE_TYPE, url);
		assertEquals("Save Image?", shadowOf(dialog()).getMessage().toString());
		pressOk();
		UnityHost.waitFor(() -> !inserts(browser).isEmpty());
		// The file is named by the URL's last path segment, pic.png, and must hold exactly the
		// served bytes.
		File saved = new File(Environment.getExternalStorageDirectory(), "pic.png");
		assertArrayEquals(Files.readAllBytes(Paths.get("StreamingAssets/AndroidImages/ic_menu_back.png")),
				Files.readAllBytes(saved.toPath()));
		assertEquals(saved.getAbsolutePath(), inserts(browser).get(0).getContentValues().getAsString(MediaStore.Images.Media.DATA));
		assertEquals("image/png", inserts(browser).get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
	}

	@Test
	public void longPressElsewhereOrOnAnImageNamedOutOfStorageSavesNothing() throws Exception {
		String server = serveImage();
		Activity browser = open(PAGE, false, false, false);
		longPress(webView(browser), WebView.HitTestResult.SRC_ANCHOR_TYPE, server + "/link.html");
		// A link that is not an image reaches no handler, so no dialog appears.
		assertNull(dialog());
		// A URL ending in .. gives the file name ..; the save is refused with an error logged
		// under Unity, and nothing is inserted.
		longPress(webView(browser), WebView.HitTestResult.IMAGE_TYPE, server + "/images/..");
		pressOk();
		UnityHost.waitFor(() -> UnityHost.logged("Unity").contains("Invalid file name: .."));
		assertTrue(inserts(browser).isEmpty());
	}

	@Test
	public void aPagesFullScreenViewShowsOverThePageUntilHidden() {
		HTML5WebView page = webView(open(PAGE, false, false, false));
		View video = new View(page.getContext());
		final int[] hidden = { 0 };
		shadowOf((WebView) page).getWebChromeClient().onShowCustomView(video, () -> hidden[0]++);
		// The full-screen view sits in the container, whose parent is the layout from getLayout.
		assertSame(page.getLayout(), video.getParent().getParent());
		assertEquals(View.VISIBLE, ((View) video.getParent()).getVisibility());
		assertEquals(View.GONE, page.getVisibility());
		page.hideCustomView();
		assertNull(video.getParent());
		assertEquals(View.VISIBLE, page.getVisibility());
		// Hiding runs the page's callback exactly once.
		assertEquals(1, hidden[0]);
	}
}
