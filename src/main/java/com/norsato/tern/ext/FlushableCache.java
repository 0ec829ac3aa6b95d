/*
 * An LRU cache that also tracks changed entries on a doubly linked dirty chain headed by a
 * sentinel entry. put stores a value, moves the entry to the LRU head, puts it first on the dirty
 * chain and registers the cache with its FlushHost. flush detaches every dirty entry through
 * shouldRemove under the cache lock. saveEntry records a value and detaches its entry at once, and
 * rebuild empties the cache and looks up each dirty key afresh. The chain links are changed under
 * the lock from getLock.
 */
package com.norsato.tern.ext;

import com.norsato.tern.PersistenceEvent;
import com.norsato.tern.cache.FlushHost;
import com.norsato.tern.cache.LruCache;

import java.util.concurrent.locks.Lock;

/**
 * <h3>Write-Back Cache</h3> 回写式Cache：写入先记入Cache并挂到待同步链表，由flush统一同步。
 */
public class FlushableCache extends LruCache implements FlushHost.Flushable {
    transient FlushHost flusher;
    /**
     * Sentinel of the dirty chain. It holds no key or value, and the newest dirty entry is its
     * nextEntry.
     */
    final transient WriteBackEntry dirtyHead;

    public final void setFlusher(final FlushHost flusher) {
        this.flusher = flusher;
    }

    public FlushableCache() {
        this(16, 1073807360);
    }

    public FlushableCache(final int initialCapacity, final int max) {
        super(initialCapacity, max, null);
        this.dirtyHead = new WriteBackEntry(0, null, null, null);
        // Pointing previous at itself makes the head report linked, unlike a detached entry whose
        // pointers are both null.
        this.dirtyHead.previous = this.dirtyHead;
    }

    public final void flush() {
        // This check without the lock avoids locking when no entry is dirty.
        if (this.dirtyHead.nextEntry == null) {
            return;
        }
        final Lock lock = this.getLock();
        lock.lock();
        final long currentTimeMillis = System.currentTimeMillis();
        try {
            WriteBackEntry cacheEntry = this.dirtyHead.nextEntry;
            int n = 0;
            while (cacheEntry != null) {
                // The successor is read before shouldRemove, which clears this entry's pointers.
                final WriteBackEntry next = cacheEntry.nextEntry;
                if (this.shouldRemove(cacheEntry)) {
                    ++n;
                }
                cacheEntry = next;
            }
            if (n > 0 && PersistenceEvent.traceEnabled) {
                PersistenceEvent.LOG.trace(String.valueOf(this.toString()) + " => flush done(" + n + "/" + this.size() + ") use up(ms) " + (System.currentTimeMillis() - currentTimeMillis));
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * After relinking, shouldRemove detaches the entry again, so a successful save leaves it clean
     * and moved to the LRU head.
     */
    public final boolean saveEntry(final Object key, final Object value) {
        Object oldValue = null;
        if (value == null) {
            throw new NullPointerException("param 'value' is null");
        }
        boolean b = false;
        final Lock lock = this.getLock();
        lock.lock();
        WriteBackEntry cacheEntry = null;
        try {
            cacheEntry = (WriteBackEntry)this.lookup(key, false);
            // A clean entry that already holds this same object is not saved again and returns
            // true; with warn logging on it is also logged.
            if (!cacheEntry.isLinked() && cacheEntry.value == value) {
                if (!PersistenceEvent.warnEnabled) {
                    return true;
                }
                PersistenceEvent.LOG.warn("Ignore flush operation,object not changed " + key + " => " + value);
                b = true;
                return true;
            }
            oldValue = cacheEntry.value;
            if (oldValue != value) {
                cacheEntry.value = value;
                cacheEntry.unlink();
                cacheEntry.linkAfter(this.dirtyHead);
            }
            if (this.shouldRemove(cacheEntry)) {
                b = true;
                this.moveToHead(cacheEntry);
                return true;
            }
            PersistenceEvent.LOG.error("saveEntry failed! " + key + " => " + value);
            return b;
        }
        finally {
            // restore the previous value when saving did not succeed
            if (!b) {
                if (oldValue != null) {
                    cacheEntry.value = oldValue;
                }
            }
            lock.unlock();
        }
    }

    public final void rebuild() {
        final Lock lock = this.getLock();
        lock.lock();
        try {
            this.flush();
            super.removeAll();
            // The chain is cut from the head before the walk, so rebuilt entries linked after the
            // head stay apart from the old chain. Each next pointer is read from the old node,
            // which the new entry does not share.
            WriteBackEntry cacheEntry = this.dirtyHead.nextEntry;
            this.dirtyHead.nextEntry = null;
            while (cacheEntry != null) {
                final WriteBackEntry rebuilt = (WriteBackEntry)this.lookup(cacheEntry.key, false);
                rebuilt.value = cacheEntry.value;
                rebuilt.linkAfter(this.dirtyHead);
                cacheEntry = cacheEntry.nextEntry;
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Associates the specified value with the specified key in this cache.
     */
    public final boolean put(final Object key, final Object value) {
        if (value == null) {
            throw new NullPointerException("param 'value' is null");
        }
        // Acquire lock
        Lock lock = getLock();
        lock.lock();
        try {
            final WriteBackEntry entry = (WriteBackEntry)lookup(key, false);
           
            // Put value into the entry
            entry.value = value;
            this.moveToHead(entry);
            // Unlinking first removes any earlier position, so the entry never appears twice.
            // Linking after the head then makes it first on the dirty chain.
            entry.unlink();
            entry.linkAfter(this.dirtyHead);
        }
        finally {
            // Release lock
            lock.unlock();
        }
        // Registration happens outside the cache lock.
        if (this.flusher != null) {
            this.flusher.register(this);
        }
        return true;
    }

    protected final LruCache.CacheEntry newEntry(final int hash, final LruCache.CacheEntry next, final Object key, final Object value) {
        return new WriteBackEntry(hash, next, key, value);
    }

    /**
     * Used by flush and saveEntry to detach a dirty entry. Returns true after unlinking a linked
     * entry and false for a clean one.
     */
    protected boolean shouldRemove(final LruCache.CacheEntry cacheEntry) {
        final WriteBackEntry writeBackEntry = (WriteBackEntry)cacheEntry;
        if (!writeBackEntry.isLinked()) {
            return false;
        }
        writeBackEntry.unlink();
        return true;
    }

    static final class WriteBackEntry extends LruCache.CacheEntry
    {
        volatile WriteBackEntry previous;
        volatile WriteBackEntry nextEntry;
        volatile String label;

        protected WriteBackEntry(final int hash, final LruCache.CacheEntry next, final Object key, final Object value) {
            super(hash, next, key, value);
        }

        final boolean isLinked() {
            return this.previous != null || this.nextEntry != null;
        }

        /**
         * Inserts this entry right after the given one and fixes the back pointer of the neighbour
         * that follows, if any.
         */
        protected final void linkAfter(final WriteBackEntry cacheEntry) {
            this.previous = cacheEntry;
            this.nextEntry = cacheEntry.nextEntry;
            this.previous.nextEntry = this;
            if (this.nextEntry != null) {
                this.nextEntry.previous = this;
            }
        }

        /**
         * Both pointers are nulled, so isLinked turns false; calling this on a detached entry
         * changes nothing.
         */
        protected final void unlink() {
            if (this.previous != null) {
                this.previous.nextEntry = this.nextEntry;
            }
            if (this.nextEntry != null) {
                this.nextEntry.previous = this.previous;
            }
            this.previous = null;
            this.nextEntry = null;
        }
    }
}
