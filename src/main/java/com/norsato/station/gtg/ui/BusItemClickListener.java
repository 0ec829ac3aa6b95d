/*
 * Forwards a tap on a dialog list item to the activity, passing the item's index as the district
 * to select.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;

final class BusItemClickListener implements DialogInterface.OnClickListener {

	final OrderBusEditActivity activity;

	BusItemClickListener(OrderBusEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, final int index) {
		activity.selectDistrict(index);
	}
}
