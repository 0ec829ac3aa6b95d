/*
 * A test screen for the payment flow. btnPay loads the URL from the "object" extra into a WebView
 * that runs JavaScript and exposes this activity under the name "uppay". The other buttons, or a
 * new intent whose URI has a "status" query, close the screen with a result string. The caller
 * always gets RESULT_OK and must read the "pay_result" extra to tell success, fail and cancel
 * apart.
 */
package com.norsato.station.gtg.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norsato.station.gtg.R;

public class PayTestActivity
	extends Activity
	implements View.OnClickListener
{
	WebView webView;
	WebViewClient webClient = new PayWebViewClient(this);
	String payUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_test);

		findViewById(R.id.btnPay).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnSuccess).setOnClickListener(this);
		findViewById(R.id.btnFail).setOnClickListener(this);

		webView = (WebView)findViewById(R.id.webView);
		webView.setWebViewClient(webClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(this, "uppay");

		// Only read here; the page loads when btnPay is tapped, not when the screen opens.
		payUrl = getIntent().getStringExtra("object");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 1:
				ProgressDialog pageWait = new ProgressDialog(this);
				pageWait.setTitle("页面加载中");
				dialog = pageWait;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnPay:
				webView.loadUrl(payUrl);
			break;

			case R.id.btnCancel:
				finishWithResult("cancel");
				break;

			case R.id.btnSuccess:
				finishWithResult("success");
				break;

			case R.id.btnFail:
				finishWithResult("fail");
				break;

		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null) {
			String result = uri.getQueryParameter("status");
			// Only "success" and "fail" close the screen; a missing or other status leaves it
			// open.
			if ("success".equals(result)) {
				finishWithResult("success");
			} else if ("fail".equals(result)) {
				finishWithResult("fail");
			}
		}
	}

	private void finishWithResult(String result) {
		// The result code is always RESULT_OK; the outcome is carried only by the "pay_result"
		// string.
		setResult(RESULT_OK, new Intent().putExtra("pay_result", result));
		finish();
	}
}
