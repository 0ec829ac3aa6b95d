/*
 * An order on a CoachPmp with a seat type, a seat number, a boarding number, a ticket password and
 * a barcode.
 */
package com.norsato.ticket;

import com.norsato.ticket.impl.TicketContext;

public class PmpBusTicketOrder extends AbstractOrder {

	private int seatType;
	private String boardingNo;
	private String seatNo;
	private String password;

	public PmpBusTicketOrder(TicketContext con, String id) {
		super(con, id);
	}

	/**
	 * Casts the stored coach, and throws ClassCastException if it is not a CoachPmp.
	 */
	public final CoachPmp getPmpCoach() {
		return (CoachPmp) super.getCoach();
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

	/**
	 * The ticket password accessors wrap the password field.
	 */
	public final String getTicketPassword() {
		return password;
	}

	public final void setTicketPassword(String password) {
		this.password = password;
	}

	public final String getBoardingNo() {
		return boardingNo;
	}

	public final void setBoardingNo(String boardingNo) {
		this.boardingNo = boardingNo;
	}

	/**
	 * Replaces the base class's null default with the stored seat number.
	 */
	@Override
	public final String getSeatNo() {
		return seatNo;
	}

	public final void setSeatNo(String seatNo) {
		this.seatNo = seatNo;
	}


	private String barcode;

	public final String getBarcode() {
		return barcode;
	}

	public final void setBarcode(String barcode) {
		this.barcode = barcode;
	}
}
