/*
 * A named struct type that holds an ordered, growable list of entries, with lookups by slot and by
 * name and a text form of one line per entry that parse reads back. It extends TernType through
 * the constructor that does not register names, so a struct name never becomes a built-in type
 * name.
 */
package com.norsato.tern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Record descriptor (schema) and struct type: a name plus entries in slot order.
 * <p>
 * Text form ({@link #toString()}, read back by {@link #parse(String)}): the name on the first line,
 * then one line per entry, {@code type TAB entry-name}; a struct-typed entry gives its type as
 * {@code *StructName}. Entries with an empty name are positional: {@link #indexOf} never finds them.
 */
public class TernObject extends TernType {
	protected final List entries;

	protected TernObject(String name, TernEntry[] entries) {
		super(name == null ? "" : name, true);
		// The array is copied into a new list, so later changes to the caller's array do not show
		// here; null entries give an empty schema.
		this.entries = new ArrayList(Arrays.asList(entries == null ? new TernEntry[0] : entries));
	}

	/** Named by the class's simple name. */
	public static TernObject of(Class cls, TernEntry... entries) {
		return new TernObject(cls.getSimpleName(), entries);
	}

	public static TernObject of(String name, TernEntry... entries) {
		return new TernObject(name, entries);
	}

	public static TernEntry getKeyEntry() {
		return TernEntry.ID;
	}

	/** The entry naming a packed object; none, so packed objects are named by their index. */
	public static TernEntry getEntry() {
		return null;
	}

	public final int size() {
		return entries.size();
	}

	/** null when out of range. */
	public final TernEntry getEntry(int i) {
		return i < 0 || i >= entries.size() ? null : (TernEntry) entries.get(i);
	}

	/** The slot of the named entry, or -1; an empty name is never found. */
	public final int indexOf(String name) {
		if (name == null || name.length() == 0)
			return -1;
		// The first match wins when two entries share a name.
		for (int i = 0; i < entries.size(); i++)
			if (name.equals(((TernEntry) entries.get(i)).name))
				return i;
		return -1;
	}

	/** Descriptors are named structs; arrays travel as {@link TernType#ARRAY} values. */
	public boolean isArray() {
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getName());
		for (int i = 0; i < entries.size(); i++) {
			TernEntry e = (TernEntry) entries.get(i);
			TernType t = e.getType();
			// Example: a schema BookStation holding ID and a struct entry of type Addr named addr
			// prints as BookStation, then string TAB id, then *Addr TAB addr; an entry with no
			// type prints as null.
			sb.append('\n').append(t instanceof TernObject ? "*" : "").append(t == null ? TernType.NULL.getName() : t.getName())
					.append('\t').append(e.name);
		}
		return sb.toString();
	}

	/** Inverse of {@link #toString()}; a struct-typed entry gets an empty descriptor of that name. */
	public static TernObject parse(String text) {
		// The -1 limit keeps trailing empty lines, and every line after the first must hold a tab,
		// so text that ends in a newline fails with StringIndexOutOfBoundsException.
		String[] lines = text.split("\n", -1);
		TernEntry[] entries = new TernEntry[lines.length - 1];
		for (int i = 1; i < lines.length; i++) {
			int tab = lines[i].indexOf('\t');
			String type = lines[i].substring(0, tab);
			// An unknown type name maps to NULL rather than failing.
			TernType t = type.startsWith("*") ? new TernObject(type.substring(1), null) : forName(type);
			entries[i - 1] = TernEntry.of(t == null ? TernType.NULL : t, lines[i].substring(tab + 1));
		}
		return new TernObject(lines[0], entries);
	}
}
