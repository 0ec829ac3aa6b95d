package com.norsato.ticket;

import java.io.Serializable;

/**
 * 订票请求条件
 * 此处声明了成人、儿童、乘车日期、支付账号、支付token等订票条件
 */
public final class TicketRequest  implements Serializable{

	public final String fromStation; // 起始点
	public final int count; // 购票数量
	public final String toStation; // 终点
	public final String travelDate;	//乘车日期
	public final String coachNo;//班车编号
	public final String seatLevel;
	public final String passengerId;
	/**
	 * Only the longer constructor sets these. The short one leaves the counts at 0 and the payment
	 * fields null.
	 */
	public int adultCount;
	public int childCount;
	public String payAccount;
	public String payToken;

	/**
	 * count is stored as given. Nothing ties it to adultCount plus childCount.
	 */
	public TicketRequest(String from , int count , String to , String date , String coach ,
                       String level , String passengerId) {
		this.fromStation = from;
		this.count = count;
		this.toStation = to;
		this.travelDate = date;
		this.coachNo = coach;
		this.seatLevel = level;
		this.passengerId = passengerId;
	}

	/**
	 * userId is stored as passengerId.
	 */
	public TicketRequest(String from, int count, String to, String date, String coachNo, String level,
                       String userId, int adult, int child, String payAcc, String payToken) {
		this.fromStation = from;
		this.count = count;
		this.toStation = to;
		this.travelDate = date;
		this.coachNo = coachNo;
		this.seatLevel = level;
		this.passengerId = userId;
		this.adultCount = adult;
		this.childCount = child;
		this.payAccount = payAcc;
		this.payToken = payToken;
	}

}
