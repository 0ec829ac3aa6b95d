/*
 * An order on a BookCoach. getBookCoach casts the stored coach, and the no-argument constructor
 * sets no context or id.
 */
package com.norsato.ticket;

public class BookTicketOrder extends AbstractOrder {

	public final BookCoach getBookCoach() {
		return (BookCoach) super.getCoach();
	}

	protected BookTicketOrder() {
		super(null, null);
	}

	public BookTicketOrder(com.norsato.ticket.impl.TicketContext con, String id) {
		super(con, id);
	}

}
