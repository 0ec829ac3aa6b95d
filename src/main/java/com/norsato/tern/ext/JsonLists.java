/*
 * Turns JSON text into domain objects. parse walks a JSON array and wraps each element in a
 * read-only JsonRecord, which a TernMapper reads as it would any other record. The record answers
 * field lookups from the JSON object itself and builds its descriptor on demand from the keys
 * present.
 */
package com.norsato.tern.ext;

import com.norsato.tern.TernEntry;
import com.norsato.tern.TernMapper;
import com.norsato.tern.TernObject;
import com.norsato.tern.TernRecord;
import com.norsato.tern.TernValue;
import com.norsato.tern.cache.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Reads a JSON array of objects through a mapper, one object per record.
 */
public final class JsonLists {
	private JsonLists() {
	}

	/** Blank text gives an empty list; text that is not a JSON array of objects throws. */
	public static List parse(String json, TernMapper mapper) {
		List list = new ArrayList();
		// Blank covers both null and whitespace-only text, so "  " gives an empty list rather than
		// a parse error.
		if (StringUtil.isBlank(json))
			return list;
		try {
			JSONArray a = new JSONArray(json);
			// getJSONObject throws JSONException for an element that is not an object, such as the
			// 2 in [{"a":1},2], so one bad element fails the whole list.
			for (int i = 0; i < a.length(); i++)
				list.add(mapper.read(new JsonRecord(a.getJSONObject(i))));
		} catch (JSONException e) {
			// Rethrown as an unchecked exception, keeping the JSON error as the cause.
			throw new IllegalArgumentException("not a JSON array of objects: " + e.getMessage(), e);
		}
		return list;
	}

	/**
	 * One JSON object: numbers, text and booleans (as 0/1) become values; a nested array or object
	 * becomes its JSON text.
	 */
	static final class JsonRecord implements TernRecord {
		final JSONObject json;

		JsonRecord(JSONObject json) {
			this.json = json;
		}

		@Override
		public TernValue getField(String name) {
			Object v = json.opt(name);
			// opt gives null for a missing key and JSONObject.NULL for an explicit JSON null; both
			// read as TernValue.NULL.
			if (v == null || v == JSONObject.NULL)
				return TernValue.NULL;
			if (v instanceof JSONArray || v instanceof JSONObject)
				return TernValue.ofString(v.toString());
			return new TernValue(v);
		}

		@Override
		public TernValue setField(String name, TernValue value) {
			// Writes are refused, because this record only reads.
			throw UNSUPPORTED;
		}

		@Override
		public TernObject getSchema() {
			Collection keys = listKeys();
			// Rebuilt on every call under the name "", with one entry per key present, each typed
			// by that key's current value.
			TernEntry[] entries = new TernEntry[keys.size()];
			int i = 0;
			for (Iterator it = keys.iterator(); it.hasNext(); i++) {
				String k = (String) it.next();
				entries[i] = TernEntry.of(getField(k).getType(), k);
			}
			return TernObject.of("", entries);
		}

		@Override
		public Collection listKeys() {
			List keys = new ArrayList();
			// The keys are copied into a new list, so callers can change it without touching the
			// JSON object.
			for (Iterator it = json.keys(); it.hasNext();)
				keys.add(it.next());
			return keys;
		}
	}
}
