/*
 * Closes its dialog on click, then calls removeDialog(5) so the activity drops its managed dialog
 * with that id instead of reusing it.
 */
package com.norsato.station.gtg.ui;

import android.app.Dialog;
import android.view.View;

final class DialogDismissListener implements View.OnClickListener {

	final OrderBusEditActivity activity;

	private final Dialog dialog;

	DialogDismissListener(OrderBusEditActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.dismiss();
		activity.removeDialog(5);
	}
}
