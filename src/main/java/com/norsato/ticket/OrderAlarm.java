/*
 * Holds a persisted alarm message with a start time, an end time and an on/off flag.
 * updateTimestamp stamps the current time and calls markDirty, while the setters only assign.
 */
package com.norsato.ticket;

import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.ticket.impl.TicketContext;

import java.util.Date;

/**
 * 订单警报信息
 */
public class OrderAlarm extends AbstractPersistent {

	/**
	 * 消息说明
	 */
	private String message;
	/**
	 * 时间戳
	 */
	private Date timestamp;
	/**
	 * 警报开始时间
	 */
	private Date startTime;
	/**
	 * 警报结束时间
	 */
	private Date endTime;
	/**
	 * 是否开启
	 */
	private boolean enabled;

	public OrderAlarm(TicketContext con, String id) {
		super(con, id);
	}

	/**
	 * The alarm time is startTime, and the expiration time below is endTime.
	 */
	public final Date getAlarmTime() {
		return startTime;
	}

	public final void setAlarmTime(Date startTime) {
		this.startTime = startTime;
	}

	public final Date getExpirationTime() {
		return endTime;
	}

	public final void setExpirationTime(Date endTime) {
		this.endTime = endTime;
	}

	/**
	 * Reports the enabled flag only. It does not compare the start or end time with the clock.
	 */
	public final boolean isAlarming() {
		return enabled;
	}

	public final void setAlarming(boolean enabled) {
		this.enabled = enabled;
	}

	public final Date getTimestamp() {
		return timestamp;
	}

	public final void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public final void updateTimestamp() {
		this.timestamp = new Date();
		markDirty();
	}

	public final String getMessage() {
		return message;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

}
