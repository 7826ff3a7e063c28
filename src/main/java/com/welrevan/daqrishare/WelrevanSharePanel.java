/*
 * Shows a native share dialog for a Unity game and reports each outcome to a named Unity
 * GameObject through UnityPlayer.UnitySendMessage. createSharePanel takes a bit mask of share
 * targets and probes the device for Facebook and Twitter apps and an SMS handler. It then stores
 * the share text, image path and media URL in fields and opens a list dialog of the targets that
 * pass its filter. Picking an item runs processIntent, which reads those fields to launch an
 * email, social, SMS, gallery, print or Pinterest flow. The public sendEmail, sendSMS, printImage
 * and placeInGallery can also be called directly with their own arguments.
 */
package com.welrevan.daqrishare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;

import com.welrevan.daqriprint.WelrevanPrintManager;
import com.welrevan.daqriweb.WelrevanWebviewActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WelrevanSharePanel {
	/**
	 * Marker stored in packages when no matching app was found; shareSocial checks for it to show
	 * the login alert instead of launching an intent.
	 */
	private static final String NO_PACKAGE = "None";

	private Activity unityActivity;
	private AlertDialog myShareDialog;
	private AlertDialog myAlertDialog;
	private ArrayList<String> buttons;
	private String myShareService;
	/**
	 * Static, so it is shared by every panel instance: the text/plain ACTION_SEND handlers found
	 * by the latest createOptionPackages call, searched by findPackage.
	 */
	private static List<ResolveInfo> list;
	/**
	 * Also static; maps Facebook and Twitter to the installed package chosen for each, or to
	 * NO_PACKAGE. It is rebuilt on every createSharePanel, so it reflects only the apps present at
	 * that moment.
	 */
	private static HashMap<ShareOption, String> packages;
	private String myDestEmail;

	private String myShareSubject;
	private String myShareContent;
	private String myShareMessage;
	private String myUnityGameObject;
	private String myUnityCallbackMethod;
	private String myImagePath;
	/**
	 * Targets actually shown in the dialog, in the same order as buttons, so a dialog item index
	 * selects the matching entry here.
	 */
	private ShareOption[] myOptions;
	/**
	 * Event ID from the last createSharePanel, echoed in every callback; the public sendEmail and
	 * sendSMS also use this stored value rather than an argument.
	 */
	private String strID;
	private String myResPath, myMediaURL;

	/**
	 * Each constant except None owns one bit, so a caller ORs values into one int to request
	 * several targets.
	 */
	private enum ShareOption {
		None(0), Facebook(1), Twitter(2), Email(4), Text(8), Print(16), Gallery(
				32), Pinterest(64);
		private int value;

		private ShareOption(int value) {
			this.value = value;
		}

		/**
		 * True when this constant's bit is set in val; None has value 0, so it never matches.
		 */
		public boolean containsValue(int val) {
			return (value & val) > 0;
		}

		/**
		 * Returns the set bits as constants in declaration order; for example 5 (Facebook 1 |
		 * Email 4) gives [Facebook, Email], and bits above 64 are ignored.
		 */
		public static ShareOption[] getOptions(int val) {
			ArrayList<ShareOption> optionList = new ArrayList<ShareOption>();
			ShareOption[] options = values();

			for (int i = 0; i < options.length; i++) {
				if (options[i].containsValue(val)) {
					optionList.add(options[i]);
				}
			}
			return optionList.toArray(new ShareOption[optionList.size()]);

		}
	}

	public WelrevanSharePanel() {
		// Captured once; every dialog, intent and package query below goes through this activity.
		unityActivity = UnityPlayer.currentActivity;
	}

	public void createSharePanel(final String game,
			final String callbackMethod, final String content,
			final String message, final String subject, final String email,
			final String image, final int options, final String resPath,
			final String mediaUrl, final int intID) {

		// Posted to the UI thread because the dialogs built here must be created there.
		unityActivity.runOnUiThread(new Runnable() {
			public void run() {

				// Runs first so packages is filled before a Facebook or Twitter choice can reach
				// shareSocial.
				createOptionPackages();

				ShareOption[] sentOptions = ShareOption.getOptions(options);

				// Nothing is stored when the mask selects no target, so the previous panel's
				// fields stay as they were.
				if (sentOptions.length <= 0) {
					return; // no options and this isn't viable
				}

				// These fields are read later, when the user picks an item, so they must be set
				// before the dialog is shown.
				myShareContent = content;
				myShareMessage = message;
				myUnityGameObject = game;
				myShareSubject = subject;
				myUnityCallbackMethod = callbackMethod;
				myDestEmail = email;
				myImagePath = image;
				myResPath = resPath;
				myMediaURL = mediaUrl;
				strID = String.valueOf(intID);

				List<ShareOption> filteredOptions = new ArrayList<ShareOption>();
				for (int i = 0; i < sentOptions.length; i++) {
					// Keeps a target unless it fails its own check: Gallery needs a non-blank
					// image path, Print needs API 19 or later, Text needs an SMS handler, and
					// Pinterest needs a non-blank media URL. Email, Facebook and Twitter always
					// pass; a missing social app is handled only after it is picked.
					if ((sentOptions[i] != ShareOption.Gallery || (myImagePath != null && !myImagePath
							.trim().equals("")))
							&& (sentOptions[i] != ShareOption.Print || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
							&& (sentOptions[i] != ShareOption.Text || isSMSAvailable())
							&& (sentOptions[i] != ShareOption.Pinterest || (myMediaURL != null && !myMediaURL
									.trim().equals("")))) {
						filteredOptions.add(sentOptions[i]);
					}
				}

				// If every target was filtered out, the dialog still opens, with an empty list and
				// only the Cancel button.
				myOptions = new ShareOption[filteredOptions.size()];
				filteredOptions.toArray(myOptions);

				// Share option 1 or more
				// then create a popup window for the options available
				createShareDialog();
			}
		});

	}

	/**
	 * Probes for any activity that accepts a plain-text ACTION_SEND; extras play no part in intent
	 * resolution, so only the action and type decide the result.
	 */
	public boolean isEmailAvailable() {

		PackageManager packageManager = unityActivity.getPackageManager();
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");

		emailIntent.putExtra(Intent.EXTRA_EMAIL, "abc@email.com");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Test");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "Text test");

		List<ResolveInfo> slist = packageManager.queryIntentActivities(
				emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
		return slist.size() > 0;
	}

	/**
	 * Uses the same action and MIME type that SendText and sendSMS launch, so a true result means
	 * that intent will resolve.
	 */
	public boolean isSMSAvailable() {
		PackageManager packageManager = unityActivity.getPackageManager();

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("sms_body", "test");
		intent.setType("vnd.android-dir/mms-sms");

		List<ResolveInfo> slist = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return slist.size() > 0;
	}

	public boolean isPrintAvailable() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
	}

	/**
	 * Driven by its own arguments, except that the callback carries the event ID from the last
	 * createSharePanel. Unlike the private sendEmail, it starts the intent without a chooser.
	 */
	public void sendEmail(final String GO, final String CB, final String Dest,
			final String subject, final String message, final boolean isHTML,
			final String filePathToAttachment,
			final String attachmentMimeType) {

		unityActivity.runOnUiThread(new Runnable() {
			public void run() {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

				if (filePathToAttachment != null
						&& !filePathToAttachment.trim().equals("")) {
					emailIntent.setType(attachmentMimeType);
					Uri uri = Uri.fromFile(new File(filePathToAttachment));
					emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
				} else {
					emailIntent.setType("text/plain");
				}

				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { Dest });
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				// When isHTML is set, the message is converted to styled text with Html.fromHtml
				// before going into EXTRA_TEXT.
				emailIntent.putExtra(Intent.EXTRA_TEXT, isHTML ? Html
						.fromHtml(message) : message);

				unityActivity.startActivity(emailIntent);

				// Reported as sent once the mail app has been started; the user may still discard
				// the draft.
				UnityPlayer.UnitySendMessage(GO, CB,
						createJsonArrayForCallback("Email", strID));
			}
		});

	}

	/**
	 * Adds a MediaStore row that points at the existing file by its path. The file is not copied,
	 * and its type is always recorded as image/png.
	 */
	public void placeInGallery(String filePath) {
		ContentValues values = new ContentValues();
		File file = new File(filePath);
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");

		ContentResolver cr = unityActivity.getContentResolver();
		cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Below API 19 only an explanatory dialog is shown and no callback is sent. Otherwise the
	 * bitmap is loaded on a new thread and handed back to the UI thread for printing.
	 */
	public void printImage(final String imagepath) {
		unityActivity.runOnUiThread(new Runnable() {

			public void run() {
				// Print API requires API level 19 and above
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					// throw alert dialogue if version doesn't match
					if (myAlertDialog != null) {
						myAlertDialog.cancel();
						myAlertDialog = null;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(
							unityActivity);
					builder.setTitle("Higher Android Version Required");
					builder.setIcon(0);
					builder.setMessage("You require an device that supports "
							+ "Android version 4.4.2 or above");
					builder.setNeutralButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();

								}
							});

					myAlertDialog = builder.create();
					myAlertDialog.setCanceledOnTouchOutside(false);
					myAlertDialog.show();
				} else {
					// A URL is fetched off the UI thread, where Android refuses network access.
					new Thread(new Runnable() {
						public void run() {
							// May be null when loading or decoding fails, since loadBitmap catches
							// the exception and returns null.
							final Bitmap bitmap = loadBitmap(imagepath);
							unityActivity.runOnUiThread(new Runnable() {
								public void run() {
									WelrevanPrintManager.PrintImage(unityActivity, bitmap);
								}
							});
						}
					}).start();
				}
			}
		});

	}

	/**
	 * Success is reported as a two-element array string, but a missing SMS app is reported to the
	 * same callback as a plain error string.
	 */
	public void sendSMS(final String GO, final String CB, final String msg) {

		unityActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					sendIntent.putExtra("sms_body", msg);
					sendIntent.setType("vnd.android-dir/mms-sms");
					unityActivity.startActivity(sendIntent);

					UnityPlayer.UnitySendMessage(GO, CB,
							createJsonArrayForCallback("Text", strID));

				} catch (ActivityNotFoundException ex) {

					UnityPlayer.UnitySendMessage(GO, CB,
							"Cannot send text: " + ex.getMessage());
				}
			}
		});

	}

	/**
	 * Any panel still open is cancelled first, so this instance keeps at most one share dialog.
	 */
	private void createShareDialog() {

		if (myShareDialog != null) {
			myShareDialog.cancel();
			myShareDialog = null;
		}

		if (buttons == null)
			buttons = new ArrayList<String>();

		buttons.clear();

		for (int i = 0; i < myOptions.length; i++) {
			// Item labels are the enum constant names, such as "Facebook".
			buttons.add("" + myOptions[i]);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(unityActivity);
		builder.setTitle("Share Option");
		builder.setIcon(0);
		builder.setItems(buttons.toArray(new String[buttons.size()]),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the item index; it is valid for myOptions because buttons was
						// built from that array in the same order.
						processIntent(which);
					}
				});
		builder.setNeutralButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();

						// The Cancel button reports to the fixed method sharePanelCancelled with a
						// type/eventID object, not to the caller's callback method.
						String strJSON = "{\"type\":\"sharePanel\",\"eventID\":strID}";
						JSONObject jso = new JSONObject();
						try {
							jso.put("type", "sharePanel");
							jso.put("eventID", strID);
							strJSON = jso.toString();
						} catch (JSONException e) {
							e.printStackTrace();
						}

						UnityPlayer.UnitySendMessage(myUnityGameObject,
								"sharePanelCancelled", strJSON);
					}
				});

		myShareDialog = builder.create();

		myShareDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// The Back key instead reports "Cancel" to the caller's own callback method.
				// Returning false still lets the system handle the key.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.cancel();
					UnityPlayer.UnitySendMessage(myUnityGameObject,
							myUnityCallbackMethod,
							createJsonArrayForCallback("Cancel", strID));
				}
				return false;
			}
		});

		myShareDialog.setCanceledOnTouchOutside(false);
		myShareDialog.show();

	}
	
	private String createJsonArrayForCallback(String result, String id) {
		// Builds the callback string by concatenation; for example ("Email", "7") gives ["Email",
		// "7"].
		return "[\"" + result + "\", \"" + id + "\"]";
	}
	
	/**
	 * Shown when a picked social app is missing; its Ok button reopens the share dialog so the
	 * user can choose another target.
	 */
	private void createAlertDialog(final String info) {

		if (myAlertDialog != null) {
			myAlertDialog.cancel();
			myAlertDialog = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(unityActivity);
		builder.setTitle("Login Required");
		builder.setIcon(0);
		builder.setMessage("Please login to " + info
				+ " on your device to share content.");
		builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				myShareDialog.show();
			}
		});
		myAlertDialog = builder.create();
		myAlertDialog.setCanceledOnTouchOutside(false);
		myAlertDialog.show();

	}

	/**
	 * choice indexes myOptions; each branch reads the fields stored by createSharePanel.
	 */
	private void processIntent(final int choice) {
		ShareOption shareOption = myOptions[choice];
		Log.i("WelrevanSharePanel",
				"choice = " + Integer.toString(choice) + ", myOptions.length = "
						+ Integer.toString(myOptions.length));
		Log.i("WelrevanSharePanel", "shareOption = " + shareOption.toString());
		switch (shareOption) {
		case Email:
			sendEmail();
			break;
		case Facebook:
		case Twitter:
			shareSocial(shareOption);
			break;
		case Text:
			SendText();
			break;
		case Print:

			printImage();

			break;
		case Gallery: {
			placeInGallery();
			break;
		}
		case Pinterest: {
			sendToPinterest();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * A non-blank image path makes this an image/png attachment mail; otherwise it is plain text.
	 */
	private void sendEmail() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		
        //Determine whether to load the image (if there is one) as an email Attachment.
        boolean isAttachmentEmail = (myImagePath != null) && (!myImagePath
                .trim().equals(""));
        if (isAttachmentEmail) {
            emailIntent.setType("image/png");
            Uri uri = Uri.fromFile(new File(myImagePath));
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

        } else {	
            emailIntent.setType("text/plain");
        }

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { myDestEmail });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, myShareSubject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, myShareMessage
				+ "\r\n" +
                myShareContent); // added an extra line in between

		// Wrapped in a chooser so the user picks the mail app. The callback is sent right after
		// starting it, not after the mail is sent.
		unityActivity.startActivity(Intent.createChooser(emailIntent,
				"Send Email"));

		UnityPlayer.UnitySendMessage(myUnityGameObject, myUnityCallbackMethod,
				createJsonArrayForCallback("Email", strID));
	}

	private void shareSocial(ShareOption shareOption) {
		// Only Facebook and Twitter are keys in packages, matching the only two options routed
		// here.
		String packageName = packages.get(shareOption);

		if (packageName.equals(NO_PACKAGE)) {			
			// if package is none then throw up a alert dialog....
			createAlertDialog("" +shareOption);
		} else {
			// The service name for the callback comes from the package name: any package
			// containing "facebook" counts as Facebook, every other one as Twitter.
			if(packageName.contains("facebook")) {
				myShareService = "Facebook";
			}
			else {
				myShareService = "Twitter";
			}	
					
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			// Targeting the package skips the system chooser and opens that app directly.
			shareIntent.setPackage(packageName);
			if (myImagePath != null && !myImagePath.trim().equals("")) {
				shareIntent.setType("image/png");
				shareIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(new File(myImagePath)));
			} else {
				shareIntent.setType("text/plain");
			}

			shareIntent.putExtra(Intent.EXTRA_SUBJECT, myShareSubject);
			shareIntent.putExtra(Intent.EXTRA_TEXT, myShareMessage + "  "
					+ myShareContent);
			unityActivity.startActivity(shareIntent);
			UnityPlayer.UnitySendMessage(myUnityGameObject,
					myUnityCallbackMethod,
					createJsonArrayForCallback(myShareService, strID));
		}
	}

	private void SendText() {
		try {
			Intent smsIntent = new Intent(Intent.ACTION_VIEW);	
			smsIntent.putExtra("sms_body", myShareMessage
					+ "\r\n" +
                    myShareContent); // added an extra line in between 
			// When an image path is given, it is added as EXTRA_STREAM on the SMS intent.
			if (myImagePath != null && !myImagePath.trim().equals("")) {
				smsIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(new File(myImagePath)));
			}
			smsIntent.setType("vnd.android-dir/mms-sms");
			unityActivity.startActivity(smsIntent);

			UnityPlayer.UnitySendMessage(myUnityGameObject,
					myUnityCallbackMethod,
					createJsonArrayForCallback("Text", strID));

		} catch (ActivityNotFoundException ex) {

			UnityPlayer.UnitySendMessage(myUnityGameObject,
					myUnityCallbackMethod, "Cannot send text: "
							+ ex.getMessage());
		}
	}

	/**
	 * Reached only when myImagePath is non-blank, because the filter in createSharePanel drops
	 * Gallery otherwise.
	 */
	private void placeInGallery() {
		// Save it to the gallery
		ContentValues values = new ContentValues();
		File file = new File(myImagePath);

		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");

		ContentResolver cr = unityActivity.getContentResolver();
		cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		UnityPlayer.UnitySendMessage(myUnityGameObject, myUnityCallbackMethod,
				createJsonArrayForCallback("Gallery", strID));
	}

	private void printImage() {
		// The public printImage loads the image off the UI thread, where Android refuses network access.
		printImage(myImagePath);
	}

	private void sendToPinterest() {
		unityActivity.runOnUiThread(new Runnable() {

			public void run() {
				try {
					// The pin link uses the share content as the page url, the media URL as the
					// image and the message as the description, each URL-encoded as UTF-8.
					String url = String.format("http://www.pinterest.com/pin/create/button/?url=%s&media=%s&description=%s",
							URLEncoder.encode(myShareContent, "utf-8"),
							URLEncoder.encode(myMediaURL, "utf-8"),
							URLEncoder.encode(myShareMessage, "utf-8")); //description

					// The web view is initialised with the resource path and then loads the pin
					// page; results go to the panel's own callback method and event ID.
					WelrevanWebviewActivity.Init(myResPath);
					WelrevanWebviewActivity.LoadURL(url, "", true, false, false, 0,
							myUnityGameObject, myUnityCallbackMethod, "", Integer.valueOf(strID));
				} catch (UnsupportedEncodingException e) {
					UnityPlayer.UnitySendMessage(myUnityGameObject,
							myUnityCallbackMethod, "Error: " + e.getMessage());
				}
			}
		});
	}

	private void createOptionPackages() {
		// Reuses the static map but clears it, so entries from an earlier panel never survive.
		if (packages != null) {
			packages.clear();
		} else {
			packages = new HashMap<ShareOption, String>();
		}

		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "test");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "test");

		PackageManager packageManager = unityActivity.getPackageManager();
		// Every text/plain ACTION_SEND handler on the device; findPackage searches only this list.
		list = packageManager.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);

		findPackage(ShareOption.Facebook, new String[] { "com.facebook.katana" });
		findPackage(ShareOption.Twitter, new String[] { "com.twitter.android",
				"com.twidroid", "com.handmark.tweetcaster", "com.thedeck.android" });

	}

	/**
	 * Tries the candidate prefixes in order and, for each one, scans every handler, so an earlier
	 * prefix wins. With Twitter, a com.twitter.android handler is chosen over com.twidroid even
	 * when both are installed. Matching is by prefix, so packages whose names extend a candidate
	 * also count.
	 */
	private void findPackage(ShareOption option, String[] packageList) {
		boolean found = false;
		String p = null;
		for (int j = 0; j < packageList.length; j++) {
			for (ResolveInfo resolveInfo : list) {
				p = resolveInfo.activityInfo.packageName;
				if (p != null && p.startsWith(packageList[j])) {
					found = true;
					break;
				}
			}
			if (found)
				break;
		}

		// p still holds the last scanned name when nothing matched, so the found flag decides
		// between it and NO_PACKAGE.
		packages.put(option, found ? p : NO_PACKAGE);
	}

	private Bitmap loadBitmap(String url) {
		Bitmap bm = null;
		try {
			// A string containing :// is opened as a URL and anything else as a local file path.
			// Any failure is printed and null is returned.
			if (url.contains("://")) {
				InputStream in = (InputStream) new URL(url).getContent();
				bm = BitmapFactory.decodeStream(in);
				in.close();
			} else {
				FileInputStream in = new FileInputStream(url);
				bm = BitmapFactory.decodeStream(in);
				in.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bm;
	}

}
