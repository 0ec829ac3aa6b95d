/*
 * Supplies the PersistenceEvent for a class, which AbstractPersistent uses for its saves, flushes
 * and new ids.
 */
package com.norsato.tern.ext;

import com.norsato.tern.PersistenceEvent;

public interface MetaProvider
{
    PersistenceEvent getPersistence(Class cls);
    
}
