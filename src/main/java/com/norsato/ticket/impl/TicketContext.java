/*
 * What the ticket classes need from persistence: the PersistenceEvent for each class and stations
 * looked up by id or code, on top of the inherited MetaProvider contract.
 */
package com.norsato.ticket.impl;

import com.norsato.tern.PersistenceEvent;
import com.norsato.tern.ext.MetaProvider;
import com.norsato.ticket.BookStation;

/**
 * The persistence context the ticket classes are built with: the table of each class, and the
 * stored stations by id or code.
 */
public interface TicketContext extends MetaProvider {

	PersistenceEvent getPersistence(Class type);

	BookStation getStation(String id);
}
