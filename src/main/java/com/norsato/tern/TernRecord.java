/*
 * Reads and replaces the named values of one record and exposes its schema and entry names;
 * UNSUPPORTED is a shared exception instance.
 */
package com.norsato.tern;

import java.util.Collection;

/**
 * Named access to the values of one record.
 */
public interface TernRecord {
	UnsupportedOperationException UNSUPPORTED = new UnsupportedOperationException();

	TernValue getField(String name);

	/** Returns the previous value. */
	TernValue setField(String name, TernValue value);

	TernObject getSchema();

	/** The entry names. */
	Collection listKeys();
}
