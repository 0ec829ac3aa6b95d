/*
 * A background loop that polls the service for recent records and passes them to the service's
 * handler until the service's stopped flag is set. Each pass times the call to
 * systemService.listRecentMessages(). A null or empty result makes the thread wait on its own
 * monitor before it polls again. A non-empty result is split into StationSpread and StationMessage
 * lists, and each non-empty list becomes one Message.
 */
package com.norsato.background;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.norsato.system.StationMessage;
import com.norsato.system.StationSpread;
import com.norsato.tern.cache.StringUtil;

import java.util.ArrayList;
import java.util.List;

final class PushThread extends Thread {
    final PushService service;

    PushThread(PushService service, String name) {
        super(name);
        this.service = service;
    }

    @Override
    public final void run() {
        while (!service.stopped) {
            final long start = SystemClock.elapsedRealtime();
            final List records = service.systemService.listRecentMessages();
            final long dt = SystemClock.elapsedRealtime() - start;
            if (records == null || records.size() <= 0) {
                // Chooses the wait length. If the lookup itself took 600000 ms or more, the wait
                // is 60 s. Otherwise, with optionEnabled set, it is 1 to 5 whole seconds; without
                // it, it is 11 to 20 minutes. For example, nextInt(10) returning 3 gives
                // (3+11)*60*1000 = 840000 ms.
                long sleep = dt >= 600000 ? 60000 : (service.optionEnabled ? (service.random.nextInt(5) + 1) * 1000
                        : (service.random.nextInt(10) + 11) * 60 * 1000);
                // wait needs this object's monitor held, and a notify on this same thread object
                // ends the wait early.
                synchronized (this) {
                    try {
                        this.wait(sleep);
                    } catch (InterruptedException e) {
                        StringUtil.LOG.error(e, e);
                    }
                }
                continue;
            }

            final Handler h = service.handler;
            // With no handler, the fetched records are dropped and the loop polls again at once,
            // with no wait.
            if (h == null) {
                continue;
            }

            List spreads = new ArrayList();
            List messages = new ArrayList();
            // Records of any other type are ignored.
            for (final Object object : records) {
                if (object instanceof StationSpread) {
                    spreads.add(object);
                } else if (object instanceof StationMessage) {
                    messages.add(object);
                }
            }

            // what: 1 表示站点推广, 2 表示站点消息
            if (spreads.size() > 0) {
                // Only the first record of each kind is sent in obj; arg1 carries how many records
                // of that kind there were.
                final Message message = new Message();
                message.what = 1;
                message.obj = spreads.get(0);
                message.arg1 = spreads.size();
                h.sendMessage(message);
            }
            if (messages.size() > 0) {
                final Message message = new Message();
                message.what = 2;
                message.obj = messages.get(0);
                message.arg1 = messages.size();
                h.sendMessage(message);
            }
        }
    }

}
