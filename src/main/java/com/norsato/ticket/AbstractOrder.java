/*
 * Holds the shared state of a ticket order: passenger, coach, payment, refund, express delivery
 * and e-ticket details, each behind a plain accessor. Status drives caching: needsSave is true
 * only for the completed status, and needRefresh is always its inverse. The seat queries return
 * defaults here, and order types that carry a seat override them. Every persistence event on an
 * order also stamps and flushes its coach, so setCoach must be called before the order receives
 * such an event.
 */
package com.norsato.ticket;

import com.norsato.tern.PersistenceEvent;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.tern.cache.StringUtil;
import com.norsato.ticket.impl.TicketContext;

import java.util.Comparator;
import java.util.Date;

/**
 * 订单
 */
public abstract class AbstractOrder extends AbstractPersistent {

	/**
	 * Sorts orders by pay time, newest first. OrderTimeComparator decides how orders with no pay
	 * time compare.
	 */
	public static final Comparator COMPARATOR_BY_PAY_TIME = new OrderTimeComparator();
	/**
	 * 乘车人
	 */
	private String passengerName;
	/**
	 * 购票数量
	 */
	private int passengerCount;
	/**
	 * 证件号码
	 */
	private String passengerId;
	/**
	 * 订单号码
	 */
	private String orderNo;
	/**
	 * 联系电话
	 */
	private String phone;
	/**
	 * 座位信息
	 */
	private String seatInfo;
	/**
	 * 班次
	 */
	private AbstractCoach coach;
	/**
	 * 时间戳
	 */
	private Date timestamp;
	/**
	 * 订单状态
	 */
	private String status;
	/**
	 * 乘车起点
	 */
	private String fromStation;
	/**
	 * 乘车终点
	 */
	private	String toStation;
	/**
	 * 乘车日期
	 */
	private String travelDate;
	/**
	 * 订单金额（分）
	 */
	private int price;
	/**
	 * 支付订单号
	 */
	private String payNo;
	/**
	 * 支付token
	 */
	private String payToken;
	/**
	 * 支付时间
	 */
	private Date payTime;	
	/**
	 * 退票单号
	 */
	private String refundNo;
	/**
	 * 补充信息
	 */
	private String extra;

	public AbstractOrder(TicketContext con, String id) {
		super(con, id);
	}

	/**
	 * Several accessors here use names that differ from their fields. Real name reads
	 * passengerName, getIdCard reads passengerId, getMobile reads phone and getOrderNumber reads
	 * orderNo.
	 */
	public final String getRealName() {
		return passengerName;
	}

	public final void setRealName(String name) {
		this.passengerName = name;
	}

	/**
	 * The ticket count is passengerCount, the number of tickets bought on this order.
	 */
	public final int getTicketCount() {
		return passengerCount;
	}

	public final void setTicketCount(int passengerCount) {
		this.passengerCount = passengerCount;
	}

	public final String getIdCard() {
		return passengerId;
	}

	public final void setIdCard(String passengerId) {
		this.passengerId = passengerId;
	}

	public final String getOrderNumber() {
		return orderNo;
	}

	public final void setOrderNumber(String orderNo) {
		this.orderNo = orderNo;
	}

	public final String getMobile() {
		return phone;
	}

	public final void setMobile(String phone) {
		this.phone = phone;
	}

	public final void setSeatInfo(String seatInfo) {
		this.seatInfo = seatInfo;
	}

	public final String getSeatInfo() {
		return seatInfo;
	}

	/**
	 * Unlike most accessors here it is not final. The typed getters in subclasses cast its result
	 * to their own coach class.
	 */
	public AbstractCoach getCoach() {
		return coach;
	}

	public final void setCoach(AbstractCoach coach) {
		this.coach = coach;
	}

	public final void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public final Date getTimestamp() {
		return timestamp;
	}

	/**
	 * Stamps the current time and calls markDirty. setTimestamp only assigns.
	 */
	public final void updateTimestamp() {
		this.timestamp = new Date();
		markDirty();
	}

	/**
	 * Before the base handler sees the event, the coach is stamped with the current time and
	 * flushed, so the coach's timestamp moves with every persisted change to one of its orders.
	 * setCoach must have been called first.
	 */
	@Override
	public final void handle(PersistenceEvent event) {
		coach.updateTimestamp();
		coach.flush();
		super.handle(event);
	}

	/**
	 * These are defaults for orders without seat data: no seat assigned, type 0, no seat number.
	 * Each seat-carrying order subclass overrides all three.
	 */
	public boolean isSeatAssigned() {
		return false;
	}

	public int getSeatType() {
		return 0;
	}

	public String getSeatNo() {
		return null;
	}

