package com.norsato.ticket;

import java.io.Serializable;
import java.util.Date;

public final class TicketInfo implements Serializable {

	public final String dest;
	
	public final String stations;
	
	public final Date day;
	
	public final int time;

	public final boolean noPrice;
	
	public TicketInfo(String stations , String dest , Date day , int time) {
		// Note the order: stations comes before dest. noPrice is always true for instances built
		// here.
		this(stations, dest, day, time, (byte) 0);
	}

	/**
	 * marker only separates this signature from the public one. It is not stored.
	 */
	private TicketInfo(String stations , String dest , Date day , int time , byte marker) {
		this.stations = stations;
		this.dest = dest;
		this.day = day;
		this.time = time;
		this.noPrice = true;
	}

	
}
