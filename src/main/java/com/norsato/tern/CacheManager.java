/*
 * Maps simple class names to their tables under a lock on the map, finds the record of a full id
 * through the table of the id's type, and on close flushes the store of every table that is a
 * TernTable.
 */
package com.norsato.tern;

import com.norsato.tern.ext.TernTable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The tables by simple class name, and lookups by full id ("Type:local").
 */
public final class CacheManager {
	private final TernContext context;
	private final Map tables = new HashMap();

	public CacheManager(TernContext context) {
		this.context = context;
	}

	public void register(String simpleClassName, PersistenceEvent table) {
		synchronized (tables) {
			tables.put(simpleClassName, table);
		}
	}

	public PersistenceEvent getPersistence(String simpleClassName) {
		synchronized (tables) {
			return (PersistenceEvent) tables.get(simpleClassName);
		}
	}

	/** The record of a full id, or null when its type has no table or the record is absent. */
	public Persistent getRecord(String id) {
		// The type part picks the table, e.g. "BookStation:GZ01" uses the BookStation table; a
		// bare key has type "" and finds a table only if one was registered under the empty name.
		PersistenceEvent table = getPersistence(UniteId.parse(id).getType());
		return table == null ? null : (Persistent) table.get(id);
	}

	/** Writes every pending change. */
	public void close() {
		synchronized (tables) {
			for (Iterator it = tables.values().iterator(); it.hasNext();) {
				Object t = it.next();
				if (t instanceof TernTable)
					((TernTable) t).getStore().flush();
			}
		}
	}
}
