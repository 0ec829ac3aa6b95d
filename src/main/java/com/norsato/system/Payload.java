/*
 * Pairs a name with a byte array, stored as passed, not copied.
 */
package com.norsato.system;

public class Payload {
	public final String name;
	public final byte[] data;
	
	public Payload(final String name, final byte[] data) {
		this.name = name;
		this.data = data;
	}
}
