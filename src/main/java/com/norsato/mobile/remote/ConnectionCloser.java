package com.norsato.mobile.remote;

import java.util.concurrent.TimeUnit;

import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

final class ConnectionCloser extends Thread {
    final HttpTransport transport;

    ConnectionCloser(HttpTransport client, String name) {
        super(name);
        this.transport = client;
    }

    @Override
    public final void run() {
        // Every 10 s, closes expired connections and any idle for over 60 s. Interrupts are
        // ignored, so only onDestroy (destroyed, or the manager it released) stops the loop.
        while (!transport.destroyed) {
            try {
                sleep(10000L);
            } catch (InterruptedException e) {
                // 不响应中断
            }

            // onDestroy may have released the manager during the sleep
            ThreadSafeClientConnManager connManager = transport.connManager;
            if (connManager == null) {
                break;
            }
            //  关闭失效的链接
            connManager.closeExpiredConnections();
            // 关闭空闲链接
            connManager.closeIdleConnections(60L, TimeUnit.SECONDS);
        }
    }
}
