/*
 * Handles each push broadcast in three steps in fixed order. It saves the message through
 * DbHandler, rebroadcasts it inside the app, and then posts a system notification only if the
 * notification setting is on. The first two steps run whatever the setting is, so the stored list
 * and in-app listeners stay current.
 */
package com.ss.app.smartshipapp.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.activities.MainActivity;
import com.ss.app.smartshipapp.dbs.DbHandler;
import com.ss.app.smartshipapp.objects.Notification;
import com.ss.app.smartshipapp.utils.PreferenceDb;

/**
 * Receives a push message (data "Id", "Message", "OrderId", "Type", "CreatedDate"): stores it for NotisFragment,
 * broadcasts ActionGCMMessage with its extras (PaymentActivity) and posts a notification whose tap opens
 * MainActivity with "Message"/"OrderId".
 */
public class PushMessageReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "messages";

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification noti = new Notification();
        noti.setMessage(intent.getStringExtra("Message"));
        noti.setOrderId(parse(intent.getStringExtra("OrderId")));
        noti.setMessageType((int) parse(intent.getStringExtra("Type")));
        noti.setCreatedDate(intent.getStringExtra("CreatedDate"));
        DbHandler db = new DbHandler(context);
        db.addNotis(noti);
        db.close();

        // setPackage limits delivery to receivers in this app.
        Intent message = new Intent("ActionGCMMessage").setPackage(context.getPackageName());
        message.putExtra("Type", noti.getMessageType());
        message.putExtra("OrderId", noti.getOrderId());
        message.putExtra("Message", noti.getMessage());
        context.sendBroadcast(message);

        if (!PreferenceDb.getNotiSetting(context)) return;
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("OrderId", noti.getOrderId())
                .putExtra("Message", noti.getMessage());
        // The message Id is both the notification id and the PendingIntent request code. A new Id
        // gives a separate notification with its own extras, while a repeated Id replaces the
        // earlier one, and FLAG_UPDATE_CURRENT refreshes its extras.
        int id = (int) parse(intent.getStringExtra("Id"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists leaves that channel as it is, so
            // this may run on every message.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.thong_bao),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(noti.getMessage())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }

    private static long parse(String value) {
        // A missing field gives 0; a non-numeric one makes Long.parseLong throw
        // NumberFormatException, which ends onReceive before anything is stored.
        return value == null ? 0 : Long.parseLong(value);
    }
}
