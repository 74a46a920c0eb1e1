/*
 * Checks the messages screen against the three messages the local server serves: the list, one
 * opened in a dialog, clearing and restoring a message, and a refresh from the options menu. A
 * second test follows the new-message prompt on the status screen to the newest message, and a
 * third opens the screen with a pending id that has no message. Server traffic is counted in the
 * server's log with requests, comparing counts taken before and after each action.
 */
package com.alsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.alsaro.faxfile.R;
import com.alsaro.net.ServerRequest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The server's messages: the list, one opened, cleared and restored, refreshed; the new-message prompt. */
@RunWith(AppTestRunner.class)
public class MessagesTest {

    @BeforeClass
    public static void server() {
        FaxServerStandIn.start();
    }

    private static int requests(String text) {
        try {
            // split with limit -1 keeps trailing empty pieces, so the count is right even when the
            // log ends with the text: "a X b X" split on "X" gives three pieces, 3 - 1 = 2. The
            // text is read as a regex.
            return FaxServerStandIn.log().split(text, -1).length - 1;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static View row(ListView list, int position) {
        // Without a layout pass the ListView has no child views; populateItems creates them so
        // position can be used as a child index.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    @Test
    public void messagesAreListedOpenedClearedRestoredAndRefreshed() throws Exception {
        Activity help = Robolectric.buildActivity(ScreenHelp.class).setup().get();
        Activity screen = Robolectric.buildActivity(ScreenMessages.class, InfoScreensTest.openFromMenu(help, R.id.menu_messages)).setup().get();
        ListView list = screen.findViewById(R.id.notification_list);
        assertTrue(AppTesting.waitFor(() -> list.getCount() == 3));
        assertEquals("Maintenance", ((TextView) row(list, 0).findViewById(R.id.message_title)).getText().toString());

        // Taken before the row is opened so the wait below can see that opening it sent a
        // setMessage request.
        int viewed = requests("mode=setMessage");
        list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You can now fax to Germany, France and Australia.\nSee the price list for the rates.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(AppTesting.waitFor(() -> requests("mode=setMessage") > viewed));

        // The same row view is reused: the first clear tap sets message 103's clearAt and shows
        // the restore control, the second removes clearAt and hides the control.
        View first = row(list, 0);
        first.findViewById(R.id.message_clear).performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.message_restore).getVisibility());
        assertTrue(FaxApp.getInstance().getMessage("103").clearAt != null);
        first.findViewById(R.id.message_clear).performClick();
        assertEquals(View.GONE, first.findViewById(R.id.message_restore).getVisibility());
        assertTrue(FaxApp.getInstance().getMessage("103").clearAt == null);
        // The wait expects three setMessage requests beyond the earlier count, one for the opened
        // message and one for each clear tap.
        assertTrue(AppTesting.waitFor(() -> requests("mode=setMessage") >= viewed + 3));

        int fetches = requests("mode=getMessages");
        RoboMenu menu = new RoboMenu(screen);
        // The options menu is built through onCreatePanelMenu for the options panel, and the
        // refresh entry is found by its title text.
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        ((org.robolectric.fakes.RoboMenuItem) menu.findMenuItem(screen.getString(R.string.refresh))).click();
        assertTrue(AppTesting.waitFor(() -> screen.getString(R.string.message_refresh_worked).equals(ShadowToast.getTextOfLatestToast())));
        // The refresh must bring exactly one more getMessages request along with the success
        // toast.
        assertEquals(fetches + 1, requests("mode=getMessages"));
    }

    @Test
    public void newMessagesArePromptedAndReadNowOpensTheNewest() throws Exception {
        FaxApp.getInstance().markWelcomeDone();
        // A null handler is passed; the fetch itself stores the pending message ids, three of them
        // here.
        ServerRequest.fetchMessages(null);
        assertTrue(AppTesting.waitFor(() -> FaxApp.getInstance().getPendingMessageIds().size() == 3));

        Activity status = Robolectric.buildActivity(ScreenFaxStatus.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Exactly one dialog, the new-message prompt, has been shown on the status screen.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(status).getNextStartedActivity();
        // The positive button opens the messages screen with the newest pending message's id, 103.
        assertEquals("103", open.getStringExtra("msgid"));

        Activity messages = Robolectric.buildActivity(ScreenMessages.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // Opened with that id, the messages screen shows message 103's body in an alert dialog at
        // once.
        assertEquals("Faxes sent on Sunday between 02:00 and 03:00 UTC may be delayed.", shadowOf(shown).getMessage().toString());
    }

    @Test
    public void pendingIdWhoseMessageIsMissingIsPassedOver() throws Exception {
        // The only pending id has no stored message, so the screen opened with it shows no dialog
        // and stays open.
        FaxApp.getInstance().setPendingMessageIds(java.util.List.of("gone"));
        Activity messages = Robolectric.buildActivity(ScreenMessages.class, new Intent().putExtra("msgid", "gone")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(messages.isFinishing());
    }
}
