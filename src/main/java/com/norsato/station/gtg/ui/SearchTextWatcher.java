/*
 * Clears the activity's selected history entry after any edit, so a value picked earlier does not
 * survive once the user changes the text.
 */
package com.norsato.station.gtg.ui;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchTextWatcher implements TextWatcher {

	final OrderSearchActivity activity;

	SearchTextWatcher(OrderSearchActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public final void afterTextChanged(Editable s) {
		activity.selectedHistory = null;
	}
}
