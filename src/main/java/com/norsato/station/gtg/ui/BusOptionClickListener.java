/*
 * Forwards a tap on a dialog list item to the activity, passing the tapped index as the street to
 * select.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;

final class BusOptionClickListener implements DialogInterface.OnClickListener {

	final OrderBusEditActivity activity;

	BusOptionClickListener(OrderBusEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, final int index) {
		activity.selectStreet(index);
	}
}
