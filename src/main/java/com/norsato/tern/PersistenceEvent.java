/*
 * The contract of one class's table: delayed or immediate writes, id creation, lookups by key or
 * id, and queries from a WHERE clause that return paged lists.
 */
package com.norsato.tern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The persistence handle of one record class (a table).
 */
public interface PersistenceEvent {
	Log LOG = LogFactory.getLog(PersistenceEvent.class);
	/**
	 * Both flags are read once, when the interface is initialised, so later changes to the
	 * logger's level do not update them.
	 */
	boolean traceEnabled = LOG.isTraceEnabled();
	boolean warnEnabled = LOG.isWarnEnabled();

	/** Delayed write. */
	void save(Object o);

	/** Immediate write. */
	void flush(Object o);

	UniteId createId();

	/** By the stored key. */
	Object restore(String key);

	/** By full id or bare key. */
	Object get(String id);

	/** The text after WHERE. */
	PagedList query(String sqlAfterWhere);

	PagedList queryAll();
}
