/*
 * Wraps a value with its type, inferring the type when built from a plain object or taking it as
 * given from the factories. Each getter reads either the held object directly or its text form, so
 * a value loaded as STRING from storage can be read as any type, and convert uses those getters to
 * retype it. Unparsable numbers read as 0.
 */
package com.norsato.tern;

import com.norsato.tern.cache.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Date;

/**
 * A typed value. The text form ({@link #getString()}) is what SQLite stores, and each getter also
 * reads it: ints as decimals, dates in the {@link StringUtil#formatDate} form, bytes as hex, arrays as
 * JSON array text. An {@link TernType#ARRAY} value holds an Object[] of TernValue (null elements
 * allowed); a {@link TernType#TYPE_OBJECT} value holds a {@link TernRecord}, or a domain object that a
 * packer maps.
 */
public final class TernValue {
	/**
	 * A typed NULL with no value; isNull is also true for typed values built with a null object.
	 */
	public static final TernValue NULL = new TernValue(TernType.NULL, null);

	private final TernType type;
	private final Object value;

	/**
	 * No inference and no checks: the pairing of type and object is taken as given.
	 */
	private TernValue(TernType type, Object value) {
		this.type = type;
		this.value = value;
	}

	/** Infers the type: Boolean travels as INT 0/1; arrays and collections become ARRAY. */
	public TernValue(Object o) {
		Object v = o;
		TernType t;
		// Integer, Long and Short are tested before the general Number case so they keep their own
		// types; Float, Byte and other numbers become DOUBLE. Any other object, including a
		// primitive array such as int[], becomes TYPE_OBJECT.
		if (o == null)
			t = TernType.NULL;
		else if (o instanceof String)
			t = TernType.STRING;
		else if (o instanceof Integer)
			t = TernType.INT;
		else if (o instanceof Long)
			t = TernType.LONG;
		else if (o instanceof Short)
			t = TernType.SHORT;
		else if (o instanceof Number) {
			t = TernType.DOUBLE;
			v = Double.valueOf(((Number) o).doubleValue());
		} else if (o instanceof Boolean) {
			t = TernType.INT;
			// Example: true becomes INT 1, so its text form is "1".
			v = Integer.valueOf(((Boolean) o).booleanValue() ? 1 : 0);
		} else if (o instanceof Date)
			t = TernType.DATE;
		else if (o instanceof byte[])
			t = TernType.BYTES;
		else if (o instanceof Collection || o instanceof Object[]) {
			t = TernType.ARRAY;
			// A collection is copied into a new array, and elements that are not already TernValue
			// are wrapped, so nested arrays become nested ARRAY values.
			Object[] src = o instanceof Collection ? ((Collection) o).toArray() : (Object[]) o;
			Object[] arr = new Object[src.length];
			for (int i = 0; i < src.length; i++)
				arr[i] = src[i] == null || src[i] instanceof TernValue ? src[i] : new TernValue(src[i]);
			v = arr;
		} else
			t = TernType.TYPE_OBJECT;
		this.type = t;
		this.value = v;
	}

	public static TernValue ofString(String s) {
		return new TernValue(TernType.STRING, s);
	}

	public static TernValue ofInt(int i) {
		return new TernValue(TernType.INT, Integer.valueOf(i));
	}

	public static TernValue ofDate(Date d) {
		return new TernValue(TernType.DATE, d);
	}

	public static TernValue ofDouble(Double d) {
		return new TernValue(TernType.DOUBLE, d);
	}

	/** Stored text; null gives a null STRING value. */
	public static TernValue fromString(String s) {
		return ofString(s);
	}

	/** A value of the given type, null or not. */
	public static TernValue of(TernType type, Object value) {
		return new TernValue(type, value);
	}

	public TernType getType() {
		return type;
	}

	public Object getObject() {
		return value;
	}

	public boolean isNull() {
		return value == null;
	}

	public boolean isText() {
		return type == TernType.STRING;
	}

	/** Anything but text, null and records: numbers, dates, bytes and arrays. */
	public boolean isScalar() {
		return value != null && type != TernType.STRING && type != TernType.NULL && type != TernType.TYPE_OBJECT;
	}

