/*
 * Drives the account screens under Robolectric the way a user would. setup opens the fax setup
 * screen once the price list has arrived, tapMenu builds the options menu and fires one item, and
 * openFromMenu builds whatever screen that item started. The tests then fill fields with type, tap
 * a menu item, and check toasts, started intents and saved app values. They also check what
 * FaxServerStandIn received, through sentClientData. The server is started once for the whole
 * class, and waitFor is used wherever a result comes later than one idle of the main looper.
 */
package com.alsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.view.menu.MenuBuilder;

import com.alsaro.faxfile.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** Register, support, the rating prompt, share and Google sign-in, each from its menu entry. */
@RunWith(AppTestRunner.class)
public class AccountScreensTest {

    @BeforeClass
    public static void server() {
        // One server for every test in the class; the app's calls, such as the registration
        // upload, go to it.
        FaxServerStandIn.start();
    }

    /** Builds the options menu as the action bar does and taps the item; false when it is missing or disabled. */
    static boolean tapMenu(Activity a, int id) {
        // Builds the menu the same way the action bar would, so items the screen hides or disables
        // are hidden or disabled here too.
        MenuBuilder menu = AppTesting.menu(a);
        // findItem returning null short-circuits, so a missing item reports false without trying
        // to perform it.
        boolean tapped = menu.findItem(id) != null && menu.performIdentifierAction(id, 0);
        // Runs whatever the item posted to the main looper before the caller checks toasts or
        // intents.
        shadowOf(Looper.getMainLooper()).idle();
        return tapped;
    }

    static Activity setup() throws Exception {
        // Marked before the screen is built, so the screen sees it in its creation path.
        FaxApp.getInstance().markWelcomeDone();
        Activity setup = Robolectric.buildActivity(ScreenFaxSetup.class).setup().get();
        // Tests start only after the app's price list is filled, so later screens see the same
        // data in every run.
        assertTrue(AppTesting.waitFor(() -> !FaxApp.getInstance().getPriceList().isEmpty()));
        return setup;
    }

