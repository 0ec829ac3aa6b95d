/*
 * Stores mapped objects in a SQLite table of the given name, with one TEXT column per mapper
 * column. The constructor reads the table's stored CREATE statement and then either adds the
 * missing columns or creates the table. saveRecord writes an object through a RecordWriter,
 * updating its row by local id or inserting one. findRecord reads a row back through
 * CursorRecordReader and the mapper. select and selectAll return CursorLists of key values that
 * are restored through this table.
 */
package com.norsato.mobile.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norsato.tern.TernEntry;
import com.norsato.tern.PagedList;
import com.norsato.tern.Persistent;
import com.norsato.tern.TernMapper;
import com.norsato.tern.TernObject;
import com.norsato.tern.TernRecord;
import com.norsato.tern.TernValue;
import com.norsato.tern.UniteId;
import com.norsato.tern.ext.RecordWriter;
import com.norsato.tern.ext.TernStore;
import com.norsato.tern.ext.TernTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 基于 Sqlite 的对象持久化容器.
 * <p/>
 * <ul>
 * <li>采用 KEY-VALUE 结构，
 * 底层使用同名的关系结构，同名的列，主键使用 KEY 对应的列.
 * </li>
 * <li>使用 {@link TernMapper} 映射对象，{@link TernMapper#getColumns} 的返回决定
 * 列的名称，缺少的列会被添加到数据库表中.
 * </li>
 * </ul>
 */
public final class SqliteTable extends TernTable {
    final TernMapper source;
    final String keyColumn;
    SQLiteDatabase database;

    public SqliteTable(TernMapper source, SQLiteDatabase db, String name, TernStore store) {
        super(store, name);
        TernObject columns = source.getColumns();
        List existing = null;
        // The bound arguments limit the lookup to a table entry with exactly this name.
        Cursor ddl = db.rawQuery("SELECT sql FROM sqlite_master WHERE type=? and name=?", new String[]{
                "table", name
        });
        if (ddl.moveToFirst()) {
            existing = new ArrayList(columns.size());
            String sql = ddl.getString(0);
            // 收集建表语句中所有方括号内的名称
            int ob = sql.indexOf('[');
            while (-1 != ob) {
                int cb = sql.indexOf(']', ob);
                existing.add(sql.substring(ob + 1, cb));
                ob = sql.indexOf('[', cb + 1);
            }
        }
        ddl.close();

        // A null list means no stored statement was found; an empty one means it held no bracketed
        // names. Both cases go to createTable.
        if (null != existing && existing.size() > 0) {
            List missing = new ArrayList();
            for (int i = 0; i < columns.size(); i++) {
                String column = columns.getEntry(i).name;
                if (!existing.contains(column)) {
                    missing.add(column);
                }
            }
            if (missing.size() > 0) {
                // Columns are only ever added; existing ones are never dropped or retyped.
                addColumns(db, name, missing);
            }
        } else {
            createTable(columns, db, name);
        }

        // The key column comes from the static key entry of TernObject, not from this mapper's
        // column list.
        keyColumn = TernObject.getKeyEntry().name;
        this.source = source;
        this.database = db;
    }

    private static TernEntry createTable(TernObject columns, SQLiteDatabase db, String name) {
        StringBuilder ddl = new StringBuilder();
        ddl.append("CREATE TABLE IF NOT EXISTS [").append(name).append("] (");
        boolean first = true;
        TernEntry key = TernObject.getKeyEntry();
        for (int i = 0; i < columns.size(); i++) {
            TernEntry column = columns.getEntry(i);
            if (first) {
                first = false;
            } else {
                ddl.append(',');
            }
            ddl.append('[').append(column.name).append(']');
            ddl.append(" TEXT ");
            // This is an identity comparison, so PRIMARY KEY is emitted only when the shared key
            // entry object itself is among the columns.
            if (column == key) {
                ddl.append("PRIMARY KEY");
            }
        }
        ddl.append(")");
        db.beginTransaction();
        db.execSQL(ddl.toString());
        db.setTransactionSuccessful();
        db.endTransaction();
        return key;
    }

    private static void addColumns(SQLiteDatabase db, String table, List columns) {
        // The table name is not bracketed here, unlike the column name.
        String template = "ALTER TABLE " + table + " ADD COLUMN [";
        db.beginTransaction();
        for (Object column : columns) {
            db.execSQL(template + column + "] TEXT;");
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    protected final Persistent findRecord(String key) {
        Persistent result = null;
        // The key is normalized with UniteId.toKey before matching the key column.
        key = UniteId.toKey(key);
        // Passing null for the columns selects every column, so the reader can find any name the
        // mapper asks for.
        Cursor cursor = database.query(getName(), null, keyColumn + "=?", new String[]{
                key
        }, null, null, null);
        if (cursor.moveToFirst()) {
            TernRecord record = new CursorRecordReader(cursor);
            // The cursor is closed right after read, so the mapper must take all it needs during
            // this call.
            result = (Persistent) source.read(record);
            cursor.close();
        } else {
            cursor.close();
        }
        return result;
    }

    @Override
    protected final String saveRecord(Persistent o) {
        RecordWriter record = new RecordWriter(source.getColumns());
        source.write(o, record);

        ContentValues values = new ContentValues();
        TernObject columns = record.getSchema();
        TernEntry column;
        TernValue value;
        for (int i = 0; i < columns.size(); i++) {
            column = columns.getEntry(i);
            // The key column is left out so that the update never rewrites a row's key.
            if (!column.name.equals(keyColumn)) {
                value = record.getField(column.name);
                // Column names are wrapped in brackets, and a null field is stored as SQL NULL.
                values.put(new StringBuilder(String.valueOf('[')).append(column.name).append(']').toString(), value == null ? null : value.getString());
            }
        }

        String k = o.getUniteId().getLocalId();
        int count = database.update("[" + getName() + "]", values, keyColumn + "=?",
                new String[]{k});
        // When no row matched the local id, the key is added and a new row is inserted. The method
        // returns null in both paths.
        if (count == 0) {
            values.put(keyColumn, k);
            database.insert("[" + getName() + "]", null, values);
        }
        return null;
    }

    @Override
    public final PagedList select(String predicate) {
        // The predicate is appended verbatim after WHERE, so the caller must pass a complete SQL
        // condition.
        Cursor cursor = database.rawQuery("SELECT " + keyColumn + " FROM [" + getName() + "] WHERE " + predicate, null);
        return new CursorList(cursor, this);
    }

    @Override
    public final PagedList selectAll() {
        String predicate = "";
        if (predicate.length() != 0) {
            Cursor cursor = database.rawQuery("SELECT " + keyColumn
                    + " FROM [" + getName() + "] WHERE [" + keyColumn
                    + "]>='" + predicate + "' AND [" + keyColumn + "" + predicate, null);
            return new CursorList(cursor, this);
        }

        // Lists the key of every row; the CursorList restores each object through this table when
        // it is read.
        Cursor cursor = database.rawQuery("SELECT " + keyColumn + " FROM [" + getName() + "]", null);
        return new CursorList(cursor, this);
    }

}
