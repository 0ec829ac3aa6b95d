/*
 * Starts payment for the activity's payInfo on the channel already stored in payChannel: the
 * UnionPay id goes to startUnionPay, the WeChat id to startWxPay, and any other channel does
 * nothing. The clicked index is ignored.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;

final class PayMethodSelectListener implements DialogInterface.OnClickListener {

    final AbstractPayActivity activity;

    PayMethodSelectListener(AbstractPayActivity activity) {
        super();
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        if (activity.payChannel == AbstractPayActivity.UNION_PAY.id)
            activity.startUnionPay(activity.payInfo);
        else if (activity.payChannel == AbstractPayActivity.WECHAT_PAY.id)
            AbstractPayActivity.startWxPay(activity, activity.payInfo);
    }
}
