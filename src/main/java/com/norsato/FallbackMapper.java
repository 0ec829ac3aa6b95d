/*
 * Mapper handed out by FallbackMapperRegistry when no mapper is registered for an id: reading and
 * getColumns yield null, and writing throws UnsupportedOperationException.
 */
package com.norsato;

import com.norsato.tern.TernRecord;
import com.norsato.tern.TernMapper;
import com.norsato.tern.TernObject;

final class FallbackMapper
  implements TernMapper
{
  final AppManager core;

  FallbackMapper(AppManager core)
  {
    this.core = core;
  }

  @Override
  public final void write(Object obj, TernRecord record) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final Object read(TernRecord record) {
    return null;
  }

  @Override
  public final TernObject getColumns() {
    return null;
  }
}
