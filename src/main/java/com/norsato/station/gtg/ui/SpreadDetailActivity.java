/*
 * Shows one spread, found through the unite id in the launching intent, and on first view marks it
 * published and persists it. onNewIntent runs the same lookup, so an instance that is reused shows
 * the new spread. The back button finishes the screen. The delete button hides the current spread,
 * flushes it and then finishes.
 */
package com.norsato.station.gtg.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.system.StationSpread;
import com.norsato.tern.UniteId;

import java.util.Date;

public class SpreadDetailActivity extends BaseActivity {
	
	TextView titleView;
	TextView authorView;
	TextView contentView;
	/**
	 * Set by showSpread; the delete button acts on it.
	 */
	StationSpread currentSpread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spread_detail);
		
		setPageTitle("消息详细");
		titleView = (TextView) findViewById(R.id.tvTitle);
		authorView = (TextView) findViewById(R.id.tvAuthor);
		contentView = (TextView) findViewById(R.id.tvContent);
		findViewById(R.id.btnGoBack2).setOnClickListener(this);
		findViewById(R.id.btnDel).setOnClickListener(this);
		showSpread(getIntent());
	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		// Refreshes the views from the new intent before the base class handles it.
		showSpread(intent);
		super.onNewIntent(intent);
	}
	
	private void showSpread(Intent intent){
		UniteId spreadId = (UniteId) intent.getSerializableExtra("unite_id");
		// The record comes from the service container by id; the cast requires the id to refer to
		// a spread.
		StationSpread spread = (StationSpread) serviceContainer.getRecordFor(spreadId);
		titleView.setText(spread.getSubject());
		authorView.setText(spread.getTitle() + "  "
				+ GtgUtil.formatDateSmart(spread.getExpireTime(), new Date()));
		contentView.setText(spread.getContent());
		// Same publish step as tapping a row in the list, but no count broadcast is sent from
		// here.
		if (!spread.isPublished()) {
			spread.setPublished(true);
			spread.updateTimestamp();
			spread.flush();
		}
		currentSpread=spread;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnGoBack2: finish(); break;
			// The spread is hidden and flushed before the screen closes.
			case R.id.btnDel: currentSpread.hide(); currentSpread.flush();finish(); break;
			default: super.onClick(view);
		}
	}
}
