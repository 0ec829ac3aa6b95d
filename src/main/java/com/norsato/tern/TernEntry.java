/*
 * An immutable pair of name and type; a null name becomes the empty string, which TernObject
 * treats as positional.
 */
package com.norsato.tern;

/**
 * One named, typed slot of a {@link TernObject}.
 */
public final class TernEntry {
	/** The key entry: every persisted schema holds this very instance ("id", STRING). */
	public static final TernEntry ID = new TernEntry(TernType.STRING, "id");

	public final String name;
	private final TernType type;

	/**
	 * Private, so of is the only way to build one and ID stays a single shared instance.
	 */
	private TernEntry(TernType type, String name) {
		this.type = type;
		this.name = name == null ? "" : name;
	}

	public static TernEntry of(TernType type, String name) {
		return new TernEntry(type, name);
	}

	public TernType getType() {
		return type;
	}
}
