/*
 * Turns the choice in a two-action dialog into a call on the plan activity. Index 0 copies the
 * selected plan, and any other index sends it by SMS.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;

final class PlanChoiceClickListener implements DialogInterface.OnClickListener {

	final PlanActivity activity;

	PlanChoiceClickListener(PlanActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, final int choice) {
		if (choice == 0) {
			activity.copySelectedPlan();
		}else {
			activity.sendSelectedPlanBySms();
		}
	}
}
