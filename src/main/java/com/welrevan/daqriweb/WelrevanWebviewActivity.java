/*
 * Shows a web page full-screen in an activity started from a Unity player, with an optional top
 * bar (Done, Save, Share) and bottom bar (refresh, forward, back), and reports back to a Unity
 * game object when it closes. Init stores the Unity activity and a resource path in static fields.
 * LoadURL packs its arguments into intent extras and starts this activity, and the first process
 * call after resume or focus unpacks them into LoadURLInternal, which builds the bars and the web
 * view. Share entries come from a bit mask, social shares go to an installed app found by
 * package-name prefix, and a snapshot saved through the Gallery entry is attached to later shares.
 * Favorites collected through Save are joined into one string sent back on close.
 */
package com.welrevan.daqriweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.welrevan.daqriprint.WelrevanPrintManager;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WelrevanWebviewActivity extends Activity {

    /**
     * Share choices as single-bit flags, so a caller can pass any combination as one int; None is
     * zero and so matches no mask.
     */
    private enum ShareOption {
        None(0b000000),
        Facebook(0b000001),
        Twitter(0b000010),
        Email(0b000100),
        Text(0b001000),
        Print(0b010000),
        Gallery(0b100000);

        /**
         * The option's bit; every option except None has exactly one bit set.
         */
        private int value;

        private ShareOption(int value) {
            this.value = value;
        }

        /**
         * True when this option's bit is also set in val; for None the AND is always 0, so it is
         * never reported.
         */
        public boolean containsValue(int val) {
            return (value & val) > 0;
        }

        /**
         * Builds the options present in a mask, in declaration order. Example: val 0b010100 (20)
         * gives Email then Print; val 0 gives an empty array.
         */
        public static ShareOption[] getOptions(int val) {
            ArrayList<ShareOption> optionList = new ArrayList<ShareOption>();
            ShareOption[] options = ShareOption.values();

            for (int i = 0; i < options.length; ++i) {
                if (options[i].containsValue(val))
                    optionList.add(options[i]);
            }

            return optionList.toArray(new ShareOption[optionList.size()]);
        }
    }

    /**
     * Placeholder stored in packages when no installed app matches a social option; shareSocial
     * checks for it before building an intent.
     */
    private static final String NO_PACKAGE = "None";

    /**
     * Set by Init; LoadURL, closeApp and createOptionPackages all use it, so Init must run before
     * LoadURL.
     */
    private static Activity myUnityActivity;
    /**
     * Activities that accept a plain-text send, refreshed by createOptionPackages and scanned by
     * findPackage.
     */
    private static List<ResolveInfo> list;
    /**
     * Maps each social option to the package to target, or NO_PACKAGE; rebuilt on every
     * LoadURLInternal.
     */
    private static HashMap<ShareOption, String> packages;
    /**
     * Prefix joined to "/AndroidImages/..." and opened as a URL by loadBitmap, so together they
     * must form a valid URL.
     */
    private static String resPath;
    private LinearLayout myMainLayout;
    private LinearLayout mySubLayout;
    private LinearLayout myControlLayout;
    /**
     * Each dialog is rebuilt by its create method, which cancels the previous one first.
     */
    private AlertDialog myShareDialog;
    private AlertDialog myAlertDialog;
    private AlertDialog mySaveDialog;
    private AlertDialog myTouchedImageDialog;
    private HTML5WebView myWebView;
    private ImageButton refreshButton, forwardButton, backButton;
    private Button doneButton, shareButton, saveButton;
    /**
     * savedStr collects favorites as alternating name and URL joined by '>'; myImagePath is the
     * last snapshot written by MakeImageFromWebView, or null.
     */
    private String myDestEmail, shareUrl, shareMessage, myImagePath, gameObject, callbackMethod, saveCallbackMethod, savedStr, strID;
    private DisplayMetrics metrics;
    /**
     * doneOnce stays true for the life of the instance, so process builds the view only once.
     */
    private boolean toShare, showControls, toSave, doneOnce;
    /**
     * Labels for the share dialog, rebuilt from myOptions in the same order.
     */
    private ArrayList<String> buttons;
    private VideoView myVideoView;
    /**
     * Share options offered in the dialog; the dialog's item positions index this array.
     */
    private ShareOption[] myOptions;

    /**
     * Stores the current Unity activity as launcher and return target; call from the Unity side
     * before LoadURL.
     */
    public static void Init(String res) {
        myUnityActivity = UnityPlayer.currentActivity;
        resPath = res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the empty vertical root layout is made here; bars and the web view are added later
        // by process once the extras are read.
        super.onCreate(savedInstanceState);

        shareUrl = "";
        shareMessage = "";

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        myMainLayout = new LinearLayout(this);
        myMainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(myMainLayout);

        myMainLayout.setOrientation(LinearLayout.VERTICAL);
        myMainLayout.setFocusable(true);
        myMainLayout.setFocusableInTouchMode(true);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    @Override
    public void onBackPressed() {
        if (myShareDialog != null && myShareDialog.isShowing())
            myShareDialog.cancel();

        if (myAlertDialog != null && myAlertDialog.isShowing())
            myAlertDialog.cancel();

        // The main callback always gets an empty string; favorites, if any, go in a second message
        // to the save callback. Example: saving "Home" on page A, then "News" on page B, sends
        // "Home>A>News>B".
        UnityPlayer.UnitySendMessage(this.gameObject, this.callbackMethod, "");

        // savedStr is set to "" in LoadURLInternal before toSave is set, so whenever toSave is
        // true savedStr is not null.
        if (toSave && savedStr.length() > 0)
            UnityPlayer.UnitySendMessage(this.gameObject, this.saveCallbackMethod, savedStr);

        // closeApp brings the Unity activity forward and finishes this one before the default back
        // handling runs.
        closeApp();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // process runs from both onResume and focus gain; doneOnce keeps the later call from
        // building the view again.
        process();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            process();
        }
    }

    /**
     * Swaps the web view out for a full-size video view; the video is appended at the end of the
     * main layout, after any bars already there.
     */
    public void replaceWebVew(VideoView vView) {
        myVideoView = vView;
        myMainLayout.removeView(myWebView);
        myMainLayout.addView(myVideoView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Reverses replaceWebVew, appending the web view again at the end of the main layout.
     */
    public void restoreWebVew() {
        myMainLayout.removeView(myVideoView);
        myMainLayout.addView(myWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Static entry point for Unity: every argument travels as an intent extra and is read back by
     * process. shareOptions is a ShareOption bit mask and intID is later turned into a string.
     */
    public static void LoadURL(String url, String shareText, boolean toShowControls, boolean toShare, boolean toSave, int shareOptions, String obj, String call, String saveCall, int intID) {

        Intent intent = new Intent(myUnityActivity, WelrevanWebviewActivity.class);

        // With this flag an existing instance in the task is brought forward instead of a new one
        // being made; its getIntent still returns the first intent and doneOnce is already true,
        // so it keeps its first page.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        Bundle b = new Bundle();

        b.putString("shareStr", url);
        b.putString("shareMessage", shareText);
        b.putString("gameObject", obj);
        b.putString("callbackMethod", call);
        b.putString("saveCallbackMethod", saveCall);
        b.putBoolean("toShare", toShare);
        b.putBoolean("showControls", toShowControls);
        b.putBoolean("toSave", toSave);
        b.putInt("shareOptions", shareOptions);
        b.putInt("intID", intID);
        intent.putExtras(b);
        myUnityActivity.startActivity(intent);
    }

    private void process() {
        Bundle b = getIntent().getExtras();
        // Requires the "shareStr" key, so launching this activity without LoadURL leaves only the
        // empty layout.
        if (!doneOnce && b != null && b.containsKey("shareStr")) {
            doneOnce = true;

            //Unity Debugging
            Log.i("DebugMan", "Robin");
            LoadURLInternal(b.getString("shareStr"), b.getString("shareMessage"), b.getBoolean("showControls"), b.getBoolean("toShare"), b.getBoolean("toSave"), b.getInt("shareOptions"), b.getString("gameObject"), b.getString("callbackMethod"), b.getString("saveCallbackMethod"), b.getInt("intID"));
        }
    }

    /**
     * Build order matters: createButtons fills metrics, which createWebView and createControls
     * read, and each step appends to the vertical layout, so the top bar, web view and bottom bar
     * stack in that order.
     */
    private void LoadURLInternal(String url, String shareText, boolean toShowControls, boolean toShare, boolean toSave, int shareOptions, String obj, String call, String saveCall, int intID) {

        // Refreshes the social package lookup so apps installed since the last launch are found.
        createOptionPackages();

        this.shareUrl = url;
        this.savedStr = "";
        this.shareMessage = shareText;
        this.toShare = toShare;
        this.myOptions = ShareOption.getOptions(shareOptions);

        // Remove options not supported by Version Level of Android
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            List<ShareOption> filteredOptions = new ArrayList<ShareOption>();
            for (int i = 0; i < myOptions.length; ++i) {
                if (myOptions[i] != ShareOption.Print)
                    filteredOptions.add(myOptions[i]);
            }
            // The filtered array keeps the original order, so dialog positions still line up with
            // myOptions.
            myOptions = new ShareOption[filteredOptions.size()];
            filteredOptions.toArray(myOptions);
        }

        this.toSave = toSave;
        this.strID = String.valueOf(intID);
        this.showControls = toShowControls;
        this.gameObject = obj;
        this.callbackMethod = call;
        this.saveCallbackMethod = saveCall;

        createButtons();
        createWebView();

        if (toShowControls)
            createControls();

        // The page load starts only after every view is attached.
        myWebView.loadUrl(shareUrl);
    }

    private void createButtons() {

        // metrics is filled here and reused by createWebView and createControls.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Top bar is 60dp tall; buttons are 70dp wide and 10dp shorter than the bar, with a 5dp
        // top margin that centres them vertically.
        int layoutHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, metrics);
        int buttonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, metrics);

        mySubLayout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layoutHeight);
        myMainLayout.addView(mySubLayout, params);

        mySubLayout.setOrientation(LinearLayout.HORIZONTAL);
        mySubLayout.setFocusable(true);
        mySubLayout.setFocusableInTouchMode(true);
        mySubLayout.setBackgroundColor(0xFFAAAAAA);

        doneButton = new Button(this);
        doneButton.setText("Done");
        doneButton.setTextSize(14);
        doneButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        // Done sits 10dp from the left edge.
        params = new LinearLayout.LayoutParams(buttonWidth, layoutHeight - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics));
        params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
        params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        mySubLayout.addView(doneButton, params);

        if (toSave) {
            saveButton = new Button(this);
            saveButton.setText("Save");
            saveButton.setTextSize(14);
            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // The dialog is rebuilt on each click so the name field starts from the
                    // current page title.
                    createTextAlertDialog();
                    mySaveDialog.show();
                }
            });

            params = new LinearLayout.LayoutParams(buttonWidth, layoutHeight - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics));
            params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
            // Margins push Save and Share to the right edge. Example at 720px width and density 1:
            // Done spans 10-80, Save's margin 720-(210+30)=480 puts it at 560-630, and Share's
            // 10dp margin puts it at 640-710, leaving 10px on the right.
            if (toShare)
                params.leftMargin = metrics.widthPixels - ((buttonWidth * 3) + ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics)));
            else
                params.leftMargin = metrics.widthPixels - ((buttonWidth * 2) + ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics)));

            mySubLayout.addView(saveButton, params);
        }

        if (toShare) {
            shareButton = new Button(this);
            shareButton.setText("Share");
            shareButton.setTextSize(14);
            shareButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    myShareDialog.show();
                }
            });

            params = new LinearLayout.LayoutParams(buttonWidth, layoutHeight - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics));
            params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
            // Without Save, Share's margin is 720-(140+20)=560, so at the same width it lands at
            // 640-710 again.
            if (toSave)
                params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
            else
                params.leftMargin = metrics.widthPixels - ((buttonWidth * 2) + ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics)));

            mySubLayout.addView(shareButton, params);

            // The share dialog is built once here; the Share button only shows it.
            createShareDialog();
        }
    }

    private void createWebView() {

        myWebView = new HTML5WebView(this);

        // mHandler is handed to the web view; messages carrying a "url" entry open the save-image
        // prompt.
        myWebView.setHandler(mHandler);
        myWebView.setFocusable(true);
        myWebView.setFocusableInTouchMode(true);
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // Save is disabled while a page loads and enabled again when it finishes, so a
                // favorite is taken from a finished page's title and URL.
                if (toSave && saveButton != null)
                    saveButton.setEnabled(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                if (toSave && saveButton != null)
                    saveButton.setEnabled(true);
            }
        });

        myWebView.setDrawingCacheEnabled(true);
        myWebView.buildDrawingCache();

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        // JavaScript and DOM storage are on, and caching is off, so each load goes to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.OFF);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        // Leaves 120dp for the 60dp top bar and 60dp bottom bar. Example: 1280px tall at density 2
        // gives 1280-240=1040px.
        if (showControls)
             params.height = metrics.heightPixels - ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, metrics));

        myMainLayout.addView(myWebView.getLayout(), params);
    }

    private void createControls() {

        // Controls are 50dp squares with a 5dp top margin.
        int buttonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, metrics);
        int halfWidth = buttonWidth / 2;
        int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);

        myControlLayout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, metrics));
        myMainLayout.addView(myControlLayout);

        myControlLayout.setOrientation(LinearLayout.HORIZONTAL);
        myControlLayout.setFocusable(true);
        myControlLayout.setFocusableInTouchMode(true);
        myControlLayout.setBackgroundColor(0xFFAAAAAA);

        refreshButton = new ImageButton(this);
        refreshButton.setImageBitmap(loadBitmap(resPath + "/AndroidImages/ic_menu_refresh.png"));
        refreshButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                myWebView.reload();
            }
        });

        params = new LinearLayout.LayoutParams(buttonWidth, buttonWidth);
        // Margins centre the three buttons at a quarter, half and three quarters of the width.
        // Example at 720px and density 1: refresh margin 180-25=155 gives 155-205 (centre 180),
        // forward margin 130 gives 335-385 (centre 360), back gives 515-565 (centre 540).
        params.leftMargin = ((metrics.widthPixels) / 4) - halfWidth;
        params.topMargin = topMargin;
        myControlLayout.addView(refreshButton, params);

        forwardButton = new ImageButton(this);
        forwardButton.setImageBitmap(loadBitmap(resPath + "/AndroidImages/ic_menu_forward.png"));
        forwardButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                myWebView.goForward();
            }
        });

        params = new LinearLayout.LayoutParams(buttonWidth, buttonWidth);
        // Each later gap is width/4 minus a full button width, so the centres step by a quarter of
        // the width.
        params.leftMargin = ((metrics.widthPixels) / 4) - buttonWidth;
        params.topMargin = topMargin;
        myControlLayout.addView(forwardButton, params);

        backButton = new ImageButton(this);
        backButton.setImageBitmap(loadBitmap(resPath + "/AndroidImages/ic_menu_back.png"));
        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                myWebView.goBack();
            }
        });

        params = new LinearLayout.LayoutParams(buttonWidth, buttonWidth);
        params.leftMargin = ((metrics.widthPixels) / 4) - buttonWidth;
        params.topMargin = topMargin;
        myControlLayout.addView(backButton, params);
    }

    /**
     * Created as a field while the activity is constructed on the main thread, so handleMessage
     * runs there and may show a dialog. Messages without a "url" entry are ignored.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            Object obj = b.get("url");
            if (obj != null) {
                Log.i("Unity", obj.toString());
                createTouchedImageDialog(obj.toString());
            }
        }
    };

    /**
     * Replaces any earlier prompt so only one shows; Ok on the negative button starts the
     * download, and No on the positive button just closes.
     */
    private void createTouchedImageDialog(final String imageUrl) {


        if (myTouchedImageDialog != null) {
            myTouchedImageDialog.cancel();
            myTouchedImageDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Task");
        builder.setIcon(0);
        builder.setMessage("Save Image?");

        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                saveImageFromURL(imageUrl);
                dialog.cancel();
            }
        });

        builder.setPositiveButton("No", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        myTouchedImageDialog = builder.create();
        myTouchedImageDialog.setCanceledOnTouchOutside(false);
        myTouchedImageDialog.show();
    }

    /**
     * Runs the download on a new thread to keep network and file work off the main thread; the
     * file goes in the external storage root, named after the URL's last path segment.
     */
    private void saveImageFromURL(final String urlStr) {
        Thread t = new Thread(new Runnable() {

            public void run() {

                URL url = null;
                File file = null;

                try {

                    url = new URL(urlStr);
                    // Example: ".../pics/cat.jpg" gives file name "cat.jpg" and type "jpg", so the
                    // media store entry gets MIME "image/jpg". Without a '.', the type is the
                    // whole file name.
                    String fileName = urlStr.substring(urlStr.lastIndexOf("/") + 1);
                    Log.i("Unity", fileName);

                    String type = fileName.substring(fileName.lastIndexOf(".") + 1);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    // Android's connection turns a GET with output enabled into a POST.
                    urlConnection.setDoOutput(false);

                    urlConnection.connect();

                    File folder = Environment.getExternalStorageDirectory().getAbsoluteFile();
                    File target = new File(folder, fileName);
                    // Rejects names whose canonical path does not sit directly in the storage
                    // root, such as "..", before any file is created.
                    if (!folder.getCanonicalFile().equals(target.getCanonicalFile().getParentFile()))
                        throw new IOException("Invalid file name: " + fileName);

                    file = target;

                    file.createNewFile();

                    Log.i("Unity", "file created");

                    // The copy loop below stops when read returns 0 or -1.
                    InputStream iStream = urlConnection.getInputStream();
                    FileOutputStream foStream = new FileOutputStream(file);

                    byte[] buffer = new byte[1024];
                    int bufferLength = 0; // used to store a temporary size of the
                    // buffer

                    // now, read through the input buffer and write the contents to
                    // the file
                    while ((bufferLength = iStream.read(buffer)) > 0) {
                        // add the data in the buffer to the file in the file output
                        // stream (the file on the sd card
                        foStream.write(buffer, 0, bufferLength);
                    }
                    // close the streams and the connection when done
                    foStream.close();
                    iStream.close();
                    urlConnection.disconnect();

                    Log.i("Unity", "file saved");

                    Log.i("Unity", file.getAbsolutePath());
                    // Registers the finished file with the media store under its path and derived
                    // MIME type.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + type);
                    WelrevanWebviewActivity.this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } catch (Exception e) {
                    Log.e("Unity", e.getMessage());
                    // Any failure deletes the partly written file; file is only set after the name
                    // check passes, so a rejected name deletes nothing.
                    if (file != null)
                        file.delete();
                }
            }
        });

        t.start();
    }

    /**
     * Labels are the enum names in myOptions order, so the clicked position maps straight back
     * through processIntent.
     */
    private void createShareDialog() {

        if (myShareDialog != null) {
            myShareDialog.cancel();
            myShareDialog = null;
        }

        if (buttons == null)
            buttons = new ArrayList<String>();
        buttons.clear();

        for (int i = 0; i < myOptions.length; i++)
            buttons.add("" + myOptions[i]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Share With");
        builder.setIcon(0);

        builder.setItems(buttons.toArray(new String[buttons.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                processIntent(which);
            }
        });

        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        myShareDialog = builder.create();
        myShareDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Shown when a social option has no matching app; its Ok returns the user to the share list.
     */
    private void createAlertDialog(String missingPackage) {

        if (myAlertDialog != null) {
            myAlertDialog.cancel();
            myAlertDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Login Required");
        builder.setIcon(0);

        builder.setMessage("Please login to " + missingPackage + " on your device to share content.");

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
     * Builds but does not show the favorites dialog; the Save button shows it. The name is capped
     * at 62 characters by both the filter and the cut of the initial title.
     */
    private void createTextAlertDialog() {

        if (mySaveDialog != null) {
            mySaveDialog.cancel();
            mySaveDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Save to Favorites");
        builder.setIcon(0);

        final EditText text = new EditText(this);
        text.setHint("Favorites Name");
        text.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(62)
        });
        text.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        text.setMaxLines(1);
        // The title is set before the watcher is added below, so this first text does not pass
        // through the newline removal.
        text.setText(myWebView.getTitle().length()> 62 ? myWebView.getTitle().substring(0,62):myWebView.getTitle());
        builder.setView(text);

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                // Entries are joined with '>' so onBackPressed can send them all as one string.
                if (!savedStr.equals(""))
                    savedStr += ">";

                savedStr += text.getText().toString() + ">" + myWebView.getUrl();
            }
        });

        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        mySaveDialog = builder.create();
        mySaveDialog.setCanceledOnTouchOutside(false);

        text.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            // Walks backwards so each deletion does not shift the indices still to be checked.
            // replace() fires this listener again, which removes the newlines before i, so i is
            // kept within the text that is left. OK is disabled while the name is empty.
            public void afterTextChanged(Editable editable) {
                // OK was registered as the negative button, so that is the one looked up;
                // getButton works here because edits happen only once the Save button has shown
                // the dialog.
                Button okButton = mySaveDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                for (int i = editable.length(); i > 0; i = Math.min(i - 1, editable.length())) {
                    if (editable.subSequence(i - 1, i).toString().equals("\n"))
                        editable.replace(i - 1, i, "");
                }

                okButton.setEnabled(editable.length() > 0);
            }
        });
    }

    /**
     * option is a position in the share dialog's list. Gallery renders the page to a PNG, and that
     * image's path is attached by later Email, Text and social shares; Print prints the page.
     */
    private void processIntent(int option) {

        // option is the dialog position; myOptions is only set in LoadURLInternal, which runs once
        // per instance before the dialog is built, so the position stays valid.
        switch (myOptions[option]) {
            case Email:
                sendEmail();
                break;
            case Facebook:
                shareSocial(myOptions[option]);
                break;
            case Gallery:
                MakeImageFromWebView();
                break;
            case Print:
                printWebview();
                break;
            case Text:
                SendText();
                break;
            case Twitter:
                shareSocial(myOptions[option]);
            case None:
            default:
                break;
        }
    }

    private void printWebview() {
        // Printing is delegated; Print is only offered on KitKat or later.
        WelrevanPrintManager.PrintWebview(this, myWebView);
    }

    private void MakeImageFromWebView() {
        // The snapshot takes the web view's measured on-screen size.
        Bitmap bm = Bitmap.createBitmap(myWebView.getMeasuredWidth(), myWebView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas bigcanvas = new Canvas(bm);
        Paint paint = new Paint();
        bigcanvas.drawBitmap(bm, 0, bm.getHeight(), paint);
        myWebView.draw(bigcanvas);
        if (bm != null) {
            try {
                String folder = Environment.getExternalStorageDirectory().toString();
                String name = "web";
                // Example: title "News / Today" saves as "News _ Today.png" in the storage root; a
                // null or blank title gives "web.png". Titles over 100 characters are cut to 100.
                if (myWebView.getTitle() != null) {
                    if (myWebView.getTitle().length() > 100)
                        name = myWebView.getTitle().substring(0, 100);
                    else
                        name = myWebView.getTitle();

                    name = name.replace('/', '_');

                    if (name.trim().equals(""))
                        name = "web";
                }

                myImagePath = folder + "/" + name + ".png";
                File file = new File(myImagePath);
                // An existing file of the same name is overwritten.
                OutputStream fOut = new FileOutputStream(file);

                bm.compress(Bitmap.CompressFormat.PNG, 50, fOut);
                fOut.flush();
                fOut.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Nothing was saved, so no media store entry is made and later shares send no image.
                myImagePath = null;
                bm.recycle();
                return;
            }
            // Recycled once written; the media store entry then lists the PNG for gallery apps.
            bm.recycle();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, new File(myImagePath).getAbsolutePath());
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /**
     * Attaches the latest snapshot if one was saved, otherwise sends plain text; the body is the
     * share message, a line break and the URL either way.
     */
    private void sendEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);

        // The trim check treats a blank path the same as no image.
        if (myImagePath != null && !myImagePath.trim().equals("")) {
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(myImagePath)));
        } else
            intent.setType("text/plain");

        intent.putExtra(android.content.Intent.EXTRA_EMAIL, myDestEmail);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, this.shareMessage);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, this.shareMessage + "\r\n" + this.shareUrl);
        startActivity(Intent.createChooser(intent, "Send Email"));
    }

    /**
     * Uses the package picked by findPackage, so the send goes straight to that app with no
     * chooser.
     */
    private void shareSocial(ShareOption shareOption) {

        String packageName = packages.get(shareOption);

        if(packageName.equals(NO_PACKAGE)) {
            createAlertDialog(shareOption+"");
        }
        else {
            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setPackage(packageName);

            if (myImagePath != null && !myImagePath.trim().equals("")) {
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(myImagePath)));
            } else
                intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_SUBJECT, this.shareMessage);
            intent.putExtra(Intent.EXTRA_TEXT, this.shareMessage + "\r\n" + this.shareUrl);
            startActivity(intent);
        }
    }

    private void SendText() {

        // Targets the messaging app through the mms-sms type; the snapshot, if any, is added as a
        // stream extra.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("sms_body", shareMessage + "\r\n" + shareUrl);

        if (myImagePath != null && !myImagePath.trim().equals(""))
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(myImagePath)));

        intent.setType("vnd.android-dir/mms-sms");
        startActivity(intent);
    }

    private void closeApp() {

        // Stops any page load, brings the Unity activity back to the front, then finishes this
        // one.
        myWebView.stopLoading();

        Intent intent = new Intent(this, myUnityActivity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    /**
     * Opens any scheme java.net.URL supports; on any failure the trace is printed and null is
     * returned.
     */
    private Bitmap loadBitmap(String url) {
        Bitmap bm = null;
        try {
            InputStream in = (InputStream) new URL(url).getContent();
            bm = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Reuses the static map when present; the test send intent finds apps that accept plain-text
     * shares, and findPackage records one package per social option.
     */
    private void createOptionPackages() {

        if(packages != null)
            packages.clear();
        else
            packages = new HashMap<ShareOption, String>();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "test");
        intent.putExtra(Intent.EXTRA_TEXT, "test");

        list = myUnityActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        findPackage(ShareOption.Facebook, new String[] { "com.facebook.katana" });
        findPackage(ShareOption.Twitter, new String[] { "com.twitter.android", "com.twidroid", "com.handmark.tweetcaster", "com.thedeck.android" });
    }

    /**
     * Tries candidates in array order and stops at the first that is a prefix of an installed
     * package name. Example: if only the second candidate is installed, the first pass finds
     * nothing and the second records that package; with none, NO_PACKAGE is stored.
     */
    private void findPackage(ShareOption option, String[] apps) {

        boolean found = false;
        String p = null;

        for(int i=0; i<apps.length; i++) {

            for (ResolveInfo a : list) {
                p = a.activityInfo.packageName;

                if(p != null && p.startsWith(apps[i])) {
                    found = true;
                    break;
                }
            }
            if(found) break;
        }

        // When found, p still holds the matching name, since both loops break right after the
        // match.
        packages.put(option, found ? p : NO_PACKAGE);
    }
}
