/*
 * Static screen that shows the group profile layout under its page title.
 */
package com.norsato.station.gtg.ui;

import android.os.Bundle;

import com.norsato.station.gtg.R;

public class GroupProfileActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_profile);
		setPageTitle("集团简介");
	}

}
