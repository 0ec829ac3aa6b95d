/*
 * Shows order alarms. Each start command first shows all due alarms in one notice, then keeps the
 * pending list and starts a single AlarmThread that, with AlarmHandler, fires those alarms in list
 * order. state coordinates the three: the thread polls in 1, skips in 3 and exits in 2.
 */
package com.norsato.background;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.norsato.GTGApplication;
import com.norsato.station.gtg.ui.AlarmNoticeActivity;
import com.norsato.ticket.OrderAlarm;
import com.norsato.ticket.TicketService;

import java.util.Iterator;
import java.util.List;

public class OrderAlarmService extends Service {
    static final String TAG = OrderAlarmService.class.getSimpleName();

    private TicketService ticketService;
    private Thread alarmThread;
    OrderAlarm currentAlarm;
    List pendingAlarms;
    volatile int state; // 0:init; 1:pendding; 2:stop; 3:handling
    Handler handler = new AlarmHandler(this);

    @Override
    public void onCreate() {
        ticketService = (TicketService) ((GTGApplication) getApplication()).getCore().getService(TicketService.class);
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // State 3 keeps the polling thread idle while currentAlarm and pendingAlarms are replaced.
        state = 3;
        List alarms = ticketService.getDueAlarms(); // 立即显示的提醒
        if (alarms.size() > 0) {
            StringBuilder message = new StringBuilder();
            for (Iterator i = alarms.iterator(); i.hasNext();) {
                OrderAlarm alarm = (OrderAlarm) i.next();
                alarm.setAlarming(false);
                alarm.markDirty();
                alarm.flush();
                message.append(alarm.getMessage());
                message.append("；\n");
            }
            Intent alarmIntent = new Intent(getApplicationContext(), AlarmNoticeActivity.class);
            // Each message ends with the two-character "；\n", and substring removes the last one;
            // for example "A；\nB；\n" becomes "A；\nB".
            alarmIntent.putExtra("message", message.substring(0, message.length() - 2));
            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(alarmIntent);
        }
        // 还有其它的提醒
        alarms = ticketService.getPendingAlarms();
        if (alarms.size() > 0) {
            // Every start command replaces the list and current alarm, while an already running
            // thread is reused.
            pendingAlarms = alarms;
            currentAlarm = (OrderAlarm) alarms.get(0);
            if (alarmThread == null) {
                alarmThread = new AlarmThread(this);
                alarmThread.start();
            }
            state = 1;
        } else {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The toast appears only if an alarm was still waiting when the service ended.
        if (currentAlarm != null) {
            Toast.makeText(getApplicationContext(), "取票提醒已退出", Toast.LENGTH_LONG).show();
        }
        // State 2 makes AlarmThread return and AlarmHandler ignore queued messages.
        state = 2;
        ticketService = null;
        currentAlarm = null;
        pendingAlarms = null;
        alarmThread = null;
        handler = null;
        super.onDestroy();
    }
}
