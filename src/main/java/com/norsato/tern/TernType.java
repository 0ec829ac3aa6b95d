/*
 * The built-in value types are singletons that register themselves by name in NAMES as they are
 * built, so forName maps descriptor and wire tags back to the same instances for == checks; struct
 * types use the other constructor and stay out of that map.
 */
package com.norsato.tern;

import java.util.HashMap;
import java.util.Map;

/**
 * Value type of a tern entry. The constants are compared with ==; {@link TernObject} (a struct type)
 * extends this class. The name is the text used in the descriptor text and the wire type tags.
 */
public class TernType {
	/**
	 * NAMES must be declared above the constants: static fields initialise in textual order, and
	 * each constant's constructor puts itself into this map.
	 */
	private static final Map NAMES = new HashMap();

	public static final TernType TYPE_OBJECT = new TernType("object");
	public static final TernType INT = new TernType("int");
	public static final TernType STRING = new TernType("string");
	public static final TernType DATE = new TernType("date");
	public static final TernType DOUBLE = new TernType("double");
	public static final TernType BYTES = new TernType("bytes");
	public static final TernType ARRAY = new TernType("array");
	public static final TernType LONG = new TernType("long");
	public static final TernType SHORT = new TernType("short");
	public static final TernType NULL = new TernType("null");

	private final String name;

	private TernType(String name) {
		this.name = name;
		NAMES.put(name, this);
	}

	/** For struct types: not registered as a built-in name. */
	protected TernType(String name, boolean struct) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The built-in type of that name, or null. */
	public static TernType forName(String name) {
		// Example: "int" gives INT, while a struct name such as "BookStation" gives null.
		return (TernType) NAMES.get(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
