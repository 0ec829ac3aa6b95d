/*
 * The contract tables use for cached reads and writes. A table registers itself when built, then
 * calls get, put and saveEntry with keys of the form "Type:local", and flush writes whatever is
 * still pending.
 */
package com.norsato.tern.ext;

/**
 * The write-back store shared by all tables. Keys are full {@link com.norsato.tern.UniteId} texts.
 */
public interface TernStore {
	void register(TernTable table);

	/** Loads through the table on a miss. */
	Object get(Object key);

	/** Delayed write. */
	boolean put(Object key, Object value);

	/** Immediate write. */
	boolean saveEntry(Object key, Object value);

	/** Writes everything pending. */
	void flush();
}
