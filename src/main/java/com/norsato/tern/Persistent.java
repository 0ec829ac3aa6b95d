/*
 * A stored object with its id and its dirty flags; markDirty comes before flush, as
 * MessageActivity does.
 */
package com.norsato.tern;

/**
 * An object kept in a persistence table.
 */
public interface Persistent {
	UniteId getUniteId();

	void flush();

	/** After loading: clean, not new. */
	void resetFlags();

	/** After writing. */
	void clearDirty();

	void markDirty();
}
