/*
 * Shows the fax job for a last review before sending: the sender, files, recipients, estimated
 * cost and credit balance, with Send enabled only when sender details are present and credits
 * cover the cost. refreshViews redraws from the app-wide current job whenever that job object is
 * replaced. It also computes totalCost, which updateSummary then checks against the balance.
 * sendFax first updates settings, then schedules the job; success opens the status screen and
 * clears the current job, and failure shows the server message before returning to setup.
 */
package com.alsaro;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsaro.faxfile.R;
import com.alsaro.faxfile.DialingRule;
import com.alsaro.net.ServerRequest;
import com.alsaro.prefs.ObservableSetting;
import com.alsaro.util.AppUtil;
import com.alsaro.view.Toaster;
import com.alsaro.view.LoadingDialog;

import java.util.List;
import java.util.Locale;

public class ScreenFaxConfirm extends BaseActivity {

    /**
     * The job last drawn; refreshViews compares the shared current job against it by reference,
     * and updateSummary, sendFax and openStatus all read from it.
     */
    FaxableJob job = new FaxableJob();

    private TextView fromName;
    private TextView fromFax;
    private LinearLayout fileList;
    private LinearLayout recipientList;
    private TextView jobCostLabel;
    private TextView jobCost;
    private TextView extraPagesLabel;

    private TextView     creditsView;
    private TextView     lowCreditsWarning;
    private Button       buyCreditsButton;

    private Button sendButton;

    private ObservableSetting.Listener jobListener;
    /**
     * Set under the lock in sendFax and cleared only inside the schedule callback, so taps while a
     * request is pending are ignored.
     */
    private boolean isSending;

    /**
     * Written by refreshViews and read by updateSummary, so refreshViews must run first for the
     * credit check to use the current job's cost.
     */
    private int totalCost = 0;

    @Override
    public void onBackPressed() {
        // Back opens the setup screen as a new activity and finishes this one.
        startActivity(new Intent(this, ScreenFaxSetup.class));
        finish();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_fax_confirm);
        AppLogger.logInfo(this, "confirm page");

        fromName         = findViewById(R.id.from_name);
        fromFax          = findViewById(R.id.from_fax);
        fileList         = findViewById(R.id.fileList);
        recipientList    = findViewById(R.id.recipientList);
        jobCostLabel     = findViewById(R.id.jobcostlabel);
        jobCost          = findViewById(R.id.jobcost);
        extraPagesLabel  = findViewById(R.id.extrapages);
        creditsView      = findViewById(R.id.credits);
        lowCreditsWarning= findViewById(R.id.lowCreditsWarning);
        buyCreditsButton = findViewById(R.id.buyCreditsBtn);
        sendButton       = findViewById(R.id.sendBtn);

        refreshViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed here and added again in onResume, so job changes redraw this
        // screen only while it is in the foreground.
        FaxApp.getInstance().currentFaxJob.removeListener(jobListener);
        jobListener = null;
    }

    @Override
    public void onCreditsChanged() {
        super.onCreditsChanged();
        // updateSummary touches views, so it is posted to the UI thread whichever thread this
        // callback arrives on.
        runOnUiThread(this::updateSummary);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ServerRequest.refreshSettingsIfStale();

        FaxApp.getInstance().currentFaxJob.addListener(jobListener = this::refreshViews);
        // Called again right after registering so that a job replaced while paused is drawn now.
        refreshViews();

        updateSummary();

        // Blank sender details open settings with request code 0; onActivityResult refreshes the
        // summary when that screen returns.
        if (AppUtil.isBlank(job.senderName) || AppUtil.isBlank(job.senderPhone)) {
            openSenderSettings();
        }
    }

    private void openSenderSettings()
    {
        startActivityForResult(new Intent(this, ScreenSettings.class), 0);
    }

    private void refreshViews()
    {
        FaxableJob newJobInfo = FaxApp.getInstance().currentFaxJob.getJob();
        // The comparison is by reference, so changes made inside the same job object are not
        // redrawn here.
        if (newJobInfo == job) {
            return;
        }

        job = newJobInfo;
        // Both lists are emptied before rebuilding so rows are not duplicated on each redraw.
        fileList.removeAllViews();
        recipientList.removeAllViews();
        for (FaxableFile file : job.fileList) {
            View view = LayoutInflater.from(this).inflate(R.layout.fax_confirm_file_item, fileList, false);
            if (view == null) {
                continue;
            }
            TextView filename = view.findViewById(R.id.filename);
            filename.setText(file.displayname);
            fileList.addView(view);
        }

        FaxApp app = FaxApp.getInstance();
        List<DialingRule> priceList = app.getPriceList();
        for (FaxableRecipient recipient : job.recipientList) {
            View view = LayoutInflater.from(this).inflate(R.layout.fax_confirm_recipient_item, recipientList, false);
            if (view == null) {
                continue;
            }

            TextView nameView = view.findViewById(R.id.recipientName);
            TextView sepView = view.findViewById(R.id.faxNumberSep);
            TextView numberView = view.findViewById(R.id.faxNumber);

            // Without a name, the separator is hidden as well, leaving only the number.
            if (AppUtil.hasText(recipient.name)) {
                nameView.setText(recipient.name);
            } else {
                nameView.setVisibility(View.GONE);
                sepView.setVisibility(View.GONE);
            }

            numberView.setText(DialingRule.formatForDisplay(recipient.phone, priceList));

            recipientList.addView(view);
        }

        // Each file counts as at least one page, and the job as at least one page with no files; 3
        // files make minPages 3.
        int minPages = Math.max(1, job.fileList.size());
        boolean costIsExact = true;
        for (FaxableFile file : job.fileList) {
            // A file that is not ready yet makes the page count uncertain, so the total is shown
            // as a minimum.
            if (!file.isReady()) {
                costIsExact = false;
            }
        }
        totalCost = 0;
        int extraPageCost = 0;
        for (FaxableRecipient recipient : job.recipientList) {
            DialingRule rule = DialingRule.findRuleForPrefix(priceList, recipient.phone);
            int pricePerRecipient = rule == null ? 0 : AppUtil.toInt(rule.missingDigits);
            if (pricePerRecipient <= 0) {
                // no known rate: assume 10 and show the total as a minimum
                pricePerRecipient = 10;
                costIsExact = false;
            }
            // For example, 2 files and one recipient at rate 10 add 20 to totalCost and 10 to
            // extraPageCost.
            totalCost += pricePerRecipient * minPages;
            extraPageCost += pricePerRecipient;
        }
        // With no recipients the loop adds nothing; for example, 3 files and 0 recipients give
        // max(1, max(3, 0)) * 10 = 30, shown as a minimum.
        if (totalCost <= 0) {
            totalCost = Math.max(1, Math.max(job.fileList.size(), job.recipientList.size())) * 10;
            costIsExact = false;
        }

        jobCost.setText(String.format(Locale.getDefault(), "%d", totalCost));

        // extraPageCost is the sum of the per-recipient rates, shown as the cost of each extra
        // page when the total is only a minimum.
        if (costIsExact) {
            jobCostLabel.setText(R.string.confirm_total_cost_title);
            extraPagesLabel.setVisibility(View.GONE);
        } else {
            jobCostLabel.setText(R.string.confirm_minimum_cost_title);
            extraPagesLabel.setVisibility(View.VISIBLE);
            extraPagesLabel.setText(this.getString(R.string.confirm_pdf_extra_cost_description, extraPageCost));
        }

        // Listeners are set on every redraw; each call replaces the previous one.
        buyCreditsButton.setOnClickListener(view -> showBuyCredits());
        sendButton.setOnClickListener(view -> {
            hideToast();
            AppLogger.logInfo(ScreenFaxConfirm.this, "click send");
            sendFax();
        });

        int credits = app.getCredits();
        // The balance is captured before the query, and updateIfCreditsChanged redraws the summary
        // only if the balance differs once the response arrives.
        PriceList.queryCredits((response) -> updateIfCreditsChanged(credits) );
    }

    private void sendFax()
    {
        // Checking and setting the flag under one lock stops two sends from both getting past this
        // check.
        synchronized (this) {
            if (isSending) {
                return;
            }
            isSending = true;
        }

        LoadingDialog dlg = new LoadingDialog(this, getString(R.string.preparing_fax));

        // Settings are refreshed before scheduling; the settings response itself is not inspected.
        ServerRequest.updateSettings((settingsResponse) -> {
            PriceList.scheduleFaxJob(job, (resp) -> {
                dlg.dismiss();
                synchronized (this) {
                    isSending = false;
                }

                // Success needs both the success flag and a "jobscheduled" value; anything else
                // shows the server message, and closing that dialog goes back to setup.
                if (resp.success  && resp.hasValue("jobscheduled")) {
                    AppLogger.logInfo("scheduleFaxJob", "job scheduled: " + job.setupid);
                    showToast(resp.message);
                    openStatus();
                } else {
                    AppLogger.logInfo("scheduleFaxJob", "job scheduled failed: " + job.setupid + " : " + resp.message);
                    hideToast();
                    Toaster.showDialog(this, null, "close", resp.message, (which) -> {
                        openSetup();
                    });
                }
            });
        });
    }

    public void openSetup()
    {
        startActivity(new Intent(this, ScreenFaxSetup.class));
        finish();
    }

    public void openStatus()
    {
        // The job is stored and a status fetch started before switching screens; CLEAR_TOP reuses
        // any status screen already on the stack.
        FaxApp.getInstance().storeFaxedJobs(job);
        PriceList.fetchJobStatus(true, response -> { });
        Intent i = new Intent(this, ScreenFaxStatus.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();

        // The shared job is replaced with an empty one so the next fax starts blank.
        FaxApp.getInstance().currentFaxJob.updateJob(new FaxableJob());
    }

    @SuppressLint("DefaultLocale")
    public void updateSummary()
    {
        String name = job.senderName;
        String fax = job.formatSenderPhone();
        // Send stays enabled only if the name, the fax number and the credit check all pass.
        boolean enableSend = true;
        if (AppUtil.isBlank(name)) {
            name = "<missing name>";
            enableSend = false;
        }
        if (AppUtil.isBlank(fax)) {
            fax = "<missing fax #>";
            enableSend = false;
        }

        int credits = FaxApp.getInstance().getCredits();
        // For example, 15 credits against a totalCost of 20 shows the warning and disables Send.
        if (credits < totalCost) {
            lowCreditsWarning.setVisibility(View.VISIBLE);
            enableSend = false;
        } else {
            lowCreditsWarning.setVisibility(View.GONE);
        }
        creditsView.setText(String.format("%d",  credits));

        this.fromName.setText(name);
        this.fromFax.setText(fax);
        sendButton.setEnabled(enableSend);
    }

    /**
     * credits is the balance captured before the credit query, so equal values skip a redraw.
     */
    protected void updateIfCreditsChanged(int credits) {
        if (FaxApp.getInstance().getCredits() != credits) {
            updateSummary();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the settings screen opened by openSenderSettings; the sender details may
        // have changed there.
        if (requestCode == 0) {
            updateSummary();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
