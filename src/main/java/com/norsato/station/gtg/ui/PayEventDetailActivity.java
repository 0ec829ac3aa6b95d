/*
 * Shows a payment event's title and rules, read from the intent's extras. onNewIntent shows them
 * again when a new intent reaches this activity, so it always shows the latest intent.
 */
package com.norsato.station.gtg.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norsato.station.gtg.R;
import com.norsato.ticket.PayExtraKeys;

public class PayEventDetailActivity extends BaseActivity {
	TextView titleView;
	TextView contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_event_detail);
		setPageTitle("支付活动");

		titleView = (TextView)findViewById(R.id.tvTitle);
		contentView = (TextView)findViewById(R.id.tvContent);

		Intent intent = getIntent();
		showEvent(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		showEvent(intent);
		super.onNewIntent(intent);
	}

	private void showEvent(Intent intent) {
		String title = intent.getStringExtra(PayExtraKeys.TILE_KEY);
		String content = intent.getStringExtra(PayExtraKeys.RULES_KEY);
		titleView.setText(title);
		contentView.setText(content);
	}

	@Override
	public void onClick(View v) {
		// Has no clicks of its own and passes every one to BaseActivity.
		switch (v.getId()) {
			default:
				super.onClick(v);
		}
	}
}
