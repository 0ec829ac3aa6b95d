package com.norsato.ticket;

import java.io.Serializable;
import java.util.Date;

public final class TicketInfo implements Serializable {

	public final String dest;
	
	public final String stations;
	
	public final Date day;
	
	public final int time;

	public final boolean noPrice;
	
	public TicketInfo(String station , String coach , Date time , int count) {
		// Note the order: station comes before coach. noPrice is always true for instances built
		// here.
		this(station, coach, time, count, (byte) 0);
	}

	/**
	 * marker only separates this signature from the public one. It is not stored.
	 */
	private TicketInfo(String station , String coach , Date time , int count , byte marker) {
		this.stations = station;
		this.dest = coach;
		this.day = time;
		this.time = count;
		this.noPrice = true;
	}

	
}
