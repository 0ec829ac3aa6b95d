/*
 * Polls once a second on its own thread and posts what=1 to the service handler once the current
 * alarm's time has passed; state 2 ends the loop and state 3 skips ticks.
 */
package com.norsato.background;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.norsato.ticket.OrderAlarm;

final class AlarmThread extends Thread {
    final OrderAlarmService service;

    AlarmThread(OrderAlarmService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        for (;;) {
            SystemClock.sleep(1000L);
            if (service.state == 2) {
                return; // down
            } else if (service.state == 3) {
                continue;
            }
            Handler handler = service.handler;
            OrderAlarm alarm = service.currentAlarm;
            if (handler != null && System.currentTimeMillis() >= alarm.getAlarmTime().getTime()) {
                // Set before posting so later ticks skip while AlarmHandler works on this alarm,
                // which prevents duplicate messages.
                service.state = 3;
                Message msg = new Message();
                msg.what = 1;
                msg.obj = alarm;
                handler.sendMessage(msg);
            }
        }
    }
}
