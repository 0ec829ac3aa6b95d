/*
 * Shows a web page whose address arrives in the intent extra "object", with JavaScript enabled.
 * The tip view stays visible until PageFinishedClient reports the page loaded, then it is hidden
 * and the web view shown in its place.
 */
package com.norsato.station.gtg.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.norsato.station.gtg.R;

public class ExpressExplainActivity extends BaseActivity {

	private WebView webView;
	private TextView tipView;
	private PageFinishedClient pageClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.express_explain);
		setPageTitle("快递说明");

		this.tipView = ((TextView) findViewById(R.id.tv_tip));

		this.webView = ((WebView) findViewById(R.id.web_view));

		this.webView.getSettings().setJavaScriptEnabled(true);

		this.webView.requestFocus();

		this.pageClient = new PageFinishedClient();
		this.webView.setWebViewClient(this.pageClient);

		String info = getIntent().getStringExtra("object");

		this.webView.loadUrl(info);
	}
	
	public final class PageFinishedClient extends WebViewClient {

		/**
		 * Runs on every finished page load, including later navigations, so the swap to the web
		 * view happens after the first one.
		 */
		@Override
		public final void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			tipView.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
		}

	}
}
