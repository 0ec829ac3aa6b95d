/*
 * Declares a single no-argument destroy callback for implementing types.
 */
package com.norsato.tern.cache;

public interface Destroyable {
	void destroy();
}
