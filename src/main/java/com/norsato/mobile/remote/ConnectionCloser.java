package com.norsato.mobile.remote;

import java.util.concurrent.TimeUnit;

final class ConnectionCloser extends Thread {
    final HttpTransport transport;

    ConnectionCloser(HttpTransport client, String name) {
        super(name);
        this.transport = client;
    }

    @Override
    public final void run() {
        // Every 10 s, closes expired connections and any idle for over 60 s. Interrupts are
        // ignored, so only destroyed stops the loop.
        while (!transport.destroyed) {
            try {
                sleep(10000L);
            } catch (InterruptedException e) {
                // 不响应中断
            }

            //  关闭失效的链接
            transport.connManager.closeExpiredConnections();
            // 关闭空闲链接
            transport.connManager.closeIdleConnections(60L, TimeUnit.SECONDS);
        }
    }
}
