/*
 * Immutable snapshot of one sys_config row, built by AppManager.loadSysConfig from its key,
 * content and parsed lastupdate time.
 */
package com.norsato;

import java.util.Date;

public final class SysConfigRecord
{
  public final String key;
  public final String value;
  public final Date lastUpdate;

  public SysConfigRecord(String key, String value, Date lastUpdate)
  {
    this.key = key;
    this.value = value;
    this.lastUpdate = lastUpdate;
  }
}
