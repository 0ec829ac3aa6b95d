/*
 * Converts objects of one class to records and back, and names the schema it writes.
 */
package com.norsato.tern;

/**
 * Maps one class of objects to and from records.
 */
public interface TernMapper {
	Object read(TernRecord record);

	void write(Object obj, TernRecord record);

	/** The schema written, or null for a schema built from the values put. */
	TernObject getColumns();
}
