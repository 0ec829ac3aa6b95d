/*
 * Ties the store to its tables. Each table registers under its name, and the type part of a key
 * picks the table that loads a missing row or writes a dirty one. The FlushableCache base class
 * drives loading and eviction through create and shouldRemove.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Persistent;
import com.norsato.tern.UniteId;
import com.norsato.tern.cache.LruCache;

import java.util.HashMap;
import java.util.Map;

/**
 * The write-back cache of all tables: entries are keyed by full id ("Type:local"), a miss loads the
 * row through the type's table, and a dirty entry is written through its table when it is flushed or
 * evicted.
 */
public final class DataContext extends FlushableCache implements TernStore {
	private final Map tables = new HashMap();

	/** mode: no modes are defined. */
	public DataContext(byte mode) {
	}

	@Override
	public void register(TernTable table) {
		// The same lock guards lookups in table, so a registration is seen by later lookups on any
		// thread.
		synchronized (tables) {
			tables.put(table.getName(), table);
		}
	}

	private TernTable table(Object key) {
		synchronized (tables) {
			// "Note:k2" selects the table registered as "Note"; a type with no table gives null.
			return (TernTable) tables.get(UniteId.parse((String) key).getType());
		}
	}

	@Override
	public Object get(Object key) {
		return getOrCreate(key);
	}

	@Override
	protected Object create(Object key) {
		TernTable t = table(key);
		Persistent p = t == null ? null : t.findRecord(UniteId.toKey((String) key));
		// The flags of a freshly loaded record are reset before it enters the cache.
		if (p != null)
			p.resetFlags();
		return p;
	}

	@Override
	protected boolean shouldRemove(LruCache.CacheEntry entry) {
		// Before the base class decides on removal, an entry that reports isLinked and has a value
		// is written through its table.
		if (((WriteBackEntry) entry).isLinked() && entry.value != null)
			table(entry.key).write((Persistent) entry.value);
		return super.shouldRemove(entry);
	}
}
