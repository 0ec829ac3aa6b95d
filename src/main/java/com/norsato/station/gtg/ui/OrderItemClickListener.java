/*
 * Maps a tapped autocomplete suggestion, which is shown in masked form, back to the full history
 * value and stores that value as the activity's selection.
 */
package com.norsato.station.gtg.ui;

import android.view.View;
import android.widget.AdapterView;

import com.norsato.station.gtg.ui.format.GtgUtil;

final class OrderItemClickListener implements AdapterView.OnItemClickListener {

	final AbstractOrderEditActivity activity;

	OrderItemClickListener(final AbstractOrderEditActivity listactivity) {
		activity = listactivity;
	}

	@Override
	public final void onItemClick(AdapterView parent, final View view, final int position,
			long rowId) {
		// position counts within the dropdown as typing has filtered it, so the entry is found
		// by its masked form.
		String masked = (String) parent.getItemAtPosition(position);
		// The first match wins. If two history values mask to the same text, the earlier one is
		// kept; if none match, the previous selection stays.
		for (String value : activity.historyValues) {
			if (GtgUtil.maskIdCard(value).equals(masked)) {
				activity.selectedHistory = value;
				break;
			}
		}
	}
}
