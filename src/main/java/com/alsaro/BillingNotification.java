/*
 * Posts and removes a single billing alert that opens the fax status detail screen for one fax
 * group. The constructor creates the notification channels on Android 8 and later. show and
 * dismiss share two static fields across all instances, so a repeated show for the same group is
 * ignored until dismiss clears it.
 */
package com.alsaro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.alsaro.faxfile.R;
import com.alsaro.util.AppUtil;

public class BillingNotification extends NotificationHelper {
    /**
     * Static, so every instance sees the same value; it only gates the log lines, never the post
     * or the cancel.
     */
    private static boolean isShowing;
    /**
     * The group ID we are currently showing details for
     */
    private static String currentGroupId;

    public BillingNotification() {
        super(BaseApplication.getInstance());
        createChannels();
    }

    private void createChannels() {
        // Notification channels exist only from API 26, so older versions skip creating them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        // The id "billing" must match the channel passed to postNotification in show; its visible
        // name is the current region from AppState.
        NotificationChannel billingChannel = new NotificationChannel(
                "billing",
                AppState.getInstance().getRegion(),
                NotificationManager.IMPORTANCE_DEFAULT);
        // Configure the notification channel.
        billingChannel.setDescription(context.getString(R.string.notification_billing_channel_description));

        notificationManager.createNotificationChannel(billingChannel);

        NotificationChannel faxDataChannel = new NotificationChannel(
                "FaxFileDataTransfer",
                context.getString(R.string.file_transfer_service_name),
                NotificationManager.IMPORTANCE_LOW);
        faxDataChannel.setDescription(context.getString(R.string.file_transfer_service_desc));
        notificationManager.createNotificationChannel(faxDataChannel);
    }

    public void dismiss() {
        if (isShowing) {
            isShowing = false;
            AppLogger.logInfo(this, "removing the billing notification");
        }
        // Clearing the group lets a later show for the same group post again; the cancel runs even
        // when nothing was tracked as showing.
        currentGroupId = null;
        cancelNotification(R.string.billing_notification_body);
    }

    public void show(String groupId) {
        // don't re notify if this is the current notification
        if (AppUtil.objectsEqual(currentGroupId, groupId))
            return;

        if (!isShowing) {
            isShowing = true;
            AppLogger.logInfo(this, "showing billing notification for " + groupId);
        }
        currentGroupId = groupId;
        Intent intent = new Intent(context, ScreenFaxStatusDetail.class);
        intent.putExtra("fax_group_id", groupId);
        // The screen is started from the application context rather than an activity, so it needs
        // a new task; CLEAR_TOP finishes any activities above an existing copy of the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The string resource id doubles as the notification id and must match the one cancelled
        // in dismiss.
        postNotification(
                R.string.billing_notification_body,
                FaxApp.getInstance().getAppVariant(),
                context.getString(R.string.billing_notification_body),
                R.drawable.ic_alert,
                0,
                "billing",
                true,
                intent);
    }
}
