/*
 * Turns messages posted to PushService's handler into status-bar notifications. what 1 carries a
 * StationSpread and opens SpreadDetailActivity with its unite_id; what 2 carries a StationMessage
 * and opens MessageActivity. Both cases then broadcast "gtg.update_spread_count" with arg1 as the
 * "object" extra.
 */
package com.norsato.background;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.MessageActivity;
import com.norsato.station.gtg.ui.SpreadDetailActivity;
import com.norsato.system.StationMessage;
import com.norsato.system.StationSpread;

final class PushHandler extends Handler {
    final PushService service;

    PushHandler(PushService service) {
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (1 == msg.what) {
            StationSpread spread = (StationSpread) msg.obj;
            // The low 32 bits of the expire time serve as both the notification id and the
            // PendingIntent request code. Spreads with different expire times get separate
            // notifications and intents whose unite_id extras stay apart, while a spread with the
            // same time replaces the earlier one.
            int notifyId = (int) spread.getExpireTime().getTime();
            Notification notification = new Notification(R.drawable.icon, spread.getSubject(), System.currentTimeMillis());
            Intent intent = new Intent(service, SpreadDetailActivity.class);
            intent.putExtra("unite_id", spread.getUniteId());
            PendingIntent pendingIntent = PendingIntent.getActivity(service, notifyId, intent, 0);
            notification.setLatestEventInfo(service, spread.getSubject(), spread.getContent(), pendingIntent);
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.vibrate = new long[] { 300, 100, 300, 100, 300 };
            notification.defaults = Notification.DEFAULT_ALL;
            service.notificationManager.notify(notifyId, notification);
            service.sendBroadcast(new Intent("gtg.update_spread_count").putExtra("object", msg.arg1));
        } else if (2 == msg.what) {
            StationMessage chat = (StationMessage) msg.obj;
            Notification notification = new Notification(R.drawable.icon, "你的留言有新的回复", System.currentTimeMillis());
            // Reply notifications always use the id R.layout.message, so at most one is shown, and
            // FLAG_UPDATE_CURRENT refreshes the PendingIntent stored under that request code.
            service.notificationManager.cancel(R.layout.message);
            Intent intent = new Intent(service, MessageActivity.class);
            // SINGLE_TOP with CLEAR_TOP brings an existing MessageActivity forward instead of
            // stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(service, R.layout.message, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(service, "你的留言有新的回复", chat.getAuthor(), contentIntent);
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.vibrate = new long[] { 300, 100, 300, 100, 300 };
            service.notificationManager.notify(R.layout.message, notification);
            service.sendBroadcast(new Intent("gtg.update_spread_count").putExtra("object", msg.arg1));
        }
    }
}
