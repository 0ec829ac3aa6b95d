/*
 * Turns one domain object into a record ready to write. Its mapper fills a PackedRecord, which
 * packs nested domain objects through the context's mappers and adds every descriptor it meets to
 * the package's identity map. writeTo then emits the record's values in its descriptor's entry
 * order, bare for scalar entries and tagged for the rest, matching what TernDecoder reads.
 */
package com.norsato.tern.io;

import com.norsato.tern.TernContext;
import com.norsato.tern.TernEntry;
import com.norsato.tern.TernIdentityMap;
import com.norsato.tern.TernMapper;
import com.norsato.tern.TernObject;
import com.norsato.tern.TernRecord;
import com.norsato.tern.TernType;
import com.norsato.tern.TernValue;
import com.norsato.tern.ext.AbstractRecord;
import com.norsato.tern.ext.ExtensibleObject;

import java.io.IOException;
import java.util.Iterator;

/**
 * One object of a package, written by its mapper into a record; the value format is described on
 * {@link com.norsato.tern.codec.TernDecoder}. Every descriptor reached goes into the package's cache.
 */
final class PackedObject {
	private final TernRecord record;

	private PackedObject(TernRecord record) {
		this.record = record;
	}

	static PackedObject create(Object obj, TernMapper mapper, TernContext config, TernIdentityMap cache) {
		return new PackedObject(pack(obj, mapper, config, cache));
	}

	/** A mapper without columns gets a fresh schema named by the class, built from the values put. */
	static TernRecord pack(Object obj, TernMapper mapper, TernContext config, TernIdentityMap cache) {
		TernObject columns = mapper.getColumns();
		// With no fixed columns, a DynamicObject named after the class's simple name grows as the
		// mapper sets fields; a String object, for example, gives a schema named "String".
		PackedRecord r = new PackedRecord(columns != null ? columns : new DynamicObject(obj.getClass().getSimpleName()),
				config, cache);
		mapper.write(obj, r);
		// Added only after the mapper has run, when a growing schema holds all its entries.
		cache.add(r.getSchema());
		return r;
	}

	TernObject getTernObject() {
		return record.getSchema();
	}

	void writeTo(TernOutput out) throws IOException {
		writeRecord(out, record);
	}

	private static void writeRecord(TernOutput out, TernRecord r) throws IOException {
		TernObject type = r.getSchema();
		// A values list is taken to be in entry order with one value per entry; any other record
		// is asked field by field, by name.
		Iterator it = r instanceof AbstractRecord ? ((AbstractRecord) r).getValues().iterator() : null;
		for (int i = 0; i < type.size(); i++) {
			TernEntry e = type.getEntry(i);
			writeValue(out, e.getType(), (TernValue) (it != null ? it.next() : r.getField(e.name)));
		}
	}

	private static void writeValue(TernOutput out, TernType t, TernValue v) throws IOException {
		if (v == null)
			v = TernValue.NULL;
		// SHORT values are narrowed by a cast from getInt, so 70000 is written as 70000 - 65536 =
		// 4464.
		if (t == TernType.INT)
			out.write(v.getInt());
		else if (t == TernType.LONG)
			out.writeLong(v.getLong());
		else if (t == TernType.SHORT)
			out.writeShort((short) v.getInt());
		else if (t == TernType.STRING)
			out.write(v.getString());
		else if (t == TernType.DATE)
			out.writeDate(v.getDate());
		else if (t == TernType.DOUBLE) {
			// A null double is written as the null text token, which TernDecoder reads back as a
			// null Double.
			if (v.isNull())
				out.write((String) null);
			else
				out.writeDouble(v.getDouble());
		} else if (t == TernType.BYTES) {
			byte[] b = v.getBytes();
			// A null byte array is written with length 0.
			out.writeBytes(b, b == null ? 0 : b.length);
		} else
			writeTagged(out, v);
	}

	private static void writeTagged(TernOutput out, TernValue v) throws IOException {
		if (v == null || v.isNull()) {
			out.write((String) null);
			return;
		}
		TernType t = v.getType();
		// A record is tagged with its descriptor name after a leading "*", the form readTagged
		// resolves against the descriptor map.
		if (v.getObject() instanceof TernRecord) {
			TernRecord r = (TernRecord) v.getObject();
			out.write("*" + r.getSchema().getName());
			writeRecord(out, r);
		} else if (t == TernType.ARRAY) {
			Object[] a = (Object[]) v.getObject();
			out.write(t.getName());
			// The count comes first, then each element tagged on its own, so elements can mix
			// types or be null.
			out.write(a.length);
			for (int i = 0; i < a.length; i++)
				writeTagged(out, (TernValue) a[i]);
		} else {
			out.write(t.getName());
			// Any other value carries its own type name, followed by its bare token.
			writeValue(out, t, v);
		}
	}

	/** Schema that grows with each unknown name put (empty names always add a slot). */
	static final class DynamicObject extends TernObject implements ExtensibleObject {
		DynamicObject(String name) {
			super(name, null);
		}

		@Override
		public int addEntry(TernEntry entry) {
			// Always appends, so the returned index is the new entry's slot, one less than the
			// size.
			entries.add(entry);
			return entries.size() - 1;
		}
	}

	/** Maps nested domain objects through the context and collects nested descriptors. */
	static final class PackedRecord extends AbstractRecord {
		final TernContext config;
		final TernIdentityMap cache;

		PackedRecord(TernObject type, TernContext config, TernIdentityMap cache) {
			super(type);
			this.config = config;
			this.cache = cache;
		}

		@Override
		protected void onValueAdded(TernObject type) {
			// Puts the descriptor of every value added to this record into the shared map.
			cache.add(type);
		}

		@Override
		public TernValue setValue(String name, TernValue value) {
			// Each value is packed before the base class stores it, so nested domain objects
			// become records first.
			return super.setValue(name, pack(value));
		}

		private TernValue pack(TernValue v) {
			if (v == null)
				return TernValue.NULL;
			Object o = v.getObject();
			if (o instanceof Object[]) {
				Object[] a = (Object[]) o;
				// Builds a new array, so the caller's array is left as it was; null elements stay
				// null.
				Object[] b = new Object[a.length];
				for (int i = 0; i < a.length; i++)
					b[i] = a[i] == null ? null : pack((TernValue) a[i]);
				return TernValue.of(v.getType(), b);
			}
			// A domain object that is not yet a record is packed through the mapper the context
			// gives for its class. With no context, it is kept as it is.
			if (v.getType() == TernType.TYPE_OBJECT && o != null && !(o instanceof TernRecord) && config != null)
				return new TernValue(PackedObject.pack(o, config.getMapper(o.getClass()), config, cache));
			// Records made elsewhere still contribute their descriptors.
			if (o instanceof TernRecord)
				cache.add(((TernRecord) o).getSchema());
			return v;
		}
	}
}
