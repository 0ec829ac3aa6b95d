/*
 * Test helpers that send an object through the two paths a mapper serves: packing it into bytes
 * and decoding them back, and reading the row SQLite holds for it. Both return what the mapper's
 * read builds, so a test can compare that with the original.
 */
package com.norsato;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norsato.mobile.persistence.CursorRecordReader;
import com.norsato.tern.TernContext;
import com.norsato.tern.TernMapper;
import com.norsato.tern.codec.TernDecoder;
import com.norsato.tern.io.TernPacker;
import com.norsato.tern.io.TernReader;
import com.norsato.tern.io.TernWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;

/** The two round trips of the mapper tests: through the wire format, and through the stored row. */
public final class MapperRoundTrip {

    private MapperRoundTrip() {
    }

    /** Packs the object with mapper m into the wire format and decodes it again. */
    public static Object wire(TernContext ctx, Object o, TernMapper m) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TernPacker packer = new TernPacker(ctx);
        // begin, add and commit are called in that order, and the decoder reads the bytes only
        // after commit.
        packer.begin(new TernWriter(out));
        packer.add(o, m);
        packer.commit();
        TernDecoder decoder = new TernDecoder(ctx);
        // read must come before decode, because it collects the descriptors and the root struct
        // that decode hands to m.
        decoder.read(new TernReader(new ByteArrayInputStream(out.toByteArray())));
        return decoder.decode(m);
    }

    /** Writes back the caches, then reads the stored row straight through the class's own mapper. */
    public static Object readRow(TernContext ctx, Class type, String where) {
        ((GTGApplication) RuntimeEnvironment.getApplication()).getCore().close();
        // The app's database file is opened by name after the core is closed, so its rows reflect
        // every cached write.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("dongzhan.db", 0, null);
        // The class's simple name is the table name, quoted in brackets for SQLite; where is
        // inserted as given.
        Cursor c = db.rawQuery("SELECT * FROM [" + type.getSimpleName() + "] WHERE " + where, null);
        try {
            // At least one row must match, and only the first is read.
            assertTrue(c.moveToFirst());
            return ctx.getMapper(type).read(new CursorRecordReader(c));
        } finally {
            // Closed even when the assertion or the mapper throws.
            c.close();
        }
    }
}
