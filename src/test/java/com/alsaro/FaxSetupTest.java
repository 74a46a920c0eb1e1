/*
 * Drives the fax setup screen through its two ways of adding a recipient, typing a number and
 * picking a device contact, and checks both the recipients stored in the app's current job and the
 * rows the screen shows. Before each test the local fax server is running, a fresh ScreenFaxSetup
 * is built and the test waits for the price list the app fetches at start. Child screens are not
 * launched for real: the test reads the intent the setup screen started, builds that screen
 * itself, then hands its result intent back with receiveResult and idles the main looper so the
 * setup screen handles it before any assertion.
 */
package com.alsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsaro.faxfile.DialingRule;
import com.alsaro.faxfile.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(AppTestRunner.class)
public class FaxSetupTest {

    /**
     * Rebuilt by openSetup before every test; the recipients checked against it come from the
     * app's shared current job, not from this field.
     */
    private ScreenFaxSetup setup;

    @BeforeClass
    public static void server() {
        // Only the first call in the JVM launches the server; later calls, from this or any other
        // test class, return once the port is known.
        FaxServerStandIn.start();
    }

    @Before
    public void openSetup() throws Exception {
        FaxApp.getInstance().markWelcomeDone();
        // setup() takes the activity through create, start and resume, so its views exist for the
        // clicks below.
        setup = Robolectric.buildActivity(ScreenFaxSetup.class).setup().get();
        // Number checks use the price list that the app fetches from the server at start.
        assertTrue(AppTesting.waitFor(() -> !FaxApp.getInstance().getPriceList().isEmpty()));
    }

    private List<FaxableRecipient> recipients() {
        // Read afresh on each call so it reflects results that typeNumber or the contact pick
        // applied after the previous read.
        return FaxApp.getInstance().currentFaxJob.getJob().recipientList;
    }

    private void typeNumber(String number) {
        // The add-number button starts the entry screen, and its intent is taken from the shadow's
        // queue of started activities.
        setup.findViewById(R.id.addNumberButton).performClick();
        Intent entryIntent = shadowOf(setup).getNextStartedActivity();
        Activity entry = Robolectric.buildActivity(ScreenFaxNumberEntry.class, entryIntent).setup().get();
        ((EditText) entry.findViewById(R.id.fax_number)).setText(number);
        entry.findViewById(R.id.btnNext).performClick();
        // Next must finish the entry screen with a result; if the number is refused the screen
        // stays open and this assertion fails first.
        assertTrue(entry.isFinishing());

        shadowOf(setup).receiveResult(entryIntent, Activity.RESULT_OK, shadowOf(entry).getResultIntent());
        // Idling runs any work the setup screen posted while it handled the result, so the
        // recipient and its row exist before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typedNumberIsAddedToTheJob() throws Exception {
        typeNumber("(212) 736-5000");
        assertEquals(1, recipients().size());
        // Worked example: "(212) 736-5000" is stored as +12127365000, and its row drops the +1 and
        // shows 212-736-5000.
        assertEquals("+12127365000", recipients().get(0).phone);
        LinearLayout rows = setup.findViewById(R.id.recipientList);
        assertEquals("212-736-5000", ((TextView) rows.getChildAt(0)).getText().toString());

        // A number outside the US and Canada keeps its country code on screen.
        typeNumber("+44 20 7946 0958");
        // The second number is appended after the first, so it sits at index 1 and its row is the
        // list's second child.
        assertEquals("+442079460958", recipients().get(1).phone);
        assertEquals("+44 2079 460958", ((TextView) rows.getChildAt(1)).getText().toString());
        // A format's s slots are left out for a US user's +1 numbers only.
        DialingRule uk = new DialingRule();
        uk.dialPrefix = "+44";
        uk.numberFormat = "sss xxxx xxxxxx";
        // Worked example: in "+442079460958" the sss slots take "+44", xxxx takes "2079" and
        // xxxxxx takes "460958", giving "+44 2079 460958", the same text as the row above.
        assertEquals("+44 2079 460958", DialingRule.formatForDisplay("+442079460958", List.of(uk)));
    }

    @Test
    public void contactWithSeveralNumbersIsPickedThroughNumberSelect() throws Exception {
        // Registering Contacts under the contacts authority makes every contacts query from the
        // setup screen land in the provider below.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);

        setup.findViewById(R.id.addContactButton).performClick();
        Intent pick = shadowOf(setup).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result carries only the general contacts URI; the provider answers any non-phone
        // query with its single contact, so the exact URI does not change which contact is read.
        shadowOf(setup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContactsContract.Contacts.CONTENT_URI));

        Intent selectIntent = shadowOf(setup).getNextStartedActivity();
        // With two numbers on the contact, the setup screen opens the number select screen instead
        // of adding a recipient directly.
        assertEquals(ScreenFaxNumberSelect.class.getName(), selectIntent.getComponent().getClassName());
        Activity select = Robolectric.buildActivity(ScreenFaxNumberSelect.class, selectIntent).setup().get();
        LinearLayout rows = select.findViewById(R.id.listlayout);
        // One row for each of the two phone rows the provider returns.
        assertEquals(2, rows.getChildCount());
        // Fax lines sort first: the second row is the work phone.
        rows.getChildAt(1).performClick();

        shadowOf(setup).receiveResult(selectIntent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recipients().size());
        // Worked example: the chosen work phone "(415) 736-0123" is stored as +14157360123, and
        // the name comes from the contact's display name column.
        assertEquals("+14157360123", recipients().get(0).phone);
        assertEquals("Ada Lovelace", recipients().get(0).name);
    }

    /** The device's contacts: one contact with a fax line and a work phone. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Any URI that starts with the phone content URI, including one with a path or query
            // appended, gets the two phone rows, a work phone and a work fax, both with null
            // labels; every other URI gets the contact row, whose HAS_PHONE_NUMBER of "1" tells
            // the app to look up its numbers.
            if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[] {Phone.NUMBER, Phone.TYPE, Phone.LABEL});
                phones.addRow(new Object[] {"(415) 736-0123", Phone.TYPE_WORK, null});
                phones.addRow(new Object[] {"(415) 736-0199", Phone.TYPE_FAX_WORK, null});
                return phones;
            }
            MatrixCursor contacts = new MatrixCursor(new String[] {
                    ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            contacts.addRow(new Object[] {"7", "Ada Lovelace", "1"});
            return contacts;
        }

        /**
         * onCreate returns true so the provider counts as loaded; the write methods change nothing
         * and report null or zero rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
