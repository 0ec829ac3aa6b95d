/*
 * Persistent district record holding a name, a code and a raw list of streets. getStreetNames
 * turns that list into an array of street names.
 */
package com.norsato.system;

import com.norsato.system.persist.PersistenceSource;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class District extends AbstractPersistent {
	private String name;
	private int code;
	private List streets;

	public District(PersistenceSource s) {
		super(s);
	}
	
	public final String getName() {
		return name;
	}
	public final void setName(String name) {
		this.name = name;
	}

	public final int getCode() {
		return code;
	}
	public final void setCode(int code) {
		this.code = code;
	}

	public final List getStreets() {
		return streets;
	}
	public final void setStreets(List streets) {
		this.streets = streets;
	}

	/**
	 * Every element must be a Street, otherwise the cast throws. Names keep list order, and an
	 * empty list gives an empty array.
	 */
	public final String[] getStreetNames() {
		if (streets != null) {
			List r = new ArrayList();
			for (Iterator it = streets.iterator(); it.hasNext();) {
				r.add(((Street) it.next()).getName());
			}
			final String[] s = new String[r.size()];
			return (String[]) r.toArray(s);
		}
		// A null street list gives null, not an empty array, so callers must check for it.
		return null;
	}
	
}
