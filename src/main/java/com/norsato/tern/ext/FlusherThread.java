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
        final long n = this.delaySeconds * 1000L;
        while (this.owner.thread != null) {
            synchronized (this.owner.thread) {
                if (this.owner.thread == null) {
                    return;
                }
                try {
                    // An interrupt is logged and the loop still goes on to flush.
                    this.owner.thread.wait(n);
                }
                catch (InterruptedException ex) {
                    StringUtil.LOG.warn(StringUtil.formatError((Throwable)ex, (StringBuilder)null).toString());
                }
            }
            this.owner.flush();
        }
    }
}
