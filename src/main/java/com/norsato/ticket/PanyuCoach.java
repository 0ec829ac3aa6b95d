package com.norsato.ticket;

import com.norsato.ticket.impl.TicketContext;

/**
 * A coach type used by PanyuTicketOrder. It stores a seat number and returns it from getSeatNumber
 * in place of the base 0.
 */
public class PanyuCoach extends AbstractCoach {
	private int seatNumber;

	public PanyuCoach(TicketContext con, String id) {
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
