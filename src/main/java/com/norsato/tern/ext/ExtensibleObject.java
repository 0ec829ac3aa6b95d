/*
 * A descriptor that accepts new entries and returns the index at which AbstractRecord stores the
 * matching value.
 */
package com.norsato.tern.ext;

import com.norsato.tern.TernEntry;

public interface ExtensibleObject
{
    int addEntry(TernEntry entry);
}
