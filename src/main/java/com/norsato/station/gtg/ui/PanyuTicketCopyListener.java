/*
 * Builds a text message for one e-ticket on the Panyu order screen and hands it to
 * GtgUtil.sendSms. On click it reads the ticket item at the holder's current position, takes the
 * route and formatted departure time from the order's coach, then appends ticket number, password,
 * seat and gate in that fixed order.
 */
package com.norsato.station.gtg.ui;

import android.view.View;

import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.ticket.AbstractCoach;

final class PanyuTicketCopyListener implements View.OnClickListener {

    final PmpPanyuOrderTicketActivity.OrderTicketAdapter.ViewHolder holder;

    PanyuTicketCopyListener(PmpPanyuOrderTicketActivity.OrderTicketAdapter.ViewHolder holder) {
        super();
        this.holder = holder;
    }

    public final void onClick(View v) {
        // holder.position is read at click time, so the holder must be kept in step with the row
        // it is currently bound to.
        PmpPanyuOrderTicketActivity.OrderTicketAdapter.TicketItem ti = (PmpPanyuOrderTicketActivity.OrderTicketAdapter.TicketItem) holder.adapter.tickets.get(holder.position);
        AbstractCoach coach = holder.adapter.activity.order.getCoach();
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append(coach.getStartStation());
        sb.append("-");
        sb.append(coach.getDestStation());
        sb.append("");
        sb.append(GtgUtil.formatDateTime(coach.getDepartTime()));
        sb.append("），电子票号 ");
        sb.append(ti.ticketNumber);
        sb.append("");
        sb.append(ti.password);
        sb.append("");
        sb.append(ti.seatNumber);
        sb.append("，凭电子票号、取票密码到发车站服务窗口取票，请到");
        sb.append(ti.gate);
        sb.append("号检票口检票上车");
        GtgUtil.sendSms(holder.adapter.activity, "", sb.toString());
    }
}
