/*
 * Checks push handling by BaseNotify and the notifications the app posts. The service is built
 * with Robolectric and its callbacks are called directly: a notify push must post a message
 * notification that opens ScreenMessages, reach the app's listener and be acknowledged to the
 * server, and a new token must be stored and then sent with the account settings. The billing
 * notification is checked on its own for its flags and the fax detail it opens. Server effects are
 * read from the server's log or its account test path, polled because the app sends them in the
 * background.
 */
package com.alsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alsaro.faxfile.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

/** Push messages (BaseNotify) and the app's notifications. */
@RunWith(AppTestRunner.class)
public class PushMessageTest {

    @BeforeClass
    public static void server() {
        FaxServerStandIn.start();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static int count(String text) throws Exception {
        // The limit of -1 keeps trailing empty pieces, so the number of pieces minus one is the
        // number of times text occurs.
        return FaxServerStandIn.log().split(text, -1).length - 1;
    }

    /** Waits until the app's first exchange with the server has given it its sid. */
    private static void started() throws Exception {
        // The sid stays empty until that first exchange, and the later checks key on it.
        assertTrue(AppTesting.waitFor(() -> !AppState.getInstance().getSid().isEmpty()));
    }

    @Test
    public void notifyPushShowsTheMessageNotificationAndIsAcknowledged() throws Exception {
        started();
        Map<String, String> heard = new HashMap<>();
        // The listener copies each push's data into heard so the test can see what reached the
        // app.
        AppState.getInstance().cloudMessageListener = heard::putAll;
        // Baseline count, so the wait below can see one more settings exchange after the push.
        int exchanges = count("mode=updateSettings");
        // Firebase delivers pushes to the service that the manifest registers for MESSAGING_EVENT.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving the messaging event within the app's package must name BaseNotify, so pushes
        // reach the service exercised below.
        assertEquals(BaseNotify.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveService(event, 0).serviceInfo.name);

        RemoteMessage push = new RemoteMessage.Builder("x@gcm.googleapis.com")
                .addData("type", "notify").addData("msgid", "102").addData("subject", "New countries").build();
        Robolectric.buildService(BaseNotify.class).create().get().onMessageReceived(push);

        // The message notification uses id 0; its text is the push subject and its content intent
        // opens ScreenMessages with the push's msgid.
        Notification shown = notifications().getNotification(0);
        assertEquals("New countries", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ScreenMessages.class.getName(), opens(shown).getComponent().getClassName());
        assertEquals("102", opens(shown).getStringExtra("msgid"));
        // The content intent must be immutable.
        assertTrue(shadowOf(shown.contentIntent).isImmutable());
        assertEquals("102", heard.get("msgid"));
        assertTrue(AppTesting.waitFor(() -> {
            try {
                // The acknowledgement shows in the log as a line containing " msgid=102
                // received=true", and it must come with a new updateSettings request.
                return FaxServerStandIn.log().contains(" msgid=102 received=true")
                        && count("mode=updateSettings") > exchanges;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    @Test
    public void newTokenIsStoredAndSentWithTheSettings() throws Exception {
        started();
        // The token request at start has no Firebase backend here: it fails without storing a token.
        assertNull(AppState.getInstance().cloudNotifyIdStore.getString());

        // The token is stored at once; the settings sent afterwards carry it, so the account's
        // clientData JSON is polled until it holds the deviceToken.
        Robolectric.buildService(BaseNotify.class).create().get().onNewToken("token-2f9c");
        assertEquals("token-2f9c", AppState.getInstance().cloudNotifyIdStore.getString());
        assertTrue(AppTesting.waitFor(() -> {
            try {
                return FaxServerStandIn.call("/test/account", "uid", AppState.getInstance().getSid())
                        .get("clientData").contains("\"deviceToken\":\"token-2f9c\"");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    @Test
    public void billingNotificationOpensTheFaxDetail() {
        // The notice is posted under the billing_notification_body resource id, must be ongoing,
        // and opens the fax detail screen for group "1001".
        new BillingNotification().show("1001");
        Notification shown = notifications().getNotification(R.string.billing_notification_body);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent detail = opens(shown);
        assertEquals(ScreenFaxStatusDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("1001", detail.getStringExtra("fax_group_id"));
    }
}
