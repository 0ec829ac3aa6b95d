/*
 * Persistent street record with a name, a code and a landmark, each handled only by a plain getter
 * and setter. District.getStreetNames reads the names.
 */
package com.norsato.system;

import com.norsato.system.persist.PersistenceSource;
import com.norsato.tern.ext.AbstractPersistent;

public class Street extends AbstractPersistent {
	private String landmark;
	private String name;
	private int code;

	/**
	 * Takes only the source, with no id passed to AbstractPersistent.
	 */
	public Street(PersistenceSource s) {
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

	public final String getLandmark() {
		return landmark;
	}

	public final void setLandmark(String landmark) {
		this.landmark = landmark;
	}

}
