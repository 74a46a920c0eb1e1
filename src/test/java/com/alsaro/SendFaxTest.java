/*
 * Drives the fax flow from setup to status under Robolectric against FaxServerStandIn. Each test
 * seeds FaxServerStandIn through its /test calls and reads its log to see what arrived. Setup
 * makes the emulated device look online, then waits until the app has a price list and a sid,
 * because the screens and uploads depend on both. Activities are built one at a time: a test takes
 * the intent a screen started and builds the next screen from it. Where work runs in the
 * background, the test idles the main looper or polls with AppTesting.waitFor. Job state passes
 * between screens through the shared FaxApp.currentFaxJob editor and FaxHistory.instance.
 */
package com.alsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alsaro.faxfile.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.util.Map;

/** Sending a fax from the setup screen: confirm, sender settings, upload, status list and detail. */
@RunWith(AppTestRunner.class)
@Config(shadows = AddDocumentTest.PdfPages.class)
public class SendFaxTest {

    /**
     * Byte count the server log must report for the uploaded letter.pdf once all of it has
     * arrived, so it has to agree with the file AddDocumentTest.pdf writes.
     */
    private static final int PDF_SIZE = 193;
    /**
     * The application singleton, taken again in each test's setup after the emulated network is
     * online.
     */
    private FaxApp app;

    @BeforeClass
    public static void server() {
        // Started once for the class, before any test's setup asks the app to reach it.
        FaxServerStandIn.start();
    }

    @Before
    public void start() throws Exception {
        // As on a device, the app runs in the process named for its package and the network is
        // online and validated: WorkManager runs the uploads only then.
        Application application = RuntimeEnvironment.getApplication();
        application.getApplicationInfo().processName = application.getPackageName();
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to whatever getActiveNetwork returns, so any check on the
        // active network sees internet and validated.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        app = FaxApp.getInstance();
        // Marks the welcome as done so the screens behave as on a later run, with no welcome step.
        app.markWelcomeDone();
        // The price list and sid come from the server in the background; without the sid the /test
        // calls below would have no uid to name.
        assertTrue(AppTesting.waitFor(() -> !app.getPriceList().isEmpty() && app.getSid() != null));
    }

    /** Adds a small PDF the way a shared document comes in, and a number, to the current job. */
    static void addDocumentAndNumber(File file) throws Exception {
        // Works on the app-wide job editor, so screens built afterwards see the file and number.
        SetupEditor editor = FaxApp.getInstance().currentFaxJob;
        // The file loads asynchronously and the callback folds it into the job held at that
        // moment, hence the wait below for exactly one file.
        FaxableFile.loadFromUri(Uri.fromFile(file), file.getName(), false,
                loaded -> editor.updateJob(editor.getJob().withFile(loaded)));
        assertTrue(AppTesting.waitFor(() -> editor.getJob().fileList.size() == 1));
        // addRecipient returns a result whose job field holds the updated job, which is stored
        // back through updateJob like the file.
        editor.updateJob(editor.getJob().addRecipient(new FaxableRecipient("+12127365000")).job);
    }

