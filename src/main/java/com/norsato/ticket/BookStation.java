/*
 * Holds a bookable station's name, location, address, seat counts, tags, phone numbers and service
 * hours. Plain setters only assign. updateTimestamp stamps the current time and clearTimestamp
 * resets it to the epoch, and both call markDirty so the change is persisted.
 */
package com.norsato.ticket;

import com.norsato.geo.GeoPoint;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.ticket.impl.TicketContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 站点信息
 */
public class BookStation extends AbstractPersistent {

	/**
	 * 时间戳
	 */
	private Date timestamp;
	/**
	 * 站点名称
	 */
	private String name;
	/**
	 * 站点经纬度
	 */
	private GeoPoint location;
	/**
	 * 站点描述
	 */
	private String description;
	/**
	 * 站点所在地区
	 */
	private String region;
	/**
	 * 站点代码
	 */
	private String stationCode;
	/**
	 * 站点地址
	 */
	private String address;
	private int totalSeats;
	private int freeSeats;
	/**
	 * 站点标签，以逗号分隔
	 */
	private String tags;

	public BookStation(TicketContext con, String id) {
		super(con, id);
	}

	/**
	 * The depot accessors wrap stationCode, the code that BookCoach.getBookStation looks stations
	 * up by.
	 */
	public final void setDepot(String stationCode) {
		this.stationCode = stationCode;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setPoint(GeoPoint location) {
		this.location = location;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final void setRegion(String region) {
		this.region = region;
	}

	public final void setAddress(String address) {
		this.address = address;
	}

	public final String getDepot() {
		return stationCode;
	}

	public final String getName() {
		return name;
	}

	public final GeoPoint getPoint() {
		return location;
	}

	public final String getDescription() {
		return description;
	}

	public final String getRegion() {
		return region;
	}

	public final String getAddress() {
		return address;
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

	/**
	 * Sets the timestamp to Date(0), the epoch, so it is older than any stamp taken by
	 * updateTimestamp.
	 */
	public final void clearTimestamp() {
		this.timestamp = new Date(0);
		markDirty();
	}

	public final int getTotalSeats() {
		return totalSeats;
	}

	public final void setTotalSeats(int totalSeats) {
		this.totalSeats = totalSeats;
	}

	public final int getFreeSeats() {
		return freeSeats;
	}

	public final void setFreeSeats(int freeSeats) {
		this.freeSeats = freeSeats;
	}

	/**
	 * Hot cities are the raw comma-separated tags field. getTagList returns the same text split
	 * into parts.
	 */
	public final String getHotCities() {
		return tags;
	}

	public final void setHotCities(String tags) {
		this.tags = tags;
	}

	public final List getTagList() {
		// Splits on commas, so "a,b" gives [a, b]. Trailing empty parts are dropped, so "a,b,"
		// gives the same list, and null gives an empty list. Arrays.asList returns a fixed-size
		// list, so callers cannot add or remove tags through it.
		return tags == null ? Collections.emptyList() : Arrays.asList(tags.split("\\,"));
	}


	/**
	 * 联系电话，以逗号分隔
	 */
	private String telephone;
	/**
	 * 服务开始与结束时间（零点起的分钟数）
	 */
	private int startTime;
	private int endTime;

	public final String getTelephone() {
		return telephone;
	}

	public final void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	/**
	 * Minutes since midnight: for example 480 is 08:00 and 1230 is 20:30.
	 */
	public final int getStartTime() {
		return startTime;
	}

	public final void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public final int getEndTime() {
		return endTime;
	}

	public final void setEndTime(int endTime) {
		this.endTime = endTime;
	}
}
