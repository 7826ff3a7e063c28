/*
 * Sends content to the Android print framework from an Activity. A bitmap goes to the support
 * PrintHelper. A WebView is printed through the system PrintManager, using the print adapter the
 * WebView builds for its own page.
 */
package com.welrevan.daqriprint;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.v4.print.PrintHelper;
import android.webkit.WebView;

public class WelrevanPrintManager{
	/**
	 * Fits the whole bitmap on the page in portrait, scaling without cropping; the print job is
	 * always named "Welrevan".
	 */
	public static void PrintImage(final Activity _activity, Bitmap bitmap)
	{
        PrintHelper pHelper = new PrintHelper(_activity);
       
        pHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        
        pHelper.setOrientation(PrintHelper.ORIENTATION_PORTRAIT);
        
        pHelper.printBitmap("Welrevan", bitmap);
	}
	
	
	/**
	 * Posts the work to the UI thread because a WebView must be used from that thread. The job is
	 * named after the app_name string plus "_Document". Default print attributes leave page size
	 * and margins to the print dialog.
	 */
	public static void PrintWebview(final Activity _activity, final WebView webview)
	{
		_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				PrintManager pm = (PrintManager)_activity.getSystemService(Context.PRINT_SERVICE);
		        PrintDocumentAdapter printAdapter =
		        		webview.createPrintDocumentAdapter();
		        String jobName = _activity.getString(R.string.app_name) + "_Document";
		        pm.print(jobName, printAdapter,
		        		new PrintAttributes.Builder().build());
				
			}
	        
		});
	}
}