    /**
     * Rethrows the checked IOException unchecked so the log can be read inside waitFor lambdas.
     */
    static String serverLog() {
        try {
            return FaxServerStandIn.log();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void faxGoesFromSetupThroughConfirmToTheStatusList() throws Exception {
        // Seeds 100 credits for this device's sid, more than the 10 the one-page letter costs
        // below.
        FaxServerStandIn.call("/test/credits", "uid", app.getSid(), "credits", "100");
        ScreenFaxSetup setup = Robolectric.buildActivity(ScreenFaxSetup.class).setup().get();
        addDocumentAndNumber(AddDocumentTest.pdf(RuntimeEnvironment.getApplication().getCacheDir(), "letter.pdf"));
        // Lets queued main-thread work run so the setup screen reflects the file and number before
        // next is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        setup.findViewById(R.id.nextButton).performClick();

        Intent confirmIntent = shadowOf(setup).getNextStartedActivity();
        ActivityController<ScreenFaxConfirm> confirmScreen = Robolectric.buildActivity(ScreenFaxConfirm.class, confirmIntent).setup();
        ScreenFaxConfirm confirm = confirmScreen.get();
        // No sender yet: the settings screen opens first.
        Intent settingsIntent = shadowOf(confirm).getNextStartedActivity();
        assertEquals(ScreenSettings.class.getName(), settingsIntent.getComponent().getClassName());
        // The confirm screen is paused while settings is in front, as on a device, and resumed
        // once its result is in.
        confirmScreen.pause();
        ScreenSettings settings = Robolectric.buildActivity(ScreenSettings.class, settingsIntent).setup().get();
        ((EditText) settings.findViewById(R.id.from_name)).setText("Ada");
        EditText fax = settings.findViewById(R.id.from_fax);
        fax.setText("(415) 736-0199");
        // Pressing done on the fax field saves both fields and closes the settings screen, which
        // isFinishing confirms.
        fax.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(settings.isFinishing());
        // Robolectric does not carry results between separately built activities, so the test
        // hands RESULT_OK to the confirm screen itself.
        shadowOf(confirm).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        confirmScreen.resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("letter.pdf", ((TextView) confirm.findViewById(R.id.filename)).getText().toString());
        // One page at 10 credits a page gives a shown cost of 10.
        assertEquals("10", ((TextView) confirm.findViewById(R.id.jobcost)).getText().toString());
        // The send button becomes enabled asynchronously, so the test polls for it rather than
        // clicking at once.
        assertTrue(AppTesting.waitFor(() -> confirm.findViewById(R.id.sendBtn).isEnabled()));
        confirm.findViewById(R.id.sendBtn).performClick();
        // A one-slot array lets the polling lambda keep the intent it found, since
        // getNextStartedActivity takes it off the queue.
        Intent[] next = new Intent[1];
        assertTrue(AppTesting.waitFor(() -> (next[0] = shadowOf(confirm).getNextStartedActivity()) != null));
        assertEquals(ScreenFaxStatus.class.getName(), next[0].getComponent().getClassName());

        // The file goes up in the background; the stand-in charges and sends the fax once it is whole.
        ScreenFaxStatus status = Robolectric.buildActivity(ScreenFaxStatus.class, next[0]).setup().get();
        // The upload runs through WorkManager off the test thread, so the test polls the server
        // log for the sent line.
        assertTrue(AppTesting.waitFor(() -> serverLog().contains("SENT")));
        // The whole-file line with PDF_SIZE bytes shows all of letter.pdf reached the server
        // before it was sent.
        assertTrue(serverLog().contains("whole: " + PDF_SIZE + " B"));
        RecyclerView list = status.findViewById(R.id.jobStatusRecyclerView);
        assertTrue(AppTesting.waitFor(() -> {
            // Measuring and laying out on every poll makes the RecyclerView bind rows for adapter
            // changes that arrive while waiting.
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            // Both must hold: one row on screen and the stored job marked SENT.
            return list.getChildCount() == 1 && FaxHistory.instance.getAllJobs().get(0).status == FaxedJob.Status.SENT;
        }));
        list.getChildAt(0).performClick();

        Intent detailIntent = shadowOf(status).getNextStartedActivity();
        ScreenFaxStatusDetail detail = Robolectric.buildActivity(ScreenFaxStatusDetail.class, detailIntent).setup().get();
        // The letter has one page, so one page is reported sent.
        assertEquals("1", ((TextView) detail.findViewById(R.id.pages_sent)).getText().toString());
        // The shown status must equal the job's own displayStatus, whatever wording that has.
        assertEquals(FaxHistory.instance.getAllJobs().get(0).displayStatus, ((TextView) detail.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void failedScheduleSaysWhyAndGoesBackToSetup() throws Exception {
        // A job the server refuses: it has no recipient.
        app.usernamePref.updateString("Ada");
        // The sender goes in through the preferences and withUpdatedSender copies it into the job,
        // so confirm does not open settings first as in the test above.
        app.fromFaxPref.updateString("4157360199");
        SetupEditor editor = app.currentFaxJob;
        // Only a file is added, never a recipient, so the server refuses the schedule.
        FaxableFile.loadFromUri(Uri.fromFile(AddDocumentTest.pdf(RuntimeEnvironment.getApplication().getCacheDir(), "a.pdf")),
                "a.pdf", false, loaded -> editor.updateJob(editor.getJob().withUpdatedSender().withFile(loaded)));
        assertTrue(AppTesting.waitFor(() -> editor.getJob().fileList.size() == 1));
        FaxServerStandIn.call("/test/credits", "uid", app.getSid(), "credits", "100");
        // Built with no intent: the screen works from the shared current job.
        ScreenFaxConfirm confirm = Robolectric.buildActivity(ScreenFaxConfirm.class).setup().get();
        assertTrue(AppTesting.waitFor(() -> confirm.findViewById(R.id.sendBtn).isEnabled()));
        confirm.findViewById(R.id.sendBtn).performClick();
        // The "Preparing fax" dialog gives way to the server's reason.
        assertTrue(AppTesting.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && "The fax has no recipients.".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()))));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Acknowledging the reason sends the user back to the setup screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ScreenFaxSetup.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
        // A refused job leaves nothing in the fax history.
        assertTrue(FaxHistory.instance.getAllJobs().isEmpty());
    }

    @Test
    public void senderSettingsAreSavedTakenByTheJobAndSentToTheServer() throws Exception {
        ScreenSettings settings = Robolectric.buildActivity(ScreenSettings.class).setup().get();
        EditText fax = settings.findViewById(R.id.from_fax);
        // The number is typed formatted; it is stored and sent as the digits 4157360199.
        fax.setText("(415) 736-0199");
        // Save from the back prompt with no name: nothing is stored and the screen stays.
        settings.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no name the save is refused: the screen stays and the fax number is not stored on
        // its own either.
        assertFalse(settings.isFinishing());
        assertEquals(null, app.fromFaxPref.getString());
        ((EditText) settings.findViewById(R.id.from_name)).setText("Ada Lovelace");
        // With both fields filled, done on the fax field saves and finishes the screen.
        fax.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(settings.isFinishing());
        assertEquals("Ada Lovelace", app.usernamePref.getString());
        // The saved sender goes straight into the current job, the fax number as digits only.
        assertEquals("Ada Lovelace", app.currentFaxJob.getJob().senderName);
        assertEquals("4157360199", app.currentFaxJob.getJob().senderPhone);
        // The server's clientData gets the number asynchronously, so the test polls the account
        // record.
        assertTrue(AppTesting.waitFor(() -> account().get("clientData").contains("4157360199")));
    }

    @Test
    public void faxThatCostsMoreThanTheCreditsWaitsForCredits() throws Exception {
        // The estimate counts a page a file; the two-page document needs 20 credits, the account has 10.
        FaxServerStandIn.call("/test/credits", "uid", app.getSid(), "credits", "10");
        app.usernamePref.updateString("Ada");
        app.fromFaxPref.updateString("4157360199");
        // Copies the saved sender into the job so confirm goes straight to sending.
        app.currentFaxJob.updateJob(app.currentFaxJob.getJob().withUpdatedSender());
        addDocumentAndNumber(AddDocumentTest.write(RuntimeEnvironment.getApplication().getCacheDir(), "two.pdf", TWO_PAGES));
        ScreenFaxConfirm confirm = Robolectric.buildActivity(ScreenFaxConfirm.class).setup().get();
        assertTrue(AppTesting.waitFor(() -> confirm.findViewById(R.id.sendBtn).isEnabled()));
        confirm.findViewById(R.id.sendBtn).performClick();
        // Sending still moves on to the next screen although the credits fall short.
        assertTrue(AppTesting.waitFor(() -> shadowOf(confirm).getNextStartedActivity() != null));
        // The job waits in the pending-billing list instead of going out.
        assertTrue(AppTesting.waitFor(() -> !FaxHistory.instance.getPendingBillingJobs().isEmpty()));

        // The status list offers to buy the missing credits; the detail tells what the fax needs.
        ScreenFaxStatus status = Robolectric.buildActivity(ScreenFaxStatus.class).setup().get();
        // The latest dialog is the status list's offer to buy credits: 20 needed less 10 held
        // leaves 10 more.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(shadowOf(prompt).getMessage().toString().contains("additional 10 credits"));
        FaxedJob job = FaxHistory.instance.getPendingBillingJobs().get(0);
        // The detail screen is opened for that job by passing its jobId as fax_group_id.
        ScreenFaxStatusDetail detail = Robolectric.buildActivity(ScreenFaxStatusDetail.class,
                new Intent().putExtra("fax_group_id", job.jobId)).setup().get();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.buy_credits_button).getVisibility());
        // The warning names the full 20 credits the fax needs, not the shortfall.
        assertTrue(((TextView) detail.findViewById(R.id.warning_need_credits)).getText().toString().contains("20"));
    }

    /**
     * A minimal PDF whose page tree has Count 2 and two page objects, written to disk by the
     * credit test as two.pdf.
     */
    static final byte[] TWO_PAGES = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]>>endobj\n4 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]>>endobj\n"
            + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII);

    /**
     * Reads this device's account record from the server; it runs inside a waitFor lambda, so the
     * IOException is rethrown unchecked.
     */
    Map<String, String> account() {
        try {
            return FaxServerStandIn.call("/test/account", "uid", app.getSid());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
