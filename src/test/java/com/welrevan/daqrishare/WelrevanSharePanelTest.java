/*
 * Tests the share panel from the game's side. Each test starts UnityHost and opens the panel with
 * createSharePanel and a seven-bit option mask. It then picks an item and checks the intent
 * started, the media store insert, the recorded print job or the message the game is sent. Apps
 * are faked by adding resolve entries to the package manager, so only options an installed app can
 * serve appear. Some tests lower Build.VERSION.SDK_INT to reach the old-platform paths.
 */
package com.welrevan.daqrishare;

import static com.welrevan.UnityHost.nextStarted;
import static com.welrevan.UnityHost.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;
import com.welrevan.UnityHost;
import com.welrevan.daqriprint.RecordingPrintManager;
import com.welrevan.daqriweb.WelrevanWebviewActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingPrintManager.class)
public class WelrevanSharePanelTest {
	/**
	 * All seven option bits set: 127 = 0b1111111.
	 */
	private static final int ALL = 127;
	private final String image = "StreamingAssets/AndroidImages/ic_menu_back.png";
	private Activity unity;
	private WelrevanSharePanel panel;
	private HttpServer server;

	@Before
	public void setUp() {
		unity = UnityHost.start();
		panel = new WelrevanSharePanel();
		RecordingPrintManager.names.clear();
		RecordingPrintManager.attributes.clear();
	}

	@After
	public void restoreSdk() {
		// SDK_INT is static, so a value set by one test would leak into the next; it is put back
		// to 35 after each test.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		if (server != null)
			server.stop(0);
	}

