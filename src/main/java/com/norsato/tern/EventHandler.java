/*
 * A callback with one method that receives the table about to write.
 */
package com.norsato.tern;

/**
 * Called by the table before it writes the object.
 */
public interface EventHandler {
	void handle(PersistenceEvent table);
}
