package com.norsato.station.gtg.ui;

import android.view.View;
import android.widget.AdapterView;

final class OrderItemClickListener implements AdapterView.OnItemClickListener {

	final AbstractOrderEditActivity activity;

	OrderItemClickListener(final AbstractOrderEditActivity listactivity) {
		activity = listactivity;
	}

	@Override
	public final void onItemClick(AdapterView parent, final View view, final int position,
			long rowId) {
		activity.selectedHistory = (String) activity.historyValues.get(position);
	}
}