    static Activity openFromMenu(int menuId) throws Exception {
        Activity setup = setup();
        assertTrue(tapMenu(setup, menuId));
        // Takes the intent the menu item started and builds that exact activity class with it, so
        // extras reach the new screen unchanged.
        Intent intent = shadowOf(setup).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String sentClientData() throws Exception {
        // Asks the server which clientData it last stored for this app's sid; the tests match
        // substrings of that JSON text.
        return FaxServerStandIn.call("/test/account", "uid", FaxApp.getInstance().getSid()).get("clientData");
    }

    @Test
    public void registrationIsSavedAndSent() throws Exception {
        Activity reg = openFromMenu(R.id.menu_register);
        assertEquals(ScreenRegister.class, reg.getClass());
        type(reg, R.id.namevalue, "Ada Lovelace");
        type(reg, R.id.emailvalue, "ada@example.com");
        type(reg, R.id.phonevalue, "555 0100");
        // All three fields are filled, so save is accepted.
        assertTrue(tapMenu(reg, R.id.save_registration));
        // Finishing comes only after the save completes, hence the wait rather than a single idle.
        assertTrue(AppTesting.waitFor(reg::isFinishing));
        assertEquals("Registration saved", ShadowToast.getTextOfLatestToast());
        assertEquals("ada@example.com", FaxApp.getInstance().getString("useremail"));
        // The substring fixes both the key names and their order in the JSON the app sends.
        assertTrue(sentClientData().contains("\"userName\":\"Ada Lovelace\",\"userEmail\":\"ada@example.com\",\"userPhone\":\"555 0100\""));
    }

    @Test
    public void formsRefuseAnEmptyFieldOrInvalidEmail() throws Exception {
        Activity reg = openFromMenu(R.id.menu_register);
        type(reg, R.id.emailvalue, "ada@example.com");
        // With the name empty, save is refused with a toast and the screen stays on the form.
        assertTrue(tapMenu(reg, R.id.save_registration));
        assertEquals("Please enter your name", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.namevalue, "Ada");
        type(reg, R.id.emailvalue, "ada@");
        // Once warned, the form disables its save item until the fields are valid.
        assertFalse(tapMenu(reg, R.id.save_registration));
        // The app's pattern allows a trailing dot; the server answers invalid_email.
        type(reg, R.id.emailvalue, "ada@example.com.");
        assertTrue(tapMenu(reg, R.id.save_registration));
        // The app's own check passes this address, so the refusal arrives later, from the server's
        // answer; hence the wait.
        assertTrue(AppTesting.waitFor(() -> ShadowToast.getTextOfLatestToast().equals("Please enter a valid email so we can provide support")));
        // A refused save leaves the form open for correction.
        assertFalse(reg.isFinishing());

        Activity support = openFromMenu(R.id.menu_support);
        type(support, R.id.namevalue, "Ada");
        type(support, R.id.emailvalue, "ada@example.com");
        assertTrue(tapMenu(support, R.id.send_message));
        // Name and email are valid here but the question is empty, which is what this toast
        // reports.
        assertEquals("Please describe your problem or enter a comment", ShadowToast.getTextOfLatestToast());
        // No mail chooser is started while the form is refused.
        assertNull(shadowOf(support).getNextStartedActivity());
    }

    @Test
    public void supportMailCarriesTheDebugReport() throws Exception {
        Activity support = openFromMenu(R.id.menu_support);
        assertEquals(ScreenSupport.class, support.getClass());
        type(support, R.id.namevalue, "Ada Lovelace");
        type(support, R.id.emailvalue, "ada@example.com");
        type(support, R.id.questionvalue, "My fax did not arrive");
        assertTrue(tapMenu(support, R.id.send_message));
        // Sending happens later than one idle, so the test waits for the chooser to be started.
        assertTrue(AppTesting.waitFor(() -> shadowOf(support).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(support).getNextStartedActivity();
        // The screen starts a chooser; the mail intent it wraps is in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("My fax did not arrive"));
        Uri report = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The debug report is attached as a content Uri served by the app's own provider under
        // this authority.
        assertEquals("content://com.alsaro.faxfile.supportdata/debug.txt", report.toString());
        // Not closed: closing a ParcelFileDescriptor stream trips Robolectric's FileDescriptor hook on this JDK.
        String text = new String(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(report).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(text.contains("Email: ada@example.com"));
        // The provider also answers a query, so mail apps can show the file name; it must be
        // debug.txt.
        try (Cursor columns = RuntimeEnvironment.getApplication().getContentResolver().query(report, null, null, null, null)) {
            assertTrue(columns.moveToFirst());
            assertEquals("debug.txt", columns.getString(columns.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        // Sending a support message also uploads the entered email as clientData.
        assertTrue(sentClientData().contains("\"userEmail\":\"ada@example.com\""));

        // The support screen finishes once the chooser reports RESULT_OK.
        shadowOf(support).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(support.isFinishing());
    }

    @Test
    public void fiveStarRatingLeadsToTheStore() throws Exception {
        setup();
        // What the server's clientData (rateId, rateWanted) does when it asks for a rating.
        FaxApp.getInstance().setUserRateWanted("r1", true);
        // Building the status screen with rating wanted is what brings up the review dialog.
        Activity status = Robolectric.buildActivity(ScreenFaxStatus.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the star-rating prompt, a plain Dialog with its own layout rather
        // than an AlertDialog.
        Dialog review = ShadowDialog.getLatestDialog();
        ((RatingBar) review.findViewById(R.id.starRating)).setRating(5);
        // A five-star confirm leads to a follow-up AlertDialog and not straight to the store.
        review.findViewById(R.id.confirmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Its positive button opens the store entry for this app.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(status).getNextStartedActivity();
        assertEquals("market://details?id=com.alsaro.faxfile", store.getDataString());
        // The star count is stored as a string, and taking the store offer is recorded as yes.
        assertEquals("5", FaxApp.getInstance().getUserRateResponse());
        assertEquals("yes", FaxApp.getInstance().getUserRateRedirect());
    }

    @Test
    public void shareAndSignInWithoutPlayServices() throws Exception {
        Activity setup = setup();
        assertTrue(tapMenu(setup, R.id.menu_share_social));
        Intent share = shadowOf(setup).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text ends with the store link for this app.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.alsaro.faxfile"));

        // Play services are absent: the menu offers no sign-in and sign-in starts nothing.
        assertFalse(tapMenu(setup, R.id.menu_google_login));
        ((ParentScreen) setup).startSignIn();
        // No activity is started when sign-in is not possible.
        assertNull(shadowOf(setup).getNextStartedActivity());
    }
}
