/*
 * A record whose slots follow a fixed schema; a mapper fills it field by field before it is
 * stored.
 */
package com.norsato.tern.ext;

import com.norsato.tern.TernObject;

/**
 * A plain record over a fixed schema, filled by a mapper before it is stored.
 */
public final class RecordWriter extends AbstractRecord {
	public RecordWriter(TernObject schema) {
		super(schema);
	}
}
