/*
 * Scheduled by AppManager.onActivity; when run, it triggers onNetworkIdle only if more than a
 * minute has passed since the last activity.
 */
package com.norsato;

final class IdleCheckTask
  implements Runnable
{
  final AppManager core;

  IdleCheckTask(AppManager core)
  {
    this.core = core;
  }

  @Override
  public final void run() {
    if (this.core.isIdle())
      this.core.onNetworkIdle();
  }
}
