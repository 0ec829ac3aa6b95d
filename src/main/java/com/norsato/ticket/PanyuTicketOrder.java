/*
 * An order on a PanyuCoach with a seat type, a seat number, a QR code and a ticket password.
 */
package com.norsato.ticket;

import com.norsato.ticket.impl.TicketContext;

/**
 * 番禺系统的订单信息
 */
public class PanyuTicketOrder extends AbstractOrder {
	/**
	 * 座椅类型
	 */
	private int seatType;
	/**
	 * 座椅号
	 */
	private String seatNo;
	/**
	 * 二维码
	 */
	private String qrCode;

	public PanyuTicketOrder(TicketContext con, String id) {
		super(con, id);
	}

	/**
	 * Casts the stored coach, and throws ClassCastException if it is not a PanyuCoach.
	 */
	public final PanyuCoach getPanyuCoach() {
		return (PanyuCoach) super.getCoach();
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

	public final String getQrCode() {
		return qrCode;
	}

	public final void setQrCode(String qrCode) {
		this.qrCode = qrCode;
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


	/**
	 * 口令
	 */
	private String ticketPassword;

	public final String getTicketPassword() {
		return ticketPassword;
	}

	public final void setTicketPassword(String ticketPassword) {
		this.ticketPassword = ticketPassword;
	}
}
