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
	 * Sorts orders by pay time, newest first. Orders without a pay time compare as equal to any
	 * other order.
	 */
	public static final Comparator ORDER_TIME_COMPARATOR = new OrderTimeComparator();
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
	private int status;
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
	 * 票价
	 */
	private double price;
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

	public final String getPassengerName() {
		return passengerName;
	}

	public final void setPassengerName(String name) {
		this.passengerName = name;
	}

	public final int getPassengerCount() {
		return passengerCount;
	}

	public final void setPassengerCount(int passengerCount) {
		this.passengerCount = passengerCount;
	}

	public final String getPassengerId() {
		return passengerId;
	}

	public final void setPassengerId(String passengerId) {
		this.passengerId = passengerId;
	}

	public final String getOrderNo() {
		return orderNo;
	}

	public final void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public final String getPhone() {
		return phone;
	}

	public final void setPhone(String phone) {
		this.phone = phone;
	}

	public final void setSeatInfo(String seatInfo) {
		this.seatInfo = seatInfo;
	}

	public final String getSeatInfo() {
		return seatInfo;
	}

	/**
	 * Subclasses cast this to their own coach type, so the coach set here must match the order
	 * subclass or their getters throw ClassCastException.
	 */
	public AbstractCoach getCoach() {
		return coach;
	}

	public final void setCoach(AbstractCoach bookCoach) {
		this.coach = bookCoach;
	}

	public final void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public final Date getTimestamp() {
		return timestamp;
	}

	/**
	 * Uses the current time and marks the order dirty, unlike setTimestamp.
	 */
	public final void updateTimestamp() {
		this.timestamp = new Date();
		markDirty();
	}

	/**
	 * Persisting an order first stamps and flushes its coach, and only then persists the order
	 * itself. The coach must be set, or a NullPointerException stops the order from being
	 * persisted.
	 */
	@Override
	public final void onPersist(PersistenceEvent event) {
		coach.updateTimestamp();
		coach.flush();
		super.onPersist(event);
	}

	/**
	 * Defaults for orders without seats: not assigned, seat type 0, no seat number. Seat-bearing
	 * order types override all three.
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

	public final int getStatus() {
		return status;
	}

	public final void setStatus(int status) {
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

	public final double getPrice() {
		return price;
	}

	public final void setPrice(double price) {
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
	
	/**
	 * A token counts as present only when StringUtil.isEmpty rejects it.
	 */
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

}
