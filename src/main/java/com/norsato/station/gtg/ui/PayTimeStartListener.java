/*
 * Starts Baidu Mobile Stats timing of the pay_time event, then opens PayTestActivity with the
 * payInfo label as the object extra and expects a result under request code 10.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.baidu.mobstat.StatService;

final class PayTimeStartListener implements DialogInterface.OnClickListener {
    
    final AbstractPayActivity activity;

    PayTimeStartListener(AbstractPayActivity activity) {
        super();
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        StatService.onEventStart(activity, "pay_time", "pay_time");
        Intent intent = new Intent(activity, PayTestActivity.class);
        intent.putExtra("object", activity.payInfo.label);
        activity.startActivityForResult(intent, 10);
    }
}
