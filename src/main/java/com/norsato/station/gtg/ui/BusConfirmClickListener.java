/*
 * Handles the confirm button of a dialog. It closes the dialog first, then tells the order
 * activity to submit the order.
 */
package com.norsato.station.gtg.ui;

import android.app.Dialog;
import android.view.View;

final class BusConfirmClickListener implements View.OnClickListener {

	final OrderBusEditActivity activity;

	private final Dialog dialog;

	BusConfirmClickListener(OrderBusEditActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.dismiss();
		activity.submitOrder();
	}
}
