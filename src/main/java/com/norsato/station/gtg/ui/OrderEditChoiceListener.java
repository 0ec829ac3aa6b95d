/*
 * Maps the clicked position in a choice dialog back to its label string and passes that string to
 * onTicketCountChosen on the order-edit activity.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;

final class OrderEditChoiceListener implements DialogInterface.OnClickListener {

    final AbstractOrderEditActivity activity;
    private final String[] choices;

    OrderEditChoiceListener(AbstractOrderEditActivity activity, String[] choices) {
        super();
        this.activity = activity;
        this.choices = choices;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // choices must be the same array, in the same order, that the dialog shows, or a different
        // value is passed.
        activity.onTicketCountChosen(choices[which]);
    }

}
