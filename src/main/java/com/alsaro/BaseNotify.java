/*
 * Receives Firebase cloud messages and token updates. Each message is logged in detail and then
 * handled here: its delivery id is acknowledged, and for known types a notification is shown or
 * settings are refreshed. Finally its data map is passed to the AppState cloud message listener.
 * New tokens are stored in cloudNotifyIdStore.
 */
package com.alsaro;

import com.alsaro.net.ServerRequest;
import com.alsaro.util.AppUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

public class BaseNotify extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Building the log line is guarded so that a failure there still logs the message id and
        // handling carries on.
        try {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            Map<String, String> data = remoteMessage.getData();
            String message = remoteMessage.getFrom() + "; " + remoteMessage.getMessageId();
            if(notification != null){
                message += "; " + notification.getBody();
            }
            message += "; " + data.toString();
            AppLogger.logInfo(this, "Received message: " + message);
        }catch (Exception ignored){
            AppLogger.logInfo(this, "Received message: " + remoteMessage.getMessageId());
        }
        AppLogger.logDebug(this, "Message: " + remoteMessage.getTo());
        AppLogger.logDebug(this, "Message: " + remoteMessage.getSentTime());
        AppLogger.logDebug(this, "Message: " + remoteMessage.getMessageType());
        AppLogger.logDebug(this, "Message: " + remoteMessage.getCollapseKey());
        AppLogger.logDebug(this, "Message: " + remoteMessage.getTtl());
        handleCloudMessage(remoteMessage.getData());
        AppState.getInstance().cloudMessageListener.onMessage(remoteMessage.getData());
        super.onMessageReceived(remoteMessage);
    }

    // stores the new messaging token
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        AppLogger.logInfo(this, "id token: " + token);
        AppState.getInstance().cloudNotifyIdStore.updateString(token);
    }

    /**
     * The msgid is acknowledged to the server before the type is checked, so even unknown types
     * are marked received. Only notify, probe and status go further. Those without a msgid are
     * logged as errors and dropped, and the rest trigger a settings refresh.
     */
    public void handleCloudMessage(Map<String, String> data){
        String type = AppUtil.nullToEmpty(data.get("type"));
        String subject = data.get("subject");
        String deliveryid = data.get("msgid");
        if(AppUtil.hasText(deliveryid)){
            ServerRequest.setMessageReceived(deliveryid, new Date(), null);
        }
        switch (type){
            case "notify":
            case "probe":
            case "status":
                break;
            default:
                AppLogger.logDebug(this, "Unknown cloud message type: " + type);
                return;
        }
        if(AppUtil.isBlank(deliveryid)){
            AppLogger.logError(this, "Status message is missing msgid");
            return;
        }
        // A notify message tells of a new server message: its subject is shown and opens it.
        if(type.equals("notify"))
            AppState.getInstance().getNotificationHelper().showNotification(subject, deliveryid);
        // No result is awaited.
        ServerRequest.updateSettings(null);
    }
}
