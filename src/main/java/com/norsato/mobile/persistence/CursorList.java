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

    final Cursor cursor2;
    final PersistenceEvent mapper;

    public CursorList(Cursor c, PersistenceEvent table) {
        this.cursor2 = c;
        this.mapper = table;
    }

    @Override
    public final int getCount() {
        return cursor2.getCount();
    }

    @Override
    protected final Object get(int index) {
        if (cursor2.moveToPosition(index)) {
            return mapper.restore(cursor2.getString(0));
        } else {
            return null;
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        cursor2.close();
    }

}
