/*
 * Builds a text message for one e-ticket on the order ticket screen and passes it to
 * GtgUtil.sendSms. On click it looks up the ticket info at the holder's current position, reads
 * the start and destination stations and the formatted departure time from the order's coach, then
 * appends ticket number, password, seat number and gate.
 */
package com.norsato.station.gtg.ui;

import android.view.View;

import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.ticket.AbstractCoach;

final class TicketCopyListener implements View.OnClickListener {

    final PmpOrderTicketActivity.TicketAdapter.TicketViewHolder holder;

    TicketCopyListener(PmpOrderTicketActivity.TicketAdapter.TicketViewHolder holder) {
        super();
        this.holder = holder;
    }

    public final void onClick(View v) {
        // position is read at click time, so it reflects the row the holder is bound to at that
        // moment.
        PmpOrderTicketActivity.TicketAdapter.TicketInfo ti = (PmpOrderTicketActivity.TicketAdapter.TicketInfo) holder.adapter.tickets.get(holder.position);
        AbstractCoach coach = this.holder.adapter.activity.order.getCoach();
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append(coach.getStartStation());
        sb.append("");
        sb.append(coach.getDestStation());
        sb.append("");
        sb.append(GtgUtil.formatDateTime(coach.getDepartTime()));
        sb.append("");
        sb.append(ti.ticketNumber);
        sb.append("");
        sb.append(ti.password);
        sb.append("");
        sb.append(ti.seatNumber);
        sb.append("");
        sb.append(ti.gate);
        sb.append("");
        GtgUtil.sendSms(this.holder.adapter.activity, "", sb.toString());
    }
}
