package com.norsato.station.gtg.ui;

import android.content.DialogInterface;

final class BusOptionClickListener implements DialogInterface.OnClickListener {

	final OrderBusEditActivity activity;

	BusOptionClickListener(OrderBusEditActivity orderPayActivity) {
		this.activity = orderPayActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, final int index) {
		activity.selectStreet(index);
	}
}
