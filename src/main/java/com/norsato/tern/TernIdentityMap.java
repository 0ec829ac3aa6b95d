/*
 * Keeps the first descriptor seen for each name, in insertion order; a later one with the same
 * name is ignored, and values returns the live view of the map.
 */
package com.norsato.tern;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The descriptors of one package, one per type name, in the order first added.
 */
public class TernIdentityMap {
	protected final Map map = new LinkedHashMap();

	public void add(TernObject type) {
		if (!map.containsKey(type.getName()))
			map.put(type.getName(), type);
	}

	public Collection values() {
		return map.values();
	}
}
