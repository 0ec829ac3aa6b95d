// Stand-in for the app's back-end server: the tern wire format, read and written with the
// project's own tern classes (TernReader + TernDecoder for requests, TernPacker + TernWriter for
// replies). A reply is the struct Response {id, status, result}, result typed by its content.
package gtgserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.norsato.tern.TernContext;
import com.norsato.tern.TernMapper;
import com.norsato.tern.TernObject;
import com.norsato.tern.TernRecord;
import com.norsato.tern.TernType;
import com.norsato.tern.TernValue;
import com.norsato.tern.codec.TernDecoder;
import com.norsato.tern.ext.AbstractRecord;
import com.norsato.tern.io.TernPacker;
import com.norsato.tern.io.TernReader;
import com.norsato.tern.io.TernWriter;

final class Wire {
	private Wire() {
	}

	/** A message author: a unite id whose key is the poster's Z-ID. */
	static String authorOf(String zid) {
		return "Device:" + zid;
	}

	/** The request struct as name → plain Java value (String, Integer, Date, byte[], List, ...). */
	@SuppressWarnings("unchecked")
	static Map<String, Object> readRequest(InputStream in) throws IOException {
		TernDecoder d = new TernDecoder(new TernContext());
		d.read(new TernReader(in));
		return (Map<String, Object>) d.decode(new TernMapper() {
			@Override
			public Object read(TernRecord r) {
				Map<String, Object> m = new LinkedHashMap<>();
				TernObject schema = r.getSchema();
				List<Object> values = new ArrayList<>(((AbstractRecord) r).getValues());
				for (int i = 0; i < schema.size(); i++) {
					String name = schema.getEntry(i).name;
					// unnamed params are positional: kept as "#<slot>"
					m.put(name.isEmpty() ? "#" + i : name, plain((TernValue) values.get(i)));
				}
				return m;
			}

			@Override
			public void write(Object obj, TernRecord record) {
				throw TernRecord.UNSUPPORTED;
			}

			@Override
			public TernObject getColumns() {
				return null;
			}
		});
	}

	static Object plain(TernValue v) {
		if (v == null || v.isNull())
			return null;
		Object o = v.getObject();
		if (o instanceof Object[]) {
			List<Object> l = new ArrayList<>();
			for (Object e : (Object[]) o)
				l.add(plain((TernValue) e));
			return l;
		}
		return o;
	}

	/**
	 * One class per wire type: the packer names a schema that is built from the values put by the
	 * class's simple name, so these carry a Rec under the type name the app registers.
	 */
	static class Obj {
		Rec rec;
	}

	static final class Response extends Obj {}
	static final class Coach extends Obj {}
	static final class CoachPmp extends Obj {}
	static final class PanyuCoach extends Obj {}
	static final class PmpPanyuCoach extends Obj {}
	static final class BookCoach extends Obj {}
	static final class BusTicketOrder extends Obj {}
	static final class PmpBusTicketOrder extends Obj {}
	static final class PanyuTicketOrder extends Obj {}
	static final class PmpPanyuTicketOrder extends Obj {}
	static final class BookTicketOrder extends Obj {}
	static final class BookStation extends Obj {}
	static final class PayForm extends Obj {}
	static final class CoachPrice extends Obj {}
	static final class VerifyImage extends Obj {}
	static final class PlanSet extends Obj {}
	static final class StationSpread extends Obj {}
	static final class StationMessage extends Obj {}

	static Obj wrap(Rec r) {
		try {
			Obj o = (Obj) Class.forName(Wire.class.getName() + "$" + r.type).getDeclaredConstructor().newInstance();
			o.rec = r;
			return o;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("no wire type " + r.type, e);
		}
	}

	/** Writes each column of a Rec as a typed value; nested Recs are packed through the context. */
	static final TernMapper MAPPER = new TernMapper() {
		@Override
		public Object read(TernRecord record) {
			throw TernRecord.UNSUPPORTED;
		}

		@Override
		public void write(Object obj, TernRecord record) {
			Rec r = ((Obj) obj).rec;
			for (int i = 0; i < r.names.size(); i++) {
				Object v = r.values.get(i);
				TernValue tv;
				switch (r.kinds.get(i)) {
				case 'S': tv = TernValue.ofString((String) v); break;
				case 'I': tv = TernValue.ofInt((Integer) v); break;
				case 'D': tv = TernValue.ofDate((Date) v); break;
				case 'F': tv = TernValue.ofDouble((Double) v); break;
				case 'B': tv = TernValue.of(TernType.BYTES, v); break;
				case 'A': tv = v == null ? TernValue.of(TernType.ARRAY, null) : value(v); break;
				default: tv = value(v);
				}
				record.setField(r.names.get(i), tv);
			}
		}

		@Override
		public TernObject getColumns() {
			return null;
		}
	};

	static TernValue value(Object o) {
		if (o instanceof Rec)
			return new TernValue(wrap((Rec) o));
		if (o instanceof List) {
			List<?> l = (List<?>) o;
			Object[] arr = new Object[l.size()];
			for (int i = 0; i < arr.length; i++)
				arr[i] = l.get(i) == null ? null : value(l.get(i));
			return TernValue.of(TernType.ARRAY, arr);
		}
		return o == null ? TernValue.NULL : new TernValue(o);
	}

	/** Packs the struct Response {id, status, result}; result is a Rec, a List, a String, an Integer or null. */
	static byte[] writeResponse(int id, int status, Object result) throws IOException {
		Rec resp = new Rec("Response").i("id", id).i("status", status);
		resp.names.add("result");
		resp.kinds.add('V');
		resp.values.add(result);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TernPacker packer = new TernPacker(new TernContext() {
			@Override
			public TernMapper getMapper(String name) {
				return MAPPER;
			}
		});
		packer.begin(new TernWriter(out));
		packer.add(wrap(resp), MAPPER);
		packer.commit();
		return out.toByteArray();
	}
}
