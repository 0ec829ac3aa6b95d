/*
 * Checks small tern rules that the stores rely on: the text form of a UniteId and the key taken
 * from it, and how values turn into stored text and back. It also checks how JsonLists hands
 * nested JSON arrays to a mapper. No database or application is involved.
 */
package com.norsato.tern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsato.tern.cache.StringUtil;
import com.norsato.tern.ext.JsonLists;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class TernRulesTest {

	@Test
	public void uniteIdTextFormSerializesAndGivesTheStoredKey() throws Exception {
		UniteId id = UniteId.of("GZ01", TernRulesTest.class);
		// The composed id is the class's simple name, a colon, then the local key; composing an
		// already composed text returns it unchanged.
		assertEquals("TernRulesTest:GZ01", id.getId());
		assertEquals(id.getId(), UniteId.compose(id.getId(), TernRulesTest.class));
		assertEquals(id, UniteId.parse(id.getId()));
		assertEquals("GZ01", UniteId.toKey(id.getId()));
		assertEquals("GZ01", UniteId.toKey("GZ01"));
		// A text without the class prefix comes back unchanged, even one that holds a colon.
		assertEquals("12:30", UniteId.toKey("12:30"));
		assertTrue(UniteId.isEmpty(UniteId.valueOf(null)));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The id must still be equal after writeObject and readObject, so UniteId has to be
		// Serializable.
		new ObjectOutputStream(bytes).writeObject(id);
		assertEquals(id, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
	}

	/** SQLite keeps values as text: dates must sort in time order and every getter must read the text back. */
	@Test
	public void storedTextSortsByTimeAndReadsBack() {
		Date early = new Date(1000000000000L), late = new Date(1700000000000L);
		assertTrue(StringUtil.formatDate(early).compareTo(StringUtil.formatDate(late)) < 0);
		assertEquals(late, TernValue.fromString(TernValue.ofDate(late).getString()).getDate());
		assertEquals(3, TernValue.fromString(TernValue.ofInt(3).getString()).getInt());
		// Null text reads as a value whose int is 0 rather than throwing.
		assertEquals(0, TernValue.fromString(null).getInt());
		assertEquals("3", TernValue.ofInt(3).convert(TernType.STRING).getObject());
		String[] arr = {"a", "b,c"};
		// An element that holds a comma must come back whole, so the array text form cannot simply
		// split on commas.
		assertArrayEquals(arr, TernValue.fromString(new TernValue(arr).getString()).toStringArray());
	}

	@Test
	public void jsonListsGiveNestedArraysAsJsonText() {
		// The mapper flattens each record to name, code, a bar, then the raw text of the streets
		// field, so the assertion sees exactly what reached it.
		TernMapper m = new TernMapper() {
			public Object read(TernRecord r) {
				return r.getField("name").getString() + r.getField("code").getInt() + "|" + r.getField("streets");
			}

			public void write(Object o, TernRecord r) {
			}

			public TernObject getColumns() {
				return null;
			}
		};
		List l = JsonLists.parse("[{\"name\":\"A\",\"code\":1,\"streets\":[{\"name\":\"s\",\"code\":2}]}]", m);
		assertEquals(Arrays.asList("A1|[{\"name\":\"s\",\"code\":2}]"), l);
		// substring(3) drops the leading A1| and leaves the nested array text, which parses again;
		// its one item has no streets, so that field prints as null.
		assertEquals(Arrays.asList("s2|null"), JsonLists.parse(((String) l.get(0)).substring(3), m));
	}
}
