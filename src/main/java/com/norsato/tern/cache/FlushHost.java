/*
 * Accepts Flushable targets through register; each target offers one no-argument flush callback.
 */
package com.norsato.tern.cache;

public interface FlushHost {
	void register(Flushable target);
	
	public static interface Flushable {
		void flush();
	}
}
