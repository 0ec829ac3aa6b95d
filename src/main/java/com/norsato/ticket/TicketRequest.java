package com.norsato.ticket;

import java.io.Serializable;

/**
 * 订票请求条件
 * 此处声明了班次、乘车人、证件、电话、验证码以及快递地址等订票条件
 */
public final class TicketRequest  implements Serializable{

	public final String coachId; // 班次联合id
	public final int count; // 购票数量
	public final String name; // 乘车人
	public final String mobile;	//联系电话
	public final String idCard;//证件号码
	public final String verifyNum;
	public final String verifyKey;
	/**
	 * Only the longer constructor sets these. The short one leaves the codes at 0 and the address
	 * fields null.
	 */
	public int area;
	public int street;
	public String address;
	public String memo;

	/**
	 * count is stored as given.
	 */
	public TicketRequest(String coachId , int count , String name , String mobile , String idCard ,
                       String verifyNum , String verifyKey) {
		this.coachId = coachId;
		this.count = count;
		this.name = name;
		this.mobile = mobile;
		this.idCard = idCard;
		this.verifyNum = verifyNum;
		this.verifyKey = verifyKey;
	}

	/**
	 * area and street are district and street codes for express delivery.
	 */
	public TicketRequest(String coachId, int count, String name, String mobile, String idCard, String verifyNum,
                       String verifyKey, int area, int street, String address, String memo) {
		this.coachId = coachId;
		this.count = count;
		this.name = name;
		this.mobile = mobile;
		this.idCard = idCard;
		this.verifyNum = verifyNum;
		this.verifyKey = verifyKey;
		this.area = area;
		this.street = street;
		this.address = address;
		this.memo = memo;
	}

}
