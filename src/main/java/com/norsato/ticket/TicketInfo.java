package com.norsato.ticket;

import java.io.Serializable;
import java.util.Date;

public final class TicketInfo implements Serializable {

	public final String coachName;
	
	public final String stationName;
	
	public final Date time;
	
	public final int count;

	public final boolean valid;
	
	public TicketInfo(String station , String coach , Date time , int count) {
		// Note the order: station comes before coach. valid is always true for instances built
		// here.
		this(station, coach, time, count, (byte) 0);
	}

	/**
	 * marker only separates this signature from the public one. It is not stored.
	 */
	private TicketInfo(String station , String coach , Date time , int count , byte marker) {
		this.stationName = station;
		this.coachName = coach;
		this.time = time;
		this.count = count;
		this.valid = true;
	}

	
}
