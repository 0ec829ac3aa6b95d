/*
 * Rebuilds one packed object graph. read first collects every descriptor by name until the N
 * marker, then reads the root's type name and fills a TernStruct entry by entry, recursing into
 * nested structs and arrays. decode then hands that root struct to a mapper, so read must come
 * before decode, and each read replaces the previous descriptors and root.
 */
package com.norsato.tern.codec;

import com.norsato.tern.TernContext;
import com.norsato.tern.TernMapper;
import com.norsato.tern.TernObject;
import com.norsato.tern.TernType;
import com.norsato.tern.TernValue;
import com.norsato.tern.io.TernInput;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads one package written by {@link com.norsato.tern.io.TernPacker}: the descriptors up to N, the
 * root type name, then the root's values in entry order. INT, LONG, SHORT, STRING, DATE, DOUBLE (as
 * text) and BYTES entries hold the bare token; any other entry (struct, array, null) holds a tagged
 * value: N for null, or a tag ("*Name" for a struct, else the type name) and then the value; an array
 * is its count and then one tagged value per element.
 */
public final class TernDecoder {
	private final TernContext context;
	/**
	 * Maps descriptor names to descriptors and is filled anew by each read. Nested "*Name" tags
	 * are resolved here, so every descriptor must come before the root in the input.
	 */
	private final Map types = new HashMap();
	private TernStruct root;

	public TernDecoder(TernContext context) {
		this.context = context;
	}

	public void read(TernInput in) throws IOException {
		types.clear();
		TernObject t;
		while ((t = in.readObject()) != null)
			types.put(t.getName(), t);
		root = readStruct(in, type(in.readString()));
	}

	public Object decode(TernMapper mapper) {
		return mapper.read(root);
	}

	private TernObject type(String name) throws IOException {
		// A null name is looked up as "", so a descriptor registered under "" serves it.
		TernObject t = (TernObject) types.get(name == null ? "" : name);
		if (t == null)
			throw new IOException("unknown type: " + name);
		return t;
	}

	private TernStruct readStruct(TernInput in, TernObject type) throws IOException {
		TernStruct s = new TernStruct(type);
		// Values arrive in the descriptor's entry order, one per entry, so slot i matches entry i.
		for (int i = 0; i < type.size(); i++)
			s.set(i, readValue(in, type.getEntry(i).getType()));
		return s;
	}

	private TernValue readValue(TernInput in, TernType t) throws IOException {
		if (t == TernType.INT)
			return TernValue.ofInt(in.readInt());
		if (t == TernType.LONG)
			return TernValue.of(t, Long.valueOf(in.readLong()));
		if (t == TernType.SHORT)
			return TernValue.of(t, Short.valueOf(in.readShort()));
		if (t == TernType.STRING)
			return TernValue.ofString(in.readString());
		if (t == TernType.DATE)
			return TernValue.ofDate(in.readDate());
		if (t == TernType.DOUBLE) {
			// Doubles travel as text; the null token gives a null Double instead of a parse.
			String s = in.readString();
			return TernValue.of(t, s == null ? null : Double.valueOf(s));
		}
		if (t == TernType.BYTES)
			return TernValue.of(t, in.readBytes());
		TernValue v = readTagged(in);
		// An N tag inside a struct becomes TernValue.NULL, so no slot is left empty.
		return v == null ? TernValue.NULL : v;
	}

	/** null for the N tag. */
	private TernValue readTagged(TernInput in) throws IOException {
		String tag = in.readString();
		if (tag == null)
			return null;
		if (tag.startsWith("*"))
			return new TernValue(readStruct(in, type(tag.substring(1))));
		TernType t = TernType.forName(tag);
		if (t == TernType.ARRAY) {
			// The count comes before the elements, and each element is tagged on its own. An N
			// element stays a Java null in the array, not TernValue.NULL.
			Object[] a = new Object[in.readInt()];
			for (int i = 0; i < a.length; i++)
				a[i] = readTagged(in);
			return TernValue.of(t, a);
		}
		// An unknown tag, or one naming NULL or TYPE_OBJECT, has no bare-token reader; readValue
		// would only send TYPE_OBJECT back here for another tag, so the input is rejected.
		if (t == null || t == TernType.NULL || t == TernType.TYPE_OBJECT)
			throw new IOException("bad value tag: " + tag);
		// A scalar tag such as INT is followed by its bare token, which is read as for an entry of
		// that type.
		return readValue(in, t);
	}
}
