/*
 * Holds the shared state of a scheduled coach run, read and written through plain accessors, plus
 * two comparators and three service periods. Some subclasses store a seat number and return it
 * from getSeatNumber. Plain setters only assign fields. updateTimestamp alone stamps the current
 * time and calls markDirty so the persistence base class sees the change.
 */
package com.norsato.ticket;

import com.norsato.tern.CoachPeriod;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.ticket.impl.TicketContext;

import java.util.Comparator;
import java.util.Date;

/**
 * 班次信息
 */
public abstract class AbstractCoach extends AbstractPersistent {

	/**
	 * Sorts coaches by depot code. At the same depot it puts a Coach96900 ahead of a BookCoach,
	 * and otherwise sorts by departure time.
	 */
	public static final Comparator COACH_STATION_COMPARATOR = new CoachStationComparator();

	/**
	 * Sorts coaches by departure time alone, earliest first. Both coaches need a non-null
	 * departTime.
	 */
	public static final Comparator COMPARATOR_BY_TIME = new CoachTimeComparator();
	
	public static final CoachPeriod PERIOD_PEAK = new CoachPeriod("高峰期", 0);

	public static final CoachPeriod PERIOD_FLAT = new CoachPeriod("平峰期", 1);

	public static final CoachPeriod PERIOD_SUSPENDED = new CoachPeriod("暂停服务", 2);

	/**
	 * Lists the three periods in the order peak, flat, suspended.
	 */
	public static final CoachPeriod[] PERIODS = {PERIOD_PEAK, PERIOD_FLAT, PERIOD_SUSPENDED};
	/**
	 * 班车名称
	 */
	protected String name;
	/**
	 * 时间戳_更新时间
	 */
	protected Date timestamp;
	/**
	 * 备注
	 */
	protected String remark;
	/**
	 * 状态_是否启用
	 */
	protected boolean enabled;
	/**
	 * 线路代码
	 */
	protected String routeCode;
	/**
	 * 起始站点
	 */
	protected String startStation;
	/**
	 * 站点代码
	 */
	protected String stationCode;
	protected int rows;
	/**
	 * 座位数量
	 */
	protected int seats;
	/**
	 * 车辆型号
	 */
	protected String coachType;
	/**
	 * 班次号
	 */
	protected String coachNo;
	/**
	 * 发车时间
	 */
	protected Date departTime;
	/**
	 * 剩余票数
	 */
	protected int ticketCount;
	/**
	 * Holds only an int code. isPeakOrFlatPeriod compares it against the ids of the CoachPeriod
	 * constants, and it holds no CoachPeriod object.
	 */
	protected int periodType; // 服务类型

	protected AbstractCoach(TicketContext con, String id) {
		super(con, id);
	}

	public final String getRouteCode() {
		return routeCode;
	}

	public final void setRouteCode(String routeCode) {
		this.routeCode = routeCode;
	}

	public final String getStartStation() {
		return startStation;
	}

	public final void setStartStation(String startStation) {
		this.startStation = startStation;
	}

	/**
	 * The depot accessors read and write stationCode, which BookCoach.getBookStation uses to look
	 * up its station.
	 */
	public final String getDepot() {
		return stationCode;
	}

	public final void setDepot(String stationCode) {
		this.stationCode = stationCode;
	}

	public final int getRows() {
		return rows;
	}

	public final void setRows(int rows) {
		this.rows = rows;
	}

	public final String getCarType() {
		return coachType;
	}

	public final int getSeats() {
		return seats;
	}

	public final void setSeats(int seats) {
		this.seats = seats;
	}

	public final void setCarType(String coachType) {
		this.coachType = coachType;
	}

	/**
	 * Returns 0 unless a subclass overrides it. Coach96900, CoachPmp, PanyuCoach and PmpPanyuCoach
	 * return their stored seatNumber.
	 */
	public int getSeatNumber() {
		return 0;
	}

	public final String getNumber() {
		return coachNo;
	}

	public final void setNumber(String coachNo) {
		this.coachNo = coachNo;
	}

	public final Date getDepartTime() {
		return departTime;
	}

	public final void setDepartTime(Date departTime) {
		this.departTime = departTime;
	}

	/**
	 * The remainder is the ticketCount field, so getRemainder and setRemainder read and write the
	 * same value.
	 */
	public final int getRemainder() {
		return ticketCount;
	}

	public final void setRemainder(int ticketCount) {
		this.ticketCount = ticketCount;
	}

	public final Date getTimestamp() {
		return timestamp;
	}

	public final void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Stamps the current time and calls markDirty so the change is persisted. setTimestamp only
	 * assigns and never calls markDirty.
	 */
	public final void updateTimestamp() {
		this.timestamp = new Date();
		markDirty();
	}

	public final String getRemark() {
		return remark;
	}

	public final void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * Buyable maps straight onto the enabled field.
	 */
	public final boolean isBuyable() {
		return enabled;
	}

	public final void setBuyable(boolean enabled) {
		this.enabled = enabled;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final int getPeriodType() {
		return periodType;
	}

	public final void setPeriodType(int periodType) {
		this.periodType = periodType;
	}
	
	/**
	 * True only when periodType equals the id of PERIOD_PEAK or of PERIOD_FLAT. A suspended coach,
	 * or any other code, gives false.
	 */
	public final boolean isPeakOrFlatPeriod() {
		return (periodType == AbstractCoach.PERIOD_PEAK.id) || (periodType == AbstractCoach.PERIOD_FLAT.id);
	}

	/**
	 * 终点站
	 */
	protected String destStation;
	/**
	 * 票价（分）：-1 表示正在获取，-2 表示获取失败
	 */
	protected int fee;
	protected int originalFee;
	protected String feeType;
	/**
	 * 附加费（分）
	 */
	protected int baf;
	protected int expressState;

	public final String getDestStation() {
		return destStation;
	}

	public final void setDestStation(String destStation) {
		this.destStation = destStation;
	}

	public final int getFee() {
		return fee;
	}

	public final void setFee(int fee) {
		this.fee = fee;
	}

	public final int getOriginalFee() {
		return originalFee;
	}

	public final void setOriginalFee(int originalFee) {
		this.originalFee = originalFee;
	}

	public final String getFeeType() {
		return feeType;
	}

	public final void setFeeType(String feeType) {
		this.feeType = feeType;
	}

	public final int getBaf() {
		return baf;
	}

	public final void setBaf(int baf) {
		this.baf = baf;
	}

	public final int getExpressState() {
		return expressState;
	}

	public final void setExpressState(int expressState) {
		this.expressState = expressState;
	}
}
