/*
 * Round-trips an object through the whole binary path and inspects the raw struct the decoder
 * gives back. Stop is registered with a fixed one-field schema and appears inside Trip both as a
 * field and as a list element. Trip's mapper is passed directly with null columns. The second test
 * feeds handwritten bytes straight to TernReader.
 */
package com.norsato.tern.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norsato.MapperRoundTrip;
import com.norsato.tern.TernContext;
import com.norsato.tern.TernEntry;
import com.norsato.tern.TernMapper;
import com.norsato.tern.TernObject;
import com.norsato.tern.TernRecord;
import com.norsato.tern.TernType;
import com.norsato.tern.TernValue;
import com.norsato.tern.io.TernPacker;
import com.norsato.tern.io.TernReader;
import com.norsato.tern.io.TernWriter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** TernPacker → TernWriter → bytes → TernReader → TernDecoder. */
public class TernWireTest {
	static final class Stop {
		String code;
	}

	static final class Trip {
		int seats;
		long big;
		Date depart;
		Stop stop;
		List tags;
		byte[] image;
	}

	/** A mapper for either test class: Stop has a fixed schema; Trip's is built from the values. */
	static final class Mapper implements TernMapper {
		final TernObject columns;

		Mapper(TernObject columns) {
			this.columns = columns;
		}

		public TernObject getColumns() {
			return columns;
		}

		/**
		 * Returns the decoded record itself, so the test can inspect the raw struct instead of a
		 * rebuilt object.
		 */
		public Object read(TernRecord r) {
			return r;
		}

		public void write(Object o, TernRecord r) {
			if (o instanceof Stop) {
				r.setField("code", TernValue.ofString(((Stop) o).code));
				return;
			}
			Trip t = (Trip) o;
			r.setField("seats", TernValue.ofInt(t.seats));
			r.setField("big", new TernValue(Long.valueOf(t.big)));
			r.setField("depart", TernValue.ofDate(t.depart));
			r.setField("stop", new TernValue(t.stop));
			r.setField("tags", new TernValue(t.tags));
			r.setField("image", new TernValue(t.image));
			// Two fields share the empty name, and both must be kept in order rather than merged.
			r.setField("", TernValue.ofString("left"));
			r.setField("", TernValue.ofString("right"));
			// A null value must still produce a field, one that reads back as null.
			r.setField("none", new TernValue(null));
		}
	}

	@Test
	public void nestedStructsTypedArraysNullsAndEmptyNamesComeBack() throws Exception {
		TernContext ctx = new TernContext();
		// Registering Stop lets the nested Stop objects be written with its mapper; Trip is not
		// registered, and its mapper is handed straight to the round trip.
		ctx.register(new Mapper(TernObject.of(Stop.class, TernEntry.of(TernType.STRING, "code"))), Stop.class);
		Trip t = new Trip();
		t.seats = 42;
		// 0x123456789A needs more than 32 bits, so reading it back checks that the long is not
		// narrowed to int.
		t.big = 0x123456789AL;
		t.depart = new Date(1700000000000L);
		t.stop = new Stop();
		t.stop.code = "GZ01";
		Stop s2 = new Stop();
		s2.code = "SZ";
		// The list mixes a string, a boxed int, a null and a registered struct, and each element
		// must decode with its own type.
		t.tags = new ArrayList(Arrays.asList("a", Integer.valueOf(7), null, s2));
		t.image = new byte[] {1, (byte) 0xFE};

		TernStruct r = (TernStruct) MapperRoundTrip.wire(ctx, t, new Mapper(null));

		assertEquals("Trip", r.getTernType().getName());
		assertEquals(Arrays.asList("seats", "big", "depart", "stop", "tags", "image", "", "", "none"), r.listKeys());
		assertEquals(42, r.getField("seats").getInt());
		assertEquals(0x123456789AL, r.getField("big").getLong());
		assertEquals(t.depart, r.getField("depart").getDate());
		TernStruct stop = (TernStruct) r.getField("stop").getObject();
		assertEquals("Stop", stop.getTernType().getName());
		assertEquals("GZ01", stop.getField("code").getString());
		Object[] tags = (Object[]) r.getField("tags").getObject();
		assertEquals(4, tags.length);
		assertEquals("a", ((TernValue) tags[0]).getString());
		assertEquals(TernType.INT, ((TernValue) tags[1]).getType());
		assertEquals(7, ((TernValue) tags[1]).getInt());
		// A null element comes back as a bare null, not as a TernValue wrapping null.
		assertNull(tags[2]);
		assertEquals(TernType.TYPE_OBJECT, ((TernValue) tags[3]).getType());
		assertEquals("SZ", ((TernStruct) ((TernValue) tags[3]).getObject()).getField("code").getString());
		assertArrayEquals(t.image, r.getField("image").getBytes());
		// getValues keeps insertion order, so positions 6 and 7 are the two empty-named fields.
		assertEquals("left", ((TernValue) new ArrayList(r.getValues()).get(6)).getString());
		assertEquals("right", ((TernValue) new ArrayList(r.getValues()).get(7)).getString());
		assertTrue(r.getField("none").isNull());
	}

	/** A string under the utf-8 mark U (its length in characters) reads back as its text. */
	@Test
	public void utf8MarkedStringReadsAsText() throws Exception {
		// The length 3 counts characters, while the encoded text takes 1+2+3=6 bytes; the trailing
		// N reads as a null string.
		TernReader in = new TernReader(new java.io.ByteArrayInputStream("U3a\u00e9\u7ad9N".getBytes("utf-8")));
		assertEquals("a\u00e9\u7ad9", in.readString());
		assertNull(in.readString());
	}
}
