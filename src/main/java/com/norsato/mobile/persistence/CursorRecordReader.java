/*
 * A read-only record over the cursor's current row. Fields are read by column name as strings,
 * setField and listKeys throw UNSUPPORTED, and the schema is null.
 */
package com.norsato.mobile.persistence;

import android.database.Cursor;

import com.norsato.tern.TernObject;
import com.norsato.tern.TernRecord;
import com.norsato.tern.TernValue;

import java.util.Collection;

public final class CursorRecordReader implements TernRecord {
    Cursor cursor;

    public CursorRecordReader(Cursor c) {
        this.cursor = c;
    }

    @Override
    public final TernValue setField(String name, TernValue value) {
        throw UNSUPPORTED;
    }

    @Override
    public final TernValue getField(String name) {
        // The caller must have positioned the cursor on a row; a missing column name throws from
        // getColumnIndexOrThrow.
        String value = cursor.getString(cursor.getColumnIndexOrThrow(name));
        return TernValue.fromString(value);
    }

    @Override
    public final TernObject getSchema() {
        return null;
    }

    @Override
    public final Collection listKeys() {
        throw UNSUPPORTED;
    }
}
