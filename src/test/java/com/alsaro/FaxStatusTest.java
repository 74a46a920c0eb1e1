/*
 * Follows a fax the server holds back for lack of credits, from its notification to its end.
 * billingJob sets the user's credits at the server through the test path, fills in the sender,
 * adds a two-page PDF and a number, sends from the confirm screen and waits until history lists
 * the job as pending billing and its upload work has finished. One test opens the job's detail
 * from the billing notification and buys, shares the receipt and cancels; the other raises the
 * credits, refreshes the balance, accepts the start prompt on the status list and then swipes the
 * sent job away. Server-side effects are checked in the server's log, where each request line
 * carries its mode and the first eight characters of the sid.
 */
package com.alsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import com.alsaro.faxfile.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;

/** Following a fax that waits for credits: the notice, its detail (buy, share, cancel), the retry, the swipe off the list. */
@RunWith(AppTestRunner.class)
@Config(shadows = AddDocumentTest.PdfPages.class)
public class FaxStatusTest {

    /**
     * Taken after SendFaxTest's setup has run, so it holds the app instance that setup leaves in
     * place.
     */
    private FaxApp app;

    @BeforeClass
    public static void server() {
        FaxServerStandIn.start();
    }

    @Before
    public void start() throws Exception {
        // Reuses SendFaxTest's per-test setup instead of repeating its steps here.
        new SendFaxTest().start();
        app = FaxApp.getInstance();
    }

    /** Sends a two-page fax (20 credits) through the confirm screen, which estimates 10, with 10 credits: it waits in BILLING. */
    private FaxedJob billingJob() throws Exception {
        // The server keeps credits per uid, so the app's sid selects whose balance becomes 10.
        FaxServerStandIn.call("/test/credits", "uid", app.getSid(), "credits", "10");
        app.usernamePref.updateString("Ada");
        app.fromFaxPref.updateString("4157360199");
        // withUpdatedSender rebuilds the job from the sender settings just written, and updateJob
        // stores it; without this the job keeps the sender it had before.
        app.currentFaxJob.updateJob(app.currentFaxJob.getJob().withUpdatedSender());
        SendFaxTest.addDocumentAndNumber(AddDocumentTest.write(RuntimeEnvironment.getApplication().getCacheDir(), "two.pdf", SendFaxTest.TWO_PAGES));
        ScreenFaxConfirm confirm = Robolectric.buildActivity(ScreenFaxConfirm.class).setup().get();
        // The send button is only clicked once it is enabled, after the confirm screen has its
        // estimate.
        assertTrue(AppTesting.waitFor(() -> confirm.findViewById(R.id.sendBtn).isEnabled()));
        confirm.findViewById(R.id.sendBtn).performClick();
        assertTrue(AppTesting.waitFor(() -> !FaxHistory.instance.getPendingBillingJobs().isEmpty()));
        // The upload's own status fetch is done once its work is: no later reply brings older news.
        FaxedJob job = FaxHistory.instance.getPendingBillingJobs().get(0);
        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        // The upload's work is looked up as unique work named by the first file's hashid.
        assertTrue(AppTesting.waitFor(() -> finished(work, job.files[0].hashid)));
        return job;
    }

