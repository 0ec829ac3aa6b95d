/*
 * Wraps the order that a booking call produced. The constructor sets state once, from whether that
 * order is null.
 */
package com.norsato.ticket;

/**
 * 电子票结果
 */
public final class TicketResult {

	public final AbstractOrder order;
	/**
	 * 有订单时为 1，否则为 2
	 */
	public final int state;

	public TicketResult(AbstractOrder order) {
		this.order = order;
		if (order != null) {
			state = 1;
		} else {
			state = 2;
		}
	}
}
