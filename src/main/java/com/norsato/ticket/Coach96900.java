/*
 * A coach that stores its own seat number and returns it from getSeatNumber in place of the base
 * class's 0.
 */
package com.norsato.ticket;

import com.norsato.ticket.impl.TicketContext;

/**
 * 96900的班次信息
 */
public class Coach96900 extends AbstractCoach {
	/**
	 * 座位号
	 */
	private int seatNumber;

	public Coach96900(TicketContext con, String id) {
		super(con, id);
	}

	@Override
	public final int getSeatNumber() {
		return seatNumber;
	}

	public final void setSeatNumber(int seatNumber) {
		this.seatNumber = seatNumber;
	}

}
