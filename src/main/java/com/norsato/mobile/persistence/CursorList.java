/*
 * Presents a database cursor as a paged list. An item is built on demand by moving to its row and
 * handing the first column's text to the table's restore method. The cursor stays open until the
 * list is finalized.
 */
package com.norsato.mobile.persistence;

import android.database.Cursor;

import com.norsato.tern.PersistenceEvent;
import com.norsato.tern.ext.AbstractPagedList;

/**
 * 在数据表格中获取分页列表.
 *
 *
 */
public final class CursorList extends AbstractPagedList {

    final Cursor dbCursor;
    final PersistenceEvent table;

    public CursorList(Cursor c, PersistenceEvent table) {
        this.dbCursor = c;
        this.table = table;
    }

    @Override
    public final int getCount() {
        return dbCursor.getCount();
    }

    @Override
    protected final Object get(int index) {
        // An index outside the cursor's rows makes moveToPosition fail, so the item is null.
        if (dbCursor.moveToPosition(index)) {
            return table.restore(dbCursor.getString(0));
        } else {
            return null;
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        dbCursor.close();
    }

}