    private static boolean finished(WorkManager work, String name) {
        try {
            // allMatch is also true when no work with that name exists, so an unknown name counts
            // as finished; the checked exception of get is wrapped so this can run inside a
            // waitFor lambda.
            return work.getWorkInfosForUniqueWork(name).get().stream().allMatch(info -> info.getState().isFinished());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static ShadowNotificationManager notices() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    private boolean logged(String mode) {
        // Builds the text "mode=<mode> uid=<first 8 sid characters>" and looks for it anywhere in
        // the server log; a sid shorter than eight characters makes substring throw.
        return SendFaxTest.serverLog().contains("mode=" + mode + " uid=" + app.getSid().substring(0, 8));
    }

    @Test
    public void jobWaitingForCreditsIsNotifiedAndItsDetailBuysSharesAndCancels() throws Exception {
        FaxedJob job = billingJob();
        // The billing notice is posted with the billing_notification_body resource id as its
        // notification id, and its content intent names the job through the fax_group_id extra.
        Intent detailIntent = shadowOf(notices().getNotification(R.string.billing_notification_body).contentIntent).getSavedIntent();
        assertEquals(job.jobId, detailIntent.getStringExtra("fax_group_id"));
        ScreenFaxStatusDetail detail = Robolectric.buildActivity(ScreenFaxStatusDetail.class, detailIntent).setup().get();

        // The unpaid store stand-in sells nothing: the notice instead of a picker.
        detail.findViewById(R.id.buy_credits_button).performClick();
        assertTrue(AppTesting.waitFor(() -> BillingTest.dialogTitled("Play Store Unavailable") != null));
        // Dismissed so the share and cancel steps below start with no store dialog open.
        BillingTest.dialogTitled("Play Store Unavailable").dismiss();

        // The receipt is shared as the receipt provider's content URI.
        ResolveInfo pdfApp = new ResolveInfo();
        pdfApp.activityInfo = new ActivityInfo();
        pdfApp.activityInfo.packageName = "pdf.app";
        pdfApp.activityInfo.name = "pdf.app.Send";
        // A PDF send handler is registered so the share has a target; the activity actually
        // started wraps the share intent in EXTRA_INTENT, so the stream is read from the inner
        // intent.
        shadowOf(detail.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf"), pdfApp);
        assertTrue(BillingTest.tap(detail, "Send Report"));
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream must equal the URI that FaxReceiptProvider builds for this job id.
        assertEquals(FaxReceiptProvider.buildReceiptUri(job.jobId), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // "Do Not Send" cancels the job at the server; the notice goes with it.
        detail.findViewById(R.id.cancel_fax_setup_button).performClick();
        // Idling lets the confirmation dialog show before its positive button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the job is CANCEL in history, the canceljob request must be in the log and the
        // billing notice gone.
        assertTrue(AppTesting.waitFor(() -> FaxHistory.instance.getJob(job.jobId).status == FaxedJob.Status.CANCEL));
        assertTrue(logged("canceljob"));
        assertNull(notices().getNotification(R.string.billing_notification_body));
    }

    @Test
    public void jobWaitingForCreditsStartsOnceTheyCameAndThenSwipesOffTheList() throws Exception {
        FaxedJob job = billingJob();
        // The stand-in charges the 20 credits at once; the app learns the balance from a reply.
        FaxServerStandIn.call("/test/credits", "uid", app.getSid(), "credits", "100");
        PriceList.queryCredits(response -> { });
        // Worked example: the balance is raised to 100 and the held job's 20 credits are charged,
        // so 100 - 20 = 80; queryCredits with an empty handler is only there to make the app fetch
        // the new balance.
        assertTrue(AppTesting.waitFor(() -> app.getCredits() == 80));

        // The status list offers to start the fax now; starting it restarts the job at the server.
        ScreenFaxStatus status = Robolectric.buildActivity(ScreenFaxStatus.class).setup().get();
        // The status list raises the prompt while it is being built, so it can be looked up at
        // once.
        AlertDialog prompt = BillingTest.dialogTitled("Fax Status");
        assertTrue(shadowOf(prompt).getMessage().toString().contains("start the fax now"));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the prompt must move the job to SENT and leave a restartjob request in the
        // log.
        assertTrue(AppTesting.waitFor(() -> FaxHistory.instance.getJob(job.jobId).status == FaxedJob.Status.SENT));
        assertTrue(logged("restartjob"));

        // Swiped past the delete button and the button tapped: the sent job leaves the list.
        RecyclerView list = status.findViewById(R.id.jobStatusRecyclerView);
        // Measuring and laying out on each poll is what makes the RecyclerView create its rows;
        // the wait ends once exactly one row, the sent job, is bound.
        assertTrue(AppTesting.waitFor(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            return list.getChildCount() == 1;
        }));
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        // Reflection reads ItemTouchHelper's private mCallback from the list's first item
        // decoration, which must be an ItemTouchHelper whose callback is a SwipeDeleteCallback or
        // the cast fails.
        SwipeDeleteCallback swipe = (SwipeDeleteCallback) callback.get(list.getItemDecorationAt(0));
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        View item = row.itemView;
        // The touch point is 5 px left of the row's right edge and halfway down the row, inside
        // the part a full left swipe uncovers.
        float x = item.getRight() - 5, y = item.getTop() + item.getHeight() / 2f;
        // The callback is driven by hand: drawn swiped 480 px left, the full layout width, while
        // active; the finger lifted; drawn again at rest at that offset; then a down and up at the
        // same point act as the tap on the uncovered button.
        swipe.onChildDraw(new Canvas(), list, row, -480, 0, ItemTouchHelper.ACTION_STATE_SWIPE, true);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        swipe.onChildDraw(new Canvas(), list, row, -480, 0, ItemTouchHelper.ACTION_STATE_SWIPE, false);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // The adapter is empty right after the tap, while the hideJob request reaches the server
        // later, so that one is polled.
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(AppTesting.waitFor(() -> logged("hideJob")));
    }
}