	public String getString() {
		if (value == null)
			return null;
		if (value instanceof Date)
			return StringUtil.formatDate((Date) value);
		if (value instanceof byte[]) {
			StringBuilder sb = new StringBuilder();
			// Each byte gives two lowercase hex digits: {0x1F, -1} gives "1fff".
			for (byte b : (byte[]) value)
				sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
			return sb.toString();
		}
		if (value instanceof Object[]) {
			JSONArray a = new JSONArray();
			for (Object e : (Object[]) value) {
				Object v = e == null ? null : ((TernValue) e).value;
				// Numbers stay JSON numbers, other elements go in as their text form, and null
				// elements give JSON null; e.g. 1, "a" and null give [1,"a",null].
				a.put(v == null ? JSONObject.NULL : v instanceof Number ? v : ((TernValue) e).getString());
			}
			return a.toString();
		}
		return value.toString();
	}

	/** Text parsed as a decimal; null or unparsable gives 0. */
	public int getInt() {
		// Numeric values are truncated, so DOUBLE 2.9 reads as 2.
		if (value instanceof Number)
			return ((Number) value).intValue();
		return value == null ? 0 : StringUtil.toInt(getString());
	}

	public long getLong() {
		if (value instanceof Number)
			return ((Number) value).longValue();
		try {
			// Spaces around the text are trimmed before parsing, and text that does not parse
			// reads as 0.
			return value == null ? 0L : Long.parseLong(getString().trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	public Date getDate() {
		if (value instanceof Date)
			return (Date) value;
		return StringUtil.parseDate(getString());
	}

	public double getDouble() {
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		try {
			return value == null ? 0d : Double.parseDouble(getString().trim());
		} catch (NumberFormatException e) {
			return 0d;
		}
	}

	/** Bytes, or their hex text. */
	public byte[] getBytes() {
		// A byte[] value is returned as held, not copied.
		if (value == null || value instanceof byte[])
			return (byte[]) value;
		String s = getString();
		// Each pair of hex digits gives one byte, so "1fff" gives {0x1F, -1}; an odd last
		// character is dropped, and a pair that is not hex throws NumberFormatException.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** Array elements as text; text is read as a JSON array, or else split at commas. */
	public String[] toStringArray() {
		if (value == null)
			return null;
		if (value instanceof Object[]) {
			Object[] arr = (Object[]) value;
			String[] s = new String[arr.length];
			for (int i = 0; i < arr.length; i++)
				s[i] = arr[i] == null ? null : ((TernValue) arr[i]).getString();
			return s;
		}
		String text = getString().trim();
		if (text.startsWith("[")) {
			try {
				JSONArray a = new JSONArray(text);
				String[] s = new String[a.length()];
				// JSON numbers come back as their text, e.g. 1 as "1".
				for (int i = 0; i < s.length; i++)
					s[i] = a.isNull(i) ? null : a.get(i).toString();
				return s;
			} catch (JSONException e) {
				// Malformed JSON is logged and then read by the comma split below.
				StringUtil.LOG.warn("not a JSON array: " + text);
			}
		}
		// split drops trailing empty parts, so "a,b," gives {"a","b"}; blank text gives an empty
		// array.
		return text.length() == 0 ? new String[0] : text.split(",");
	}

	/** The same value as the given type; a null value stays null, typed. */
	public TernValue convert(TernType t) {
		if (t == type || t == null || t == TernType.NULL)
			return this;
		if (value == null)
			return new TernValue(t, null);
		if (t == TernType.STRING)
			return ofString(getString());
		if (t == TernType.INT)
			return ofInt(getInt());
		if (t == TernType.LONG)
			return new TernValue(t, Long.valueOf(getLong()));
		// Narrowing keeps the low 16 bits, so INT 70000 becomes SHORT 4464.
		if (t == TernType.SHORT)
			return new TernValue(t, Short.valueOf((short) getInt()));
		if (t == TernType.DOUBLE)
			return ofDouble(Double.valueOf(getDouble()));
		if (t == TernType.DATE)
			return ofDate(getDate());
		if (t == TernType.BYTES)
			return new TernValue(t, getBytes());
		// The result is an ARRAY of STRING values whatever the element types were, because the
		// inferring constructor wraps each string.
		if (t == TernType.ARRAY)
			return new TernValue(toStringArray());
		// Targets with no case here, such as TYPE_OBJECT or a struct type, return this value
		// unchanged.
		return this;
	}

	/** The text form; "null" for no value. */
	@Override
	public String toString() {
		return String.valueOf(getString());
	}
}
