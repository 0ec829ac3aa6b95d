/*
 * Turns a WeChat pay result broadcast into UI state. The string extra named object selects
 * success, cancel or failure; each records a Baidu stats event and shows its managed dialog (12,
 * 14 or 13 respectively), and only success also sets the activity's paid flag.
 */
package com.norsato.station.gtg.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.mobstat.StatService;
import com.norsato.tern.cache.StringUtil;

final class WxPayResultReceiver extends BroadcastReceiver {
    final AbstractPayActivity activity;

    WxPayResultReceiver(AbstractPayActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        StringUtil.LOG.info("");
        String response = intent.getStringExtra("object");
        // Comparing on the literal means a missing extra simply matches none of the three cases,
        // and any other value also does nothing.
        if ("wxpay_success".equals(response)) {
            activity.paid = true;
            StatService.onEvent(activity, "pay_success", "pay_success");
            activity.showDialog(12);
            return;
        }
        if ("wxpay_cancle".equals(response)) {
            StatService.onEvent(activity, "pay_cancel", "pay_cancel");
            activity.showDialog(14);
            return;
        }
        if ("wxpay_fail".equals(response)) {
            StatService.onEvent(activity, "pay_fail", "pay_fail");
            activity.showDialog(13);
        }
    }
}
