package com.norsato.tern.ext;

import com.norsato.tern.cache.StringUtil;

/**
 * Flushes the owner every 300 seconds, or sooner when notified. It stops once owner.thread is
 * null.
 */
final class FlusherThread extends Thread
{
    final DelayedFlusher owner;
    private final int delaySeconds;

    FlusherThread(final DelayedFlusher owner, final String s) {
        super(s);
        this.owner = owner;
        this.delaySeconds = 300;
    }

    @Override
    public final void run() {
        final long delayMillis = this.delaySeconds * 1000L;
        Thread thread;
        // The field is read once per round, so startThread changing it meanwhile can't make the
        // lock or the wait act on null or on another thread.
        while ((thread = this.owner.thread) != null) {
            synchronized (thread) {
                if (this.owner.thread == null) {
                    return;
                }
                try {
                    // An interrupt is logged and the loop still goes on to flush.
                    thread.wait(delayMillis);
                }
                catch (InterruptedException ex) {
                    StringUtil.LOG.warn(StringUtil.formatError(ex, null).toString());
                }
            }
            this.owner.flush();
        }
    }
}
