package com.norsato;

import com.norsato.tern.TernKey;
import com.norsato.tern.TernMapper;
import com.norsato.tern.TernObject;

/**
 * Given for unmapped ids: reads return null and writes throw, so unmapped records are never
 * stored.
 */
final class FallbackMapper
  implements TernMapper
{
  final AppManager core;

  FallbackMapper(AppManager core)
  {
    this.core = core;
  }

  @Override
  public final void write(Object record, TernKey partKey) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final Object read(TernKey partKey) {
    return null;
  }

  @Override
  public final TernObject getTernObject() {
    return null;
  }
}
