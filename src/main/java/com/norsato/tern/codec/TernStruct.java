/*
 * Holds one struct as the decoder reads it: the descriptor it was built for, plus slots that
 * TernDecoder fills by entry index.
 */
package com.norsato.tern.codec;

import com.norsato.tern.TernObject;
import com.norsato.tern.TernValue;
import com.norsato.tern.ext.AbstractRecord;

/**
 * A decoded struct: every slot holds a value (TernValue.NULL for none).
 */
public final class TernStruct extends AbstractRecord {
	public TernStruct(TernObject type) {
		super(type);
	}

	public TernObject getTernType() {
		return descriptor;
	}

	/**
	 * Package-private, so only the decoder sets slots; slot is the entry's index in the
	 * descriptor.
	 */
	final void set(int slot, TernValue value) {
		values.set(slot, value);
	}
}
