/*
 * Takes the tapped index into the plan's destination list as the destination station, then starts
 * the search with the stations now selected.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;

import com.norsato.route.StationName;

final class PlanOptionClickListener implements DialogInterface.OnClickListener {

	final PlanActivity activity;

	PlanOptionClickListener(PlanActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, final int which) {
		activity.destStation = (StationName) activity.plan.getDests().get(which);
		activity.searchSelectedStations();
	}
}
