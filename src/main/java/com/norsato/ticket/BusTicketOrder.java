/*
 * A bus order on a Coach96900 that carries seat type, seat number, boarding number, password and
 * barcode.
 */
package com.norsato.ticket;

import com.norsato.ticket.impl.TicketContext;

public class BusTicketOrder extends AbstractOrder {
	/**
	 * 座位类型
	 */
	private int seatType;
	/**
	 * 登车编号
	 */
	private String boardingNo;
	/**
	 * 座椅号码
	 */
	private String seatNo;
	/**
	 * 口令
	 */
	private String password;

	public BusTicketOrder(TicketContext con, String id) {
		super(con, id);
	}

	/**
	 * Casts the stored coach, and throws ClassCastException if it is not a Coach96900.
	 */
	public final Coach96900 getBusCoach() {
		return (Coach96900) super.getCoach();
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

	public final String getPassword() {
		return password;
	}

	public final void setPassword(String password) {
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
