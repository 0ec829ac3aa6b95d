/*
 * Holds mappers in one synchronized map keyed either by a class's full name or by a wire type
 * name; registering under a key already in use replaces the earlier mapper.
 */
package com.norsato.tern;

import java.util.HashMap;
import java.util.Map;

/**
 * Mapper registry: by class (its full name) and by wire type name.
 */
public class TernContext {
	private final Map mappers = new HashMap();

	/** The registered mapper, or null. */
	public TernMapper getMapper(String id) {
		synchronized (mappers) {
			return (TernMapper) mappers.get(id);
		}
	}

	/** Goes through {@link #getMapper(String)}, so an override applies. */
	public final TernMapper getMapper(Class cls) {
		return getMapper(cls.getName());
	}

	/** The raw lookup of a wire type name. */
	public final TernMapper findMapper(String typeName) {
		synchronized (mappers) {
			return (TernMapper) mappers.get(typeName);
		}
	}

	/**
	 * Keys by getName, e.g. com.norsato.ticket.BookStation, not by the simple name that tables
	 * use.
	 */
	public final void register(TernMapper mapper, Class cls) {
		register(mapper, cls.getName());
	}

	public final void register(TernMapper mapper, String typeName) {
		synchronized (mappers) {
			mappers.put(typeName, mapper);
		}
	}
}
