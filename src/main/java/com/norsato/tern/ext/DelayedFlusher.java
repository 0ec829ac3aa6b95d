/*
 * Collects Flushable objects and flushes them together, either when flush is called or from a
 * daemon FlusherThread that waits on this object's thread field. register puts a node at the front
 * of a singly linked chain under the lock and skips an object already queued. flush walks the
 * chain newest first and then drops it.
 */
package com.norsato.tern.ext;

import com.norsato.tern.cache.FlushHost;
import com.norsato.tern.cache.StringUtil;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 独立的线程延时任务
 */
public final class DelayedFlusher implements FlushHost {
    private volatile FlushNode pending;
    Thread thread;
    private final ReentrantLock lock;

    public DelayedFlusher() {
        this.lock = new ReentrantLock();
    }

    /**
     * Clears the field and notifies the previous thread on its own monitor, waking it from its
     * timed wait, before a new daemon thread starts.
     */
    public final synchronized void startThread() {
        if (this.thread != null) {
            final Thread old = this.thread;
            this.thread = null;
            synchronized (old) {
                old.notify();
            }
        }
        (this.thread = new FlusherThread(this, "DelayFlusher runnable")).setDaemon(true);
        this.thread.start();
    }

    public final void register(final Flushable flushable) {
        this.lock.lock();
        try {
            if (this.pending == null) {
                this.pending = new FlushNode(null, flushable);
                return;
            }
            // Duplicates are found by identity, so each object is queued at most once per round.
            for (FlushNode flushNode = this.pending; flushNode != null; flushNode = flushNode.next) {
                if (flushNode.target == flushable) {
                    return;
                }
            }
            this.pending = new FlushNode(this.pending, flushable);
        }
        finally {
            this.lock.unlock();
        }
    }

    public final void flush() {
        // This check without the lock skips locking when nothing is queued. It is repeated under
        // the lock because another flush may have emptied the chain meanwhile.
        if (this.pending == null) {
            return;
        }
        this.lock.lock();
        FlushNode node = null;
        try {
            if (this.pending == null) {
                return;
            }
            if (StringUtil.traceEnabled) {
                StringUtil.LOG.trace("flushing...");
            }
            for (node = this.pending; node != null; node = node.next) {
                node.target.flush();
            }
            this.pending = null;
        }
        catch (RuntimeException ex) {
            // The chain is dropped even after a failure, so items not yet flushed are not retried.
            // The log names the items before the failing node, the failing one, and those from it
            // onward.
            FlushNode next = this.pending;
            this.pending = null;
            final StringBuilder sb = new StringBuilder("惨了，只有部分flushing成功 !\n");
            sb.append("已完成releaseFlush的项--->\n");
            while (next != node) {
                sb.append(next.target).append('\n');
                next = next.next;
            }
            if (node != null) {
                sb.append("出错的releaseFlush的项--->\n").append(node.target).append('\n');
                sb.append("未完成releaseFlush的项--->\n");
                while (node != null) {
                    sb.append(node.target).append('\n');
                    node = node.next;
                }
            }
            StringUtil.LOG.error(StringUtil.formatError(ex, sb).toString());
        }
        finally {
            this.lock.unlock();
        }
    }

    final static class FlushNode {
        final FlushNode next;
        final Flushable target;

        FlushNode(final FlushNode next, final Flushable target) {
            this.next = next;
            this.target = target;
        }
    }
}
