/*
 * An order on a PmpPanyuCoach with a seat type, a seat number, a ticket password and a card number
 * that has only a getter.
 */
package com.norsato.ticket;

import com.norsato.ticket.impl.TicketContext;

public class PmpPanyuTicketOrder extends AbstractOrder {
	/**
	 * 座椅类型
	 */
	private int seatType;
	/**
	 * 座椅号
	 */
	private String seatNo;
	/**
	 * 口令
	 */
	private String password;
	/**
	 * 卡号
	 */
	private String cardNo;
	
	public final String getCardNo() {
		return cardNo;
	}

	public PmpPanyuTicketOrder(TicketContext con, String id) {
		super(con, id);
	}

	/**
	 * Casts the stored coach, and throws ClassCastException if it is not a PmpPanyuCoach.
	 */
	public final PmpPanyuCoach getPmpPanyuCoach() {
		return (PmpPanyuCoach) super.getCoach();
	}

	@Override
	public final int getSeatType() {
		return seatType;
	}

	public final void setSeatType(int seatType) {
		this.seatType = seatType;
	}

	@Override
	public final boolean isSeatAssigned() {
		// Any positive seat type means a seat was assigned. 0, the default, means none.
		return seatType > 0;
	}

	public final String getTicketPassword() {
		return password;
	}

	public final void setTicketPassword(String password) {
		this.password = password;
	}

	@Override
	public final String getSeatNo() {
		return seatNo;
	}

	public final void setSeatNo(String seatNo) {
		this.seatNo = seatNo;
	}

}
