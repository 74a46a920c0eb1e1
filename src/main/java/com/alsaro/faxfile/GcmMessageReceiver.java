/*
 * Turns incoming push broadcasts of type "notify" into a status-bar notification that opens
 * GcmMessageClicked with the subject and message, then starts a task that reports the message id.
 * onReceive filters on the cloud-messaging receive action and the type extra. It then passes the
 * subject, msgid and message extras to showMessageNotification, which picks how to build the
 * notification from the running SDK level.
 */
package com.alsaro.faxfile;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.alsaro.faxfile.activity.GcmMessageClicked;
import com.alsaro.faxfile.util.FaxNumberUtil;

public class GcmMessageReceiver extends BroadcastReceiver {
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showMessageNotification(Context context, String subject,
            String msgId, String message) {
        // Create intents for opening the message activity
        Logger.log(context, "subject: " + subject + "; msgid: " + msgId
                + "; message: " + message);
        // The no-history flag keeps the opened activity out of the back stack once the user leaves
        // it.
        Intent intent = new Intent(context, GcmMessageClicked.class)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // The pending intent below uses request code 0 with FLAG_UPDATE_CURRENT, so every
        // notification shares one pending intent whose extras are overwritten, and tapping shows
        // the latest subject and message.
        intent.putExtra("subject", subject);
        intent.putExtra("message", message);

        // Creating notification
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long now = System.currentTimeMillis();
        Notification notif = null;
        // All three branches build the same notification: build() from API 16, getNotification()
        // on API 11 to 15, and below API 11 the legacy constructor with setLatestEventInfo, where
        // the auto-cancel flag is set directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // Post-4.1+
            notif = new Notification.Builder(context)
                    .setContentTitle("FaxFile Information")
                    .setContentText(subject)
                    .setSmallIcon(R.drawable.faxfile_notification)
                    .setLargeIcon(
                            BitmapFactory.decodeResource(context.getResources(),
                                    R.drawable.faxfile_icon))
                    .setContentIntent(contentIntent).setWhen(now)
                    .setAutoCancel(true).build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // Post-3.0+
            notif = new Notification.Builder(context)
                    .setContentTitle("FaxFile Information")
                    .setContentText(subject)
                    .setSmallIcon(R.drawable.faxfile_notification)
                    .setLargeIcon(
                            BitmapFactory.decodeResource(context.getResources(),
                                    R.drawable.faxfile_icon))
                    .setContentIntent(contentIntent).setWhen(now)
                    .setAutoCancel(true).getNotification();
        } else { // Pre-3.0
            notif = new Notification(R.drawable.faxfile_notification,
                    "FaxFile Information", now);
            notif.setLatestEventInfo(context, "FaxFile Information", subject,
                    contentIntent);
            notif.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        // OR with DEFAULT_ALL turns on every default (sound, vibration, lights), whatever was set
        // before.
        notif.defaults |= Notification.DEFAULT_ALL;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is always 0, so each new message replaces the previous notification
        // instead of stacking beside it.
        notificationManager.notify(0, notif);
        Logger.debug(context, "created notification for message " + subject);
        // The receipt task starts only after the notification has been posted, so an exception in
        // any step above means no receipt is sent.
        new MessageReceiptTask(null, context, msgId).start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug(this, "Message Receiver called");
        // Broadcasts with any other action, and messages whose type is not "notify", are dropped
        // after the first debug log.
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            Logger.debug(this, "Received message");
            final String messageType = intent.getStringExtra("type");
            if (FaxNumberUtil.isEqual(messageType, "notify")) {
                showMessageNotification(context,
                        intent.getStringExtra("subject"),
                        intent.getStringExtra("msgid"),
                        intent.getStringExtra("message"));
            }
        }
    }
}
