/*
 * Ties the activity's dialog 1 to page loading in the web view. The dialog is shown when a page
 * starts and dismissed when that page finishes, so each start is paired with a finish.
 */
package com.norsato.station.gtg.ui;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class PayWebViewClient extends WebViewClient {

	final PayTestActivity activity;

	PayWebViewClient(PayTestActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		activity.showDialog(1);
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		activity.dismissDialog(1);
	}
}
