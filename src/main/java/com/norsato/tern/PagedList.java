/*
 * A paged query result that is both its own iterator and iterable; UNSUPPORTED is one shared
 * exception instance for operations it does not support.
 */
package com.norsato.tern;

import java.util.Iterator;

/**
 * Query result read page by page; iterating walks the current page.
 */
public interface PagedList extends Iterator, Iterable {
	UnsupportedOperationException UNSUPPORTED = new UnsupportedOperationException();

	int getCount();

	/** 1-based; false when out of range. */
	boolean setPage(int page);

	void setPageSize(int size);
}
