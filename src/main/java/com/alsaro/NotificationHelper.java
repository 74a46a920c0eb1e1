package com.alsaro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.alsaro.net.ServerRequest;
import com.alsaro.resources.AppResources;
import com.alsaro.util.BackgroundTask;

import java.util.Date;

/**
 * Little helper to consolidate the gory details of a base class to handle Android Oreo's notification channels.
 */
public class NotificationHelper {

	protected final Context context;

	public NotificationHelper(Context context) {
		this.context = context;

		createChannel(context);
	}

	/**
	 * Create the base notification channel. Needed for Android O
	 */
	private void createChannel(Context context) {
		// Channels exist only on API 26 and up; older versions post without one.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

		final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager == null) return;

		// This id must match the channel id passed when posting, which is "base".
		final String channelId = "base";
		String channelName = AppState.getInstance().getRegion();
		final int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;

		final NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelImportance);
		notificationChannel.setDescription("Channel description");
		notificationManager.createNotificationChannel(notificationChannel);
	}

	/**
	 * Show a notification that opens the app's launcher activity
	 */
	public void showLaunchNotification(String message) {

		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launchIntent == null) return;
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		notifyWithIntent(message, launchIntent);
	}

	/**
	 * Show an appropriate notification for this message
	 */
	public void showNotification(String message, String msgId) {

		Class<?> targetActivity = AppState.getInstance().getMessagesActivity();
		if (targetActivity == null) {
			showLaunchNotification(message);
			return;
		}

		Intent intent = new Intent(context, targetActivity);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("subject", message);
		intent.putExtra("msgid", msgId);

		// if this was successful, scan for messages now
		if (notifyWithIntent(message, intent)) {
			new BackgroundTask(null) {
				@Override
				public void run() {
					ServerRequest.fetchMessages(null);
				}
			};
		}
	}

	/**
	 * Helper factory to launch an intent when a user clicks the notification
	 */
	public boolean notifyWithIntent(String message, Intent intent) {
		// Every notification uses id 0, so a new one replaces the previous one.
		return postDeduplicated(0, message, intent);
	}

	/**
	 * Post a new notification with a unique id, after ensuring that we don't re-post a nearly
	 * simultaneous notification
	 */
	public boolean postDeduplicated(int notificationId, String message, Intent intent) {
		AppLogger.logDebug(this, "showing a new notification for " + message);

		AppState state = AppState.getInstance();

		Date last = state.getDate("LAST_NOTIFICATION_DATE");
		// Any notification within ten seconds of the last one, in either direction of clock
		// change, is dropped.
		if (last != null && Math.abs(new Date().getTime() - last.getTime()) < 10 * 1000) {
			AppLogger.logInfo(this, "Suppressing duplicate notification: " + message);
			return false;
		}

		// remember when we last posted a notification
		state.setDate("LAST_NOTIFICATION_DATE", new Date());

		// The app variant is the title; the alert icon is the small icon and there is no large icon.
		return postNotification(notificationId,
				state.getAppVariant(),
				message,
				AppResources.ic_alert,
				0,
				"base", false, intent);
	}

	public Notification buildNotification(String title, String message, int icon, int largeIcon, String channelId, boolean ongoing, Intent intent) {

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		long when = System.currentTimeMillis();

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(message);
		notificationBuilder.setContentIntent(pendingIntent);
		notificationBuilder.setWhen(when);
		notificationBuilder.setOngoing(ongoing);
		notificationBuilder.setAutoCancel(!ongoing);

		// Messages over 32 characters use the expanded text style so the full text can be read.
		if (message.length() > 32) {
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.setBigContentTitle(title);
			bigTextStyle.bigText(message);

			notificationBuilder.setStyle(bigTextStyle);
		}

		if (largeIcon != 0) {
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), largeIcon);
			if (bitmap != null) {
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				// Roughly square images (sides within a 5:4 ratio) outside 40–200 px wide are
				// scaled to 128×128; others are used as is.
				if (4 * w < 5 * h && 4 * h < 5 * w && (w < 40 || w > 200))
					bitmap = Bitmap.createScaledBitmap(bitmap, 128, 128, false);

				notificationBuilder.setLargeIcon(bitmap);
			}
		}

		// A zero icon falls back to the alert icon, since a notification needs a small icon.
		if (icon != 0)
			notificationBuilder.setSmallIcon(icon);
		else
			notificationBuilder.setSmallIcon(AppResources.ic_alert);

		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? notificationBuilder.build() : notificationBuilder.getNotification();
	}

	/**
	 * Post a new notification with a unique id.
	 */
	public boolean postNotification(int notificationId, String title, String message, int icon, int largeIcon, String channelId, boolean ongoing, Intent intent) {

		Notification notification = buildNotification(title, message, icon, largeIcon, channelId, ongoing, intent);

		// cause the user's device to vibrate, ring and flash a light
		notification.defaults |= Notification.DEFAULT_ALL;

		NotificationManager manager = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
		if (manager == null) return false;

		manager.notify(notificationId, notification);

		AppLogger.logInfo(context, "created notification for message " + message);

		return true;
	}

	public boolean cancelNotification(int notificationId) {
		NotificationManager manager = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
		if (manager == null) return false;

		manager.cancel(notificationId);

		return true;
	}

}
