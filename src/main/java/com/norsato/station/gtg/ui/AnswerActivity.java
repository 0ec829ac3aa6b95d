/*
 * Shows the fixed troubleshooting page from its layout, with the shared title bar set to that page
 * title.
 */
package com.norsato.station.gtg.ui;

import android.os.Bundle;

import com.norsato.station.gtg.R;

/**
 * 疑难解答
 */
public class AnswerActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer);
        setPageTitle("疑难解答");
	}
}