	public final String getStatus() {
		return status;
	}

	public final void setStatus(String status) {
		this.status = status;
	}

	public final String getFromStation() {
		return fromStation;
	}

	public final void setFromStation(String fromStation) {
		this.fromStation = fromStation;
	}

	public final String getToStation() {
		return toStation;
	}

	public final void setToStation(String toStation) {
		this.toStation = toStation;
	}

	public final String getTravelDate() {
		return travelDate;
	}

	public final void setTravelDate(String travelDate) {
		this.travelDate = travelDate;
	}

	/**
	 * The amount is the price field, in cents.
	 */
	public final int getAmount() {
		return price;
	}

	public final void setAmount(int price) {
		this.price = price;
	}

	public final void setPayNo(String payNo) {
		this.payNo = payNo;
	}

	public final String getPayNo() {
		return payNo;
	}

	public final void setPayToken(String payToken) {
		this.payToken = payToken;
	}

	public final String getPayToken() {
		return payToken;
	}
	
	public final boolean hasPayToken() {
		return !StringUtil.isEmpty(payToken);
	}

	public final void setPayTime(Date payTime) {
		this.payTime = payTime;
	}

	public final Date getPayTime() {
		return payTime;
	}

	public final String getRefundNo() {
		return refundNo;
	}

	public final void setRefundNo(String refundNo) {
		this.refundNo = refundNo;
	}

	public final String getExtra() {
		return extra;
	}

	public final void setExtra(String extra) {
		this.extra = extra;
	}


	/**
	 * The final status; only orders in it are listed from the local store (getCompletedOrders).
	 */
	public static final String STATUS_COMPLETED = "交易完成";
	/**
	 * 支付剩余时间（毫秒）
	 */
	private int payRemainTime;
	private String payTips;
	private Date createTime;
	private String expressAddress;
	private String expressCompany;
	private String expressNumber;
	private double expressFee;
	private String expressLink;
	/**
	 * 电子票信息，以逗号分隔
	 */
	private String qrCodeInfo;
	private String wxPayTips;
	private String ylPayTips;

	/**
	 * A completed order no longer changes on the server, so it is kept in the local store.
	 */
	public final boolean needsSave() {
		// Puts the constant first, so a null status gives false instead of throwing.
		return STATUS_COMPLETED.equals(status);
	}

	/**
	 * Until it is completed the server may have changed the order, so it is fetched again before
	 * it is shown.
	 */
	public final boolean needRefresh() {
		return !needsSave();
	}

	/**
	 * Payable while the server still reports time left to pay.
	 */
	public final boolean isPayable() {
		// The test is strictly greater than zero, so both 0 and negative values mean the order is
		// not payable.
		return payRemainTime > 0;
	}

	public final boolean hasQrCode() {
		// Any non-empty qrCodeInfo counts as having a code, even a single entry with no commas.
		return !StringUtil.isEmpty(qrCodeInfo);
	}

	public final int getPayRemainTime() {
		return payRemainTime;
	}

	public final void setPayRemainTime(int payRemainTime) {
		this.payRemainTime = payRemainTime;
	}

	public final String getPayTips() {
		return payTips;
	}

	public final void setPayTips(String payTips) {
		this.payTips = payTips;
	}

	public final Date getCreateTime() {
		return createTime;
	}

	public final void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public final String getExpressAddress() {
		return expressAddress;
	}

	public final void setExpressAddress(String expressAddress) {
		this.expressAddress = expressAddress;
	}

	public final String getExpressCompany() {
		return expressCompany;
	}

	public final void setExpressCompany(String expressCompany) {
		this.expressCompany = expressCompany;
	}

	public final String getExpressNumber() {
		return expressNumber;
	}

	public final void setExpressNumber(String expressNumber) {
		this.expressNumber = expressNumber;
	}

	public final double getExpressFee() {
		return expressFee;
	}

	public final void setExpressFee(double expressFee) {
		this.expressFee = expressFee;
	}

	public final String getExpressLink() {
		return expressLink;
	}

	public final void setExpressLink(String expressLink) {
		this.expressLink = expressLink;
	}

	public final String getQrCodeInfo() {
		return qrCodeInfo;
	}

	public final void setQrCodeInfo(String qrCodeInfo) {
		this.qrCodeInfo = qrCodeInfo;
	}

	public final String getWxPayTips() {
		return wxPayTips;
	}

	public final void setWxPayTips(String wxPayTips) {
		this.wxPayTips = wxPayTips;
	}

	public final String getYlPayTips() {
		return ylPayTips;
	}

	public final void setYlPayTips(String ylPayTips) {
		this.ylPayTips = ylPayTips;
	}
}
