/*
 * An immutable pair of a display name and an int code.
 */
package com.norsato.tern;

/**
 * A (label, code) constant.
 */
public final class CoachPeriod {
	public final String name;
	public final int id;

	public CoachPeriod(String name, int id) {
		this.name = name;
		this.id = id;
	}
}
