/*
 * Reacts on the handler's thread to the what=1 message AlarmThread posts when the current alarm is
 * due: it shows the alarm, drops it from pendingAlarms, then stops the service or moves on to the
 * next alarm. It reads service.currentAlarm, not msg.obj.
 */
package com.norsato.background;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.norsato.station.gtg.ui.AlarmNoticeActivity;
import com.norsato.ticket.OrderAlarm;

final class AlarmHandler extends Handler {
    final OrderAlarmService service;

    AlarmHandler(OrderAlarmService service) {
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        // State 2 is set in onDestroy, after the lists are nulled, so messages still queued are
        // dropped.
        if (service.state == 2) {
            return; // delay message
        }
        if (1 == msg.what) {
            OrderAlarm alarm = service.currentAlarm;
            if (alarm.isAlarming()) {
                alarm.setAlarming(false);
                alarm.markDirty();
                alarm.flush();
                Intent alarmIntent = new Intent(service.getApplicationContext(), AlarmNoticeActivity.class);
                alarmIntent.putExtra("message", alarm.getMessage());
                alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                service.startActivity(alarmIntent);
            }
            service.pendingAlarms.remove(alarm);
            if (service.pendingAlarms.size() == 0) {
                service.stopSelf();
            } else {
                service.currentAlarm = (OrderAlarm) service.pendingAlarms.get(0);
                // Setting 1 lets AlarmThread poll again, now against the new currentAlarm.
                service.state = 1;
            }
        }
    }
}
