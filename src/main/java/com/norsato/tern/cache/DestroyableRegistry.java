/*
 * Keeps a process-wide list of Destroyable objects to be destroyed when the JVM shuts down. The
 * static register call adds to the shared INSTANCE, whose private constructor installs a
 * ShutdownHook over the same list. Items are held by weak reference, so the registry does not keep
 * an otherwise unreachable object alive.
 */
package com.norsato.tern.cache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

import org.apache.commons.logging.LogFactory;

public final class DestroyableRegistry {
    static final Log LOG = LogFactory.getLog(DestroyableRegistry.class);
    static final DestroyableRegistry INSTANCE = new DestroyableRegistry((byte)0);
    
    public static boolean register(final Destroyable destroyable) {
        return DestroyableRegistry.INSTANCE.addItem(destroyable);
    }
    
    final List destroyables;
    
    /**
     * An instance built with this public constructor installs no shutdown hook; only the private
     * one used for INSTANCE does.
     */
    public DestroyableRegistry() {
        this.destroyables = new ArrayList();
    }
    
    private DestroyableRegistry(final byte b) {
        this();
        Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
    }
    
    private boolean addItem(final Destroyable destroyable) {
        if (destroyable == null) {
            throw new IllegalArgumentException("destroyable is null!");
        }
        synchronized (this) {
            // Duplicates are checked by identity against still-live references, so registering the
            // same object twice returns false; a collected reference never matches.
            for (int i = this.destroyables.size() - 1; i >= 0; --i) {
                if (((WeakReference)this.destroyables.get(i)).get() == destroyable) {
                    return false;
                }
            }
            this.destroyables.add(new WeakReference(destroyable));
            DestroyableRegistry.LOG.trace("Destroyables add(" + this.destroyables.size() + ")#" + destroyable.hashCode());
            return true;
        }
    }
    
    static {
        DestroyableRegistry.LOG.info("#" + Thread.currentThread().hashCode() + " " + DestroyableRegistry.INSTANCE + " init _ShutdownHook");
    }
}
