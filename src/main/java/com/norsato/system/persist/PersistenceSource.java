package com.norsato.system.persist;

import com.norsato.tern.ext.MetaProvider;

/**
 * The persistence context the station domain objects are built with; StationService supplies it.
 */
public interface PersistenceSource extends MetaProvider {
}
