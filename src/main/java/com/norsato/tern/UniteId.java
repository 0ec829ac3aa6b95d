/*
 * Splits id text into a type and a local key and puts them back together; parse, forClass and
 * getId do the work, and the other static methods are shortcuts over them. Equality and hashing
 * use the full text.
 */
package com.norsato.tern;

import java.io.Serializable;

/**
 * The id of a persistent record, unique across types.
 * <p>
 * Text form: {@code Type:local}, e.g. {@code BookStation:GZ01}. {@code Type} is the record class's
 * simple name, which is also its table name; {@code local} is the key stored in that table. The type is
 * the text before the first ':' when that text is a Java identifier; any other text (no ':', or
 * e.g. "12:30") is a bare local id without a type. A local id may itself contain ':'.
 */
public final class UniteId implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String type;
	private final String local;

	private UniteId(String type, String local) {
		this.type = type;
		this.local = local;
	}

	/** Parses the text form; null gives an empty id. */
	public static UniteId parse(String s) {
		if (s == null)
			return new UniteId("", "");
		int c = s.indexOf(':');
		// Examples: "BookStation:GZ01" gives type BookStation and local GZ01; "A:b:c" gives type A
		// and local b:c; "12:30" and ":x" stay bare, because their prefix is not an identifier or
		// is empty.
		if (c > 0 && isType(s.substring(0, c)))
			return new UniteId(s.substring(0, c), s.substring(c + 1));
		return new UniteId("", s);
	}

	private static boolean isType(String s) {
		if (!Character.isJavaIdentifierStart(s.charAt(0)))
			return false;
		for (int i = 1; i < s.length(); i++)
			if (!Character.isJavaIdentifierPart(s.charAt(i)))
				return false;
		return true;
	}

	public static UniteId valueOf(String s) {
		return parse(s);
	}

	/** The same local id, typed by the class. */
	public UniteId forClass(Class cls) {
		// Any existing type is replaced without a check: "Other:GZ01" typed by BookStation gives
		// "BookStation:GZ01".
		return new UniteId(cls.getSimpleName(), local);
	}

	/** A bare key or a full id, typed by the class. */
	public static UniteId of(String key, Class cls) {
		return parse(key).forClass(cls);
	}

	/** The full id text; the same for a value that is already full. */
	public static String compose(String id, Class cls) {
		return of(id, cls).getId();
	}

	/** The stored key (the local part) of a full id or a bare key. */
	public static String toKey(String id) {
		return parse(id).local;
	}

	public static boolean isEmpty(UniteId id) {
		// parse(null) yields an empty local, so it counts as empty as well.
		return id == null || id.local.length() == 0;
	}

	/** Never null. */
	public String getLocalId() {
		return local;
	}

	public String getKey() {
		return local;
	}

	public String getAlias() {
		return local;
	}

	/** The type, or "" when none. */
	public String getType() {
		return type;
	}

	/** The type, or the whole text when there is none. */
	public String getName() {
		return type.length() > 0 ? type : local;
	}

	/** The full text form. */
	public String getId() {
		return type.length() == 0 ? local : type + ':' + local;
	}

	@Override
	public boolean equals(Object o) {
		// A bare "GZ01" is not equal to "BookStation:GZ01".
		return o instanceof UniteId && getId().equals(((UniteId) o).getId());
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	@Override
	public String toString() {
		return getId();
	}
}
