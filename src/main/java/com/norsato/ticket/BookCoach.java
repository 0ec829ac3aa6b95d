/*
 * A coach booked ahead of travel. It adds a booked-passenger count and two minute counts, and
 * resolves its station through the context.
 */
package com.norsato.ticket;

import com.norsato.ticket.impl.TicketContext;

/**
 * 班次信息
 */
public class BookCoach extends AbstractCoach {
	/**
	 * 订购人数
	 */
	private int bookCount;

	public final int getBookCount() {
		return bookCount;
	}
	
	public final BookStation getBookStation() {
		// Casts the metadata provider to TicketContext and looks the station up by the stationCode
		// set through setDepot.
		return ((TicketContext)getMetaProvider()).getStation(stationCode);
	}

	/**
	 * Builds a coach with no context and no id.
	 */
	protected BookCoach() {
		super(null, null);
	}

	public BookCoach(TicketContext con, String id) {
		super(con, id);
	}

	/**
	 * 提前取票的分钟数
	 */
	private int advanceMinutes;
	private int takeTicketMinutes;

	public final int getAdvanceMinutes() {
		return advanceMinutes;
	}

	public final int getTakeTicketMinutes() {
		return takeTicketMinutes;
	}

	public final void setAdvanceMinutes(int advanceMinutes) {
		this.advanceMinutes = advanceMinutes;
	}

	public final void setTakeTicketMinutes(int takeTicketMinutes) {
		this.takeTicketMinutes = takeTicketMinutes;
	}
}
