/*
 * Exercises one SqliteTable end to end. One record is written immediately and another on close,
 * then a second schema over the same database reads them back by full id, by local key and by a
 * query on the date column. The Schema class serves as both the Note mapper and the MetaProvider.
 */
package com.norsato.mobile.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;


import com.norsato.tern.CacheManager;
import com.norsato.tern.PagedList;
import com.norsato.tern.TernContext;
import com.norsato.tern.TernEntry;
import com.norsato.tern.TernMapper;
import com.norsato.tern.TernObject;
import com.norsato.tern.TernRecord;
import com.norsato.tern.TernType;
import com.norsato.tern.TernValue;
import com.norsato.tern.UniteId;
import com.norsato.tern.cache.StringUtil;
import com.norsato.tern.ext.AbstractPagedList;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.tern.ext.DataContext;
import com.norsato.tern.ext.MetaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SqliteTableTest {
	static final class Note extends AbstractPersistent {
		String text;
		Date at;

		Note(MetaProvider p, String id) {
			super(p, id);
		}
	}

	/** One table over one store, as AppManager.createPersistence builds it. */
	static final class Schema implements TernMapper, MetaProvider {
		SqliteTable table;
		CacheManager cache = new CacheManager(new TernContext());

		Schema(SQLiteDatabase db) {
			// Each Schema gets a new DataContext, so a second Schema starts with an empty cache
			// and must load from the database.
			table = new SqliteTable(this, db, "Note", new DataContext((byte) 0));
			cache.register("Note", table);
		}

		public SqliteTable getPersistence(Class cls) {
			return table;
		}

		public TernObject getColumns() {
			return TernObject.of(Note.class, TernEntry.ID, TernEntry.of(TernType.STRING, "text"),
					TernEntry.of(TernType.DATE, "at"));
		}

		public void write(Object o, TernRecord r) {
			Note n = (Note) o;
			r.setField("id", TernValue.ofString(n.getUniteId().getId()));
			r.setField("text", TernValue.ofString(n.text));
			r.setField("at", TernValue.ofDate(n.at));
		}

		public Object read(TernRecord r) {
			// The stored id is turned back into a full id for the Note class before the Note is
			// built.
			Note n = new Note(this, UniteId.compose(r.getField("id").getString(), Note.class));
			n.text = r.getField("text").getString();
			n.at = r.getField("at").getDate();
			return n;
		}
	}

	@Test
	public void recordsPersistAndComeBackByIdKeyAndQuery() {
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("t.db", 0, null);
		Schema s = new Schema(db);
		PagedList none = s.table.selectAll();
		none.setPageSize(-1); // all items on one page, of an empty table
		// setPage(1) fails on an empty table, even with every item on one page.
		assertFalse(none.setPage(1));
		// Built with a null id; the assertions below read its id through getUniteId, so one has
		// been assigned by then.
		Note due = new Note(s, null);
		due.text = "due";
		due.at = new Date(System.currentTimeMillis() - 60000);
		due.markDirty();
		// flush writes this record at once; later is only marked dirty and waits for the cache to
		// close.
		due.flush();
		Note later = new Note(s, "k2");
		later.text = "later";
		later.at = new Date(System.currentTimeMillis() + 3600000);
		later.markDirty();
		// Closing the cache writes later, the record still pending.
		s.cache.close();

		// A second schema over the same database starts with empty caches, so the reads below come
		// from the stored rows.
		Schema fresh = new Schema(db);
		Note back = (Note) fresh.cache.getRecord(due.getUniteId().getId());
		assertEquals("due", back.text);
		// Compared in whole seconds, because the stored date text has no milliseconds.
		assertEquals(due.at.getTime() / 1000, back.at.getTime() / 1000);
		// The lookup by full id and the lookup by local key must end at one cached instance.
		assertSame(back, fresh.table.get(due.getUniteId().getLocalId()));
		// The full id form is accepted as well as the local key.
		assertEquals("later", ((Note) fresh.table.get("Note:k2")).text);
		// The query compares date text with now: due, 60000 ms in the past, matches, while later,
		// 3600000 ms ahead, does not. The comparison works because the date text sorts in time
		// order.
		List found = AbstractPagedList.toList(fresh.table.query("[at] <= '" + StringUtil.formatDate(new Date()) + "'"), 0);
		assertEquals(1, found.size());
		// The queried row maps to the instance already cached.
		assertSame(back, found.get(0));
	}
}
