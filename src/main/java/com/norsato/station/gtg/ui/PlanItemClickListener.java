/*
 * Records the tapped start as the plan's origin. It then either asks for a destination or, when
 * only one is possible, fills that in and searches.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;

import com.norsato.route.StationName;

final class PlanItemClickListener implements DialogInterface.OnClickListener {

	final PlanActivity activity;

	PlanItemClickListener(PlanActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, final int which) {
		activity.originStation = (StationName) activity.plan.getStarts().get(which);
		// Dialog 2 is shown whenever the destination is ambiguous. Otherwise the single
		// destination at index 0 is used, so the destination list must not be empty.
		if (activity.plan.getDests().size() > 1 || activity.plan.isObscured()) {
			activity.showDialog(2);
		} else {
			activity.destStation = (StationName) activity.plan.getDests().get(0);
			activity.searchSelectedStations();
		}
	}
}
