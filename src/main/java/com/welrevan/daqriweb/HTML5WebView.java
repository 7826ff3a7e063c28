/*
 * Wraps a WebView in a FrameLayout with a hidden container stacked above it. The chrome client
 * swaps the page for a page's full-screen view in that container, and hideCustomView swaps it
 * back. A long-click listener forwards image URLs to an optional handler. myCustomView and
 * myCustomViewCallback are set together on show, and myCustomView is cleared on hide, so a second
 * hideCustomView call returns early.
 */
package com.welrevan.daqriweb;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * A WebView that shows a page's full-screen view (an HTML5 video) in place of the page, and reports
 * a long press on an image to its handler as a Message whose data hold "url". Callers put
 * getLayout() on screen, not the web view itself.
 */
public class HTML5WebView extends WebView {
	private FrameLayout myLayout;
	private FrameLayout myCustomViewContainer;
	private View myCustomView;
	private WebChromeClient.CustomViewCallback myCustomViewCallback;
	private Handler myHandler;

	public HTML5WebView(Context context) {
		super(context);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		myLayout = new FrameLayout(context);
		myCustomViewContainer = new FrameLayout(context);
		myCustomViewContainer.setVisibility(View.GONE);
		// The container is added last, so it lies above the web view.
		myLayout.addView(this, params);
		myLayout.addView(myCustomViewContainer, params);

		getSettings().setJavaScriptEnabled(true);
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				myCustomView = view;
				myCustomViewCallback = callback;
				myCustomViewContainer.addView(view);
				myCustomViewContainer.setVisibility(View.VISIBLE);
				// Hiding the page leaves the container as the only visible child of the layout.
				HTML5WebView.this.setVisibility(View.GONE);
			}

			@Override
			public void onHideCustomView() {
				hideCustomView();
			}
		});

		setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				HitTestResult result = getHitTestResult();
				// Only a plain image or an image inside a link is reported; returning false for
				// anything else, or when no handler is set, leaves the long press unconsumed.
				if (myHandler == null || result == null || (result.getType() != HitTestResult.IMAGE_TYPE
						&& result.getType() != HitTestResult.SRC_IMAGE_ANCHOR_TYPE))
					return false;
				Message msg = myHandler.obtainMessage();
				Bundle data = new Bundle();
				// For both accepted hit types getExtra holds the image's URL.
				data.putString("url", result.getExtra());
				msg.setData(data);
				myHandler.sendMessage(msg);
				return true;
			}
		});
	}

	public FrameLayout getLayout() {
		return myLayout;
	}

	public void setHandler(Handler handler) {
		myHandler = handler;
	}

	/**
	 * Puts the page back in place of its full-screen view; does nothing when none is shown.
	 */
	public void hideCustomView() {
		if (myCustomView == null)
			return;
		myCustomViewContainer.removeView(myCustomView);
		myCustomViewContainer.setVisibility(View.GONE);
		myCustomView = null;
		setVisibility(View.VISIBLE);
		// myCustomViewCallback is always set when myCustomView is, since onShowCustomView sets
		// both, so the page is told here that its view is gone.
		myCustomViewCallback.onCustomViewHidden();
	}
}
