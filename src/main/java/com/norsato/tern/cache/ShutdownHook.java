/*
 * Runs at JVM shutdown to destroy each live object in the registry's list and then empty it.
 * Collected references are dropped with a warning. An exception from one destroy call is logged,
 * so the remaining items still run.
 */
package com.norsato.tern.cache;

import java.lang.ref.WeakReference;

final class ShutdownHook extends Thread
{
    final DestroyableRegistry registry;

    ShutdownHook(final DestroyableRegistry registry)
    {
        this.registry = registry;
    }

    public final void run() {
        DestroyableRegistry.LOG.info("#" + Thread.currentThread().hashCode() + " " + this.registry + " at JVM shutdown hook.");
        synchronized (this.registry.destroyables) {
            DestroyableRegistry.LOG.info("#" + Thread.currentThread().hashCode() + " " + this.registry + " cleanup items:" + this.registry.destroyables.size());
            // Walking from the end lets remove(i) drop an entry without shifting those still to be
            // visited, and it destroys the newest registrations first.
            for (int i = this.registry.destroyables.size() - 1; i >= 0; --i) {
                final Destroyable destroyable = (Destroyable)((WeakReference)this.registry.destroyables.get(i)).get();
                if (destroyable == null) {
                    this.registry.destroyables.remove(i);
                    DestroyableRegistry.LOG.warn("Destroyables remove null element at " + i);
                }
                else {
                    try {
                        DestroyableRegistry.LOG.trace("Destroy... " + destroyable);
                        destroyable.destroy();
                    }
                    catch (Exception ex) {
                        // The error is only logged here, so one failing item does not stop the
                        // loop or the final clear.
                        DestroyableRegistry.LOG.error(StringUtil.formatError(ex, new StringBuilder("destroy failed:").append(destroyable)).toString());
                    }
                }
            }
            this.registry.destroyables.clear();
        }
    }
}