	/**
	 * Registers a fake app that resolves intent, with package packageName and an activity named
	 * packageName.Share, so the panel sees it as installed.
	 */
	private void install(String packageName, Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Share";
		shadowOf(unity.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	private void installSms() {
		install("com.example.sms", new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms"));
	}

	/**
	 * Opens the panel for game object Game, callback onShare and event 7, then runs the main
	 * looper so the dialog is showing; the result is null when no dialog was shown.
	 */
	private AlertDialog open(int options, String imagePath, String mediaUrl) {
		panel.createSharePanel("Game", "onShare", "http://c.example/page", "Hi", "Subject", "a@b.example", imagePath,
				options, UnityHost.resPath(), mediaUrl, 7);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private List<CharSequence> items(AlertDialog dialog) {
		return Arrays.asList(shadowOf(dialog).getItems());
	}

	/** Opens the panel with everything that can work here and picks one item by its label. */
	private void choose(String option) {
		// An SMS app makes Text available, and a real image path and media URL make Gallery and
		// Pinterest appear.
		installSms();
		AlertDialog dialog = open(ALL, image, "http://m.example/pic.png");
		shadowOf(dialog).clickOnItem(items(dialog).indexOf(option));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ContentValues lastInsert() {
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(unity.getContentResolver()).getInsertStatements();
		// Every insert the panel makes must go to the external images table.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(inserts.size() - 1).getUri());
		return inserts.get(inserts.size() - 1).getContentValues();
	}

	@Test
	public void createSharePanelShowsTheChosenOptionsInOrder() {
		// 37 = 1 + 4 + 32 sets the first, third and sixth option bits, which give Facebook, Email
		// and Gallery in that order.
		AlertDialog dialog = open(37, image, "");
		assertTrue(dialog.isShowing());
		assertEquals("Share Option", shadowOf(dialog).getTitle().toString());
		assertEquals(Arrays.asList("Facebook", "Email", "Gallery"), items(dialog));
	}

	@Test
	public void optionsThatCannotWorkAreLeftOutAndAnEmptyMaskShowsNothing() {
		// A blank image path and a null media URL drop Gallery and Pinterest, and with no SMS app
		// Text is dropped as well; Print stays at SDK level 35.
		assertEquals(Arrays.asList("Facebook", "Twitter", "Email", "Print"), items(open(ALL, " ", null)));
		installSms();
		assertEquals(Arrays.asList("Facebook", "Twitter", "Email", "Text", "Print", "Gallery", "Pinterest"),
				items(open(ALL, image, "http://m.example/pic.png")));
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
		assertFalse(items(open(ALL, image, "http://m.example/pic.png")).contains("Print"));
		// Reset so the null below means no dialog was shown, not an older one left over.
		ShadowAlertDialog.reset();
		// 128 sets only a bit above the seven options, so no item is listed and no dialog appears.
		assertNull(open(128, image, "http://m.example/pic.png"));
	}

	@Test
	public void emailSendsMessageContentAndImage() {
		choose("Email");
		// The started intent wraps the email intent in EXTRA_INTENT.
		Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("image/png", email.getType());
		assertArrayEquals(new String[] { "a@b.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Subject", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hi\r\nhttp://c.example/page", email.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(new java.io.File(image)), email.getParcelableExtra(Intent.EXTRA_STREAM));
		// The game hears the choice as an array of the option label and the event ID.
		assertEquals(Arrays.asList("Game.onShare: [\"Email\", \"7\"]"), sent());
	}

	@Test
	public void twitterGoesToTheFirstListedAppThatIsInstalled() {
		// Both apps answer plain-text sends, yet com.twidroid.pro must win though it was installed
		// second, so the panel's own list decides, not install order.
		install("com.thedeck.android", new Intent(Intent.ACTION_SEND).setType("text/plain"));
		install("com.twidroid.pro", new Intent(Intent.ACTION_SEND).setType("text/plain"));
		choose("Twitter");
		Intent share = nextStarted();
		assertEquals("com.twidroid.pro", share.getPackage());
		assertEquals("image/png", share.getType());
		// For Twitter, message and URL are joined by two spaces, unlike the CRLF used for email
		// and text.
		assertEquals("Hi  http://c.example/page", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Arrays.asList("Game.onShare: [\"Twitter\", \"7\"]"), sent());
	}

	@Test
	public void facebookWithoutTheAppAsksForLoginAndOkReopensThePanel() {
		choose("Facebook");
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Login Required", shadowOf(login).getTitle().toString());
		assertEquals("Please login to Facebook on your device to share content.", shadowOf(login).getMessage().toString());
		// The neutral button is OK here; it reopens the share panel and sends nothing to the game.
		login.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Share Option", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(sent().isEmpty());
	}

	@Test
	public void textOpensTheSmsApp() {
		choose("Text");
		Intent sms = nextStarted();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("Hi\r\nhttp://c.example/page", sms.getStringExtra("sms_body"));
		assertEquals(Arrays.asList("Game.onShare: [\"Text\", \"7\"]"), sent());
	}

	@Test
	public void galleryPutsTheImageInTheMediaStore() {
		choose("Gallery");
		assertEquals(new java.io.File(image).getAbsolutePath(), lastInsert().getAsString(MediaStore.Images.Media.DATA));
		assertEquals(Arrays.asList("Game.onShare: [\"Gallery\", \"7\"]"), sent());
	}

	@Test
	public void printPrintsTheImageFittedInPortrait() throws Exception {
		choose("Print");
		UnityHost.waitFor(() -> !RecordingPrintManager.names.isEmpty());
		assertEquals(Arrays.asList("Welrevan"), RecordingPrintManager.names);
		assertTrue(RecordingPrintManager.attributes.get(0).getMediaSize().isPortrait());
	}

	@Test
	public void printFetchesANetworkImageOffTheMainThread() throws Exception {
		// The latch holds the server's reply until the test has checked that the main thread
		// printed nothing.
		CountDownLatch reply = new CountDownLatch(1);
		server = UnityHost.serveImage(reply);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png";
		AlertDialog dialog = open(ALL, url, "");
		shadowOf(dialog).clickOnItem(items(dialog).indexOf("Print"));
		// The click and this direct call both ask for a print, hence two jobs awaited below.
		panel.printImage(url);
		shadowOf(Looper.getMainLooper()).idle();
		// Android refuses network access on the main thread, so nothing may be fetched there.
		assertTrue(RecordingPrintManager.names.isEmpty());
		reply.countDown();
		// Once the reply is released, both background fetches finish and each records one job.
		UnityHost.waitFor(() -> RecordingPrintManager.names.size() == 2);
	}

	@Test
	public void pinterestOpensTheBrowserAtTheCreatePinUrl() {
		choose("Pinterest");
		Intent browser = nextStarted();
		assertEquals(WelrevanWebviewActivity.class.getName(), browser.getComponent().getClassName());
		// The create-pin URL carries the page, the media URL and the message, each URL-encoded.
		assertEquals("http://www.pinterest.com/pin/create/button/?url=http%3A%2F%2Fc.example%2Fpage"
				+ "&media=http%3A%2F%2Fm.example%2Fpic.png&description=Hi", browser.getStringExtra("shareStr"));
		assertEquals(7, browser.getIntExtra("intID", 0));
	}

	@Test
	public void cancelAndBackKeyTellTheGame() {
		AlertDialog dialog = open(ALL, image, "");
		// Cancel and back both close the panel but send different messages: the neutral button
		// sends an object to sharePanelCancelled, and back sends a Cancel array to onShare.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		open(ALL, image, "").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Arrays.asList("Game.sharePanelCancelled: {\"type\":\"sharePanel\",\"eventID\":\"7\"}",
				"Game.onShare: [\"Cancel\", \"7\"]"), sent());
	}

	@Test
	public void sendEmailCarriesAnAttachmentAndHtml() {
		open(ALL, image, "");
		panel.sendEmail("Game", "onMail", "a@b.example", "S", "<b>bold</b>", true, image, "image/png");
		Intent email = nextStarted();
		assertArrayEquals(new String[] { "a@b.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("image/png", email.getType());
		assertEquals(Uri.fromFile(new java.io.File(image)), email.getParcelableExtra(Intent.EXTRA_STREAM));
		// With the HTML flag, the text extra is a Spanned built from the markup, whose plain text
		// is just bold.
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT) instanceof Spanned);
		assertEquals("bold", email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		// Without HTML and with no image path, the type falls back to text/plain and the markup is
		// sent unchanged.
		panel.sendEmail("Game", "onMail", "a@b.example", "S", "<b>plain</b>", false, "", null);
		email = nextStarted();
		assertEquals("text/plain", email.getType());
		assertEquals("<b>plain</b>", email.getStringExtra(Intent.EXTRA_TEXT));
		// The event ID 7 comes from the panel opened at the start of the test, since sendEmail
		// takes none.
		assertEquals(Arrays.asList("Game.onMail: [\"Email\", \"7\"]", "Game.onMail: [\"Email\", \"7\"]"), sent());
	}

	@Test
	public void sendSmsReportsTextOrWhyItCannot() {
		installSms();
		panel.sendSMS("Game", "onSms", "hello");
		assertEquals("hello", nextStarted().getStringExtra("sms_body"));
		// With activity checking on, starting an intent that no app resolves throws, as it would
		// on a device.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(unity.getPackageManager()).removeResolveInfosForIntent(
				new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms"), "com.example.sms");
		panel.sendSMS("Game", "onSms", "hello");
		shadowOf(Looper.getMainLooper()).idle();
		// No panel was opened in this test, so the event ID is null; the second message carries
		// the failure text.
		assertEquals("Game.onSms: [\"Text\", \"null\"]", sent().get(0));
		assertTrue(sent().get(1).startsWith("Game.onSms: Cannot send text: "));
	}

	@Test
	public void placeInGalleryAddsThePng() {
		panel.placeInGallery(image);
		assertEquals(new java.io.File(image).getAbsolutePath(), lastInsert().getAsString(MediaStore.Images.Media.DATA));
		assertEquals("image/png", lastInsert().getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));
	}

	@Test
	public void printImageTakesAPathOrAUrl() throws Exception {
		panel.printImage(image);
		panel.printImage(UnityHost.resPath() + "/AndroidImages/ic_menu_back.png");
		UnityHost.waitFor(() -> RecordingPrintManager.names.size() == 2);
	}

	@Test
	public void printImageBelowApi19ShowsAnAlert() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
		panel.printImage(image);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Higher Android Version Required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(RecordingPrintManager.names.isEmpty());
		// Below API 19, print is reported unavailable and an alert is shown instead of a job.
		assertFalse(panel.isPrintAvailable());
	}

	@Test
	public void availabilityFollowsTheInstalledApps() {
		// With no apps registered, email and SMS are unavailable, while print is available at SDK
		// 35 without any app.
		assertFalse(panel.isEmailAvailable());
		assertFalse(panel.isSMSAvailable());
		assertTrue(panel.isPrintAvailable());
		install("com.example.mail", new Intent(Intent.ACTION_SEND).setType("text/plain"));
		installSms();
		assertTrue(panel.isEmailAvailable());
		assertTrue(panel.isSMSAvailable());
	}
}
