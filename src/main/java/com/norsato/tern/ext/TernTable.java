/*
 * Base class for the table of one record class. Subclasses supply findRecord, saveRecord and the
 * queries, while this class turns ids into store keys and routes every read and write through the
 * shared store. The store calls findRecord on a miss and write when it flushes or evicts a dirty
 * record, so the constructor registers the table before any lookup can reach it.
 */
package com.norsato.tern.ext;

import com.norsato.tern.EventHandler;
import com.norsato.tern.PagedList;
import com.norsato.tern.PersistenceEvent;
import com.norsato.tern.Persistent;
import com.norsato.tern.UniteId;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The table of one record class over a shared {@link TernStore}: reads go through the store's cache
 * and load on a miss, writes go through the store to {@link #saveRecord}. Rows are keyed by the
 * local part of the records' ids.
 */
public abstract class TernTable implements PersistenceEvent {
	/**
	 * Shared by every table, so two ids made in the same millisecond still differ.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();
	private final TernStore store;
	private final String name;

	public TernTable(TernStore store, String name) {
		this.store = store;
		this.name = name;
		// Registers while still being constructed, so the store can resolve this table's keys from
		// the start.
		store.register(this);
	}

	public final String getName() {
		return name;
	}

	public final TernStore getStore() {
		return store;
	}

	protected abstract Persistent findRecord(String key);

	protected abstract String saveRecord(Persistent o);

	public abstract PagedList select(String predicate);

	public abstract PagedList selectAll();

	/** The store key of a full id or bare key. */
	final String storeKey(String id) {
		// For table "Note", both "Note:k2" and "k2" give "Note:k2", which is why get accepts
		// either form.
		return name + ':' + UniteId.toKey(id);
	}

	private String prepare(Object o) {
		// The handler runs before the key is taken, on every save and every flush.
		if (o instanceof EventHandler)
			((EventHandler) o).handle(this);
		// The object's id decides its key, so an object that is not Persistent fails here with
		// ClassCastException.
		return storeKey(((Persistent) o).getUniteId().getLocalId());
	}

	/** Called by the store: writes the row, then the object is clean. */
	final void write(Persistent o) {
		saveRecord(o);
		// Dirty is cleared only after saveRecord returns; if saveRecord throws, the object stays
		// dirty.
		o.clearDirty();
	}

	@Override
	public final Object get(String id) {
		return store.get(storeKey(id));
	}

	@Override
	public final Object restore(String key) {
		return get(key);
	}

	@Override
	public final void save(Object o) {
		store.put(prepare(o), o);
	}

	@Override
	public final void flush(Object o) {
		store.saveEntry(prepare(o), o);
	}

	@Override
	public final UniteId createId() {
		// The id is the table name, a colon, the time in base 36, a dash and the counter in base
		// 36, so counter value 36 ends the id in "-10".
		return UniteId.parse(name + ':' + Long.toString(System.currentTimeMillis(), 36) + '-'
				+ Integer.toString(SEQ.incrementAndGet(), 36));
	}

	@Override
	public final PagedList query(String sqlAfterWhere) {
		return select(sqlAfterWhere);
	}

	@Override
	public final PagedList queryAll() {
		return selectAll();
	}
}
