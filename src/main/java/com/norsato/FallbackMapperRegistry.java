/*
 * Mapper registry whose getMapper falls back to the manager's defaultMapper instead of returning
 * null, logging a warning with the missed id.
 */
package com.norsato;

import com.norsato.tern.TernContext;
import com.norsato.tern.TernMapper;
import com.norsato.tern.cache.StringUtil;

final class FallbackMapperRegistry extends TernContext
{
  final AppManager core;

  FallbackMapperRegistry(AppManager core)
  {
    this.core = core;
  }

  @Override
  public final TernMapper getMapper(String id) {
    TernMapper mapper = super.getMapper(id);
    if (mapper == null) {
      StringUtil.LOG.warn("未能找到映射器：" + id);
      mapper = this.core.defaultMapper;
    }
    return mapper;
  }
}
