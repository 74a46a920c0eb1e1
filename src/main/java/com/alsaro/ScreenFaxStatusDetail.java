/*
 * Shows the details of one fax job, named by the "fax_group_id" intent extra, and lets the user
 * act on it. bindJobDetails looks the job up in FaxHistory, fills the text fields and sets each
 * field's visibility from the job's flags. It also stores job.jobRef, which cancelJob later sends
 * to PriceList. The buy-credits, cancel-setup and stop-fax buttons lead to credit purchase or
 * cancelJob through confirmation dialogs, and a KitKat-or-later menu item shares the PDF receipt.
 * While the screen is resumed, a FaxHistory listener re-binds the views and schedules status
 * updates; onPause stops them and removes that listener.
 */
package com.alsaro;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;

import com.alsaro.billing.Purchase;
import com.alsaro.faxfile.DialingRule;
import com.alsaro.faxfile.R;
import com.alsaro.util.AppUtil;
import com.alsaro.view.LoadingDialog;
import com.alsaro.view.Toaster;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ScreenFaxStatusDetail extends BaseScreen
{
	/**
	 * Registered in onResume and removed in onPause using this same reference.
	 */
	private FaxHistory.JobChangeListener jobsListener;

	private String faxGroupId = null;

	/**
	 * Set only by bindJobDetails when the job is found, so it stays null if the job was never
	 * located.
	 */
	private String jobKey = null;

	/**
	 * Closes any open dialogs, shows a loading dialog and asks PriceList to cancel the job. The
	 * callback dismisses the loader, shows the server message on failure, and requests a status
	 * update whether or not the cancel succeeded.
	 */
	private void cancelJob()
	{
		dismissAllDialogs();

		String msg = getString(R.string.requestCancel);
		final LoadingDialog loadDlg = new LoadingDialog(this, msg, 0L, 600L, null);
		PriceList.cancelJob(jobKey, (result) -> {
            loadDlg.dismiss();
            if (!result.success) {
                showMessage(result.message);
            }
            requestStatusUpdate(false);
        });
	}

	private void buyCredits()
	{
		showBuyCredits();
	}

	/**
	 * Choice 0 cancels the job and choice 2 opens the credit purchase; any other choice, such as 1
	 * (keep setup), does nothing.
	 */
	private void showCancelSetupDialog()
	{
		String title = null;
		String message = getString(R.string.cancel_fax_setup_message);
		String posBtn = getString(R.string.do_not_send_fax_button);
		String neuBtn = getString(R.string.keep_setup_button);
		String negBtn = getString(R.string.button_buy_credits);
		Toaster.showThreeChoiceDialog(this, title, message,
			posBtn, neuBtn, negBtn,
			(buttonClicked) -> {
                switch(buttonClicked) {
                    case 0:
                        cancelJob();
                        break;
                    case 2:
                        showBuyCredits();
                        break;
				}
			});
	}

	/**
	 * Null or blank input is returned unchanged. Each token is translated, and unknown tokens are
	 * kept as they are. Each value is moved to the front of the list, so duplicates collapse and
	 * the newest appears first; "BUSY BUSY HANGUP" becomes the translated "HANGUP; BUSY".
	 */
	private String formatStatus(String status)
	{
		if (AppUtil.isBlank(status))
			return status;

		// In the usual case of one status, e.g. "BUSY", translate it.
		// If there are multiple statuses, e.g. "HANGUP OPER" then
		// create a list of unique values, translate the english
		// and join them together again for display.

		List<String> statusList = new ArrayList<>();

		for (String s : status.split(" ")) {
			// Consecutive spaces produce empty tokens, which are skipped here.
			if (!AppUtil.isBlank(s)) {
				switch (s) {
				case "OPER":
					s = getString(R.string.status_operator_intercept);
					break;
				case "BUSY":
					s = getString(R.string.status_line_busy);
					break;
				case "NOANSWER":
					s = getString(R.string.status_not_answered);
					break;
				case "HANGUP":
					s = getString(R.string.status_recipient_disconnect);
					break;
				case "SENT":
					s = getString(R.string.status_fax_sent);
					break;
				}
				statusList.remove(s);
				statusList.add(0, s);
			}
		}

		// The separator goes only between entries, so a single status shows no trailing "; ".
		String result = "";
		for (String s : statusList) {
			if (AppUtil.hasText(result))
				result += "; ";
			result += s;
		}

		return result;
	}

	/**
	 * Runs when FaxHistory reports a change, re-binding the fields and then scheduling the next
	 * status poll.
	 */
	private void refreshViews()
	{
		bindJobDetails();
		scheduleStatusUpdate();
	}

	private void showStopFaxDialog()
	{
		String title = null;
		String message = getString(R.string.stop_fax_transmission);
		String negBtn = getString(R.string.stop_fax);
		String posBtn = getString(R.string.continue_fax);
		Toaster.showTwoChoiceDialog(this, title, message,
			negBtn, posBtn,
			(buttonClicked) -> {
                // After choice 0, cancelJob's callback requests one update, and a second request
                // follows 3000 ms later to catch a status that changes later.
                switch(buttonClicked) {
                    case 0:
                        cancelJob();
                        // refresh the status again after a short delay
                        AppUtil.runDelayed(3000L, () -> requestStatusUpdate(false));
                        break;
				}
			});
	}

	/**
	 * If some app accepts a PDF via SEND, it shows a share chooser. When a viewer also exists, the
	 * chooser gets an extra "More options..." entry that opens the PDF for viewing. With no share
	 * targets, it falls back to a view chooser, and with no viewer either, it only shows a
	 * message.
	 */
	private void shareReceipt()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			AppLogger.logInfo(this, "Attepted to send report on pre-kitkat os");
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("application/pdf");
		shareIntent.putExtra(Intent.EXTRA_STREAM,
			FaxReceiptProvider.buildReceiptUri(faxGroupId));

		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		viewIntent.setDataAndType(
			FaxReceiptProvider.buildReceiptUri(faxGroupId
			), "application/pdf");

		PackageManager packageManager = getPackageManager();
		List resolveInfos = packageManager.queryIntentActivities(
			shareIntent, 0);
		if (!resolveInfos.isEmpty()) {
			resolveInfos = packageManager.queryIntentActivities(
				viewIntent, 0);
			if (!resolveInfos.isEmpty()) {
				ComponentName defaultViewerComponent =
					viewIntent.resolveActivity(getPackageManager());
				// With no resolved component, the view intent stays implicit and the system picks
				// the handler.
				if (defaultViewerComponent != null) {
					viewIntent.setComponent(defaultViewerComponent);
				}
				LabeledIntent labeledIntent = new LabeledIntent(
					viewIntent, getPackageName(), "More options...", 0);
				LabeledIntent intentArray[] = { labeledIntent };
				Intent chooser = Intent.createChooser(
					shareIntent, "Send receipt to...");
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
				startActivity(chooser);
			} else {
				startActivity(Intent.createChooser(
					shareIntent, "Send receipt to..."));
			}
		} else {
			resolveInfos = packageManager.queryIntentActivities(viewIntent, 0);
			if (!resolveInfos.isEmpty()) {
				startActivity(Intent.createChooser(
					viewIntent, "Send receipt to..."));
			} else {
				Toaster.showMessage(this,
					"Unable to share receipt", "OK",
					"No apps have been registered as accepting a PDF file.");
			}
		}
	}

	/**
	 * A missing job shows only "data not found" and hides every other field and button. For a
	 * found job, texts are filled first and all visibilities are set at the end.
	 */
	private void bindJobDetails()
	{
		FaxedJob job = FaxHistory.instance.getJob(faxGroupId);
		if (job == null) {
			setTextForView(R.id.status, "data not found");

			setViewVisible(R.id.status_title, true);
			setViewVisible(R.id.status, true);

			setViewVisible(R.id.scheduled_title, false);
			setViewVisible(R.id.scheduled, false);

			setViewVisible(R.id.faxfrom_title, false);
			setViewVisible(R.id.faxfrom, false);

			setViewVisible(R.id.faxto_title, false);
			setViewVisible(R.id.faxto, false);

			setViewVisible(R.id.pages_title, false);
			setViewVisible(R.id.pages, false);

			setViewVisible(R.id.updated_title, false);
			setViewVisible(R.id.updated, false);

			setViewVisible(R.id.call_length_title, false);
			setViewVisible(R.id.call_length, false);

			setViewVisible(R.id.recipient_fax_id_title, false);
			setViewVisible(R.id.recipient_fax_id, false);

			setViewVisible(R.id.pages_sent_title, false);
			setViewVisible(R.id.pages_sent, false);

			setViewVisible(R.id.attempts_title, false);
			setViewVisible(R.id.attempts, false);

			setViewVisible(R.id.response_title, false);
			setViewVisible(R.id.response, false);

			setViewVisible(R.id.warning_need_credits, false);
			setViewVisible(R.id.buy_credits_button, false);
			setViewVisible(R.id.cancel_fax_setup_button, false);

			setViewVisible(R.id.warning_stop_faxing, false);
			setViewVisible(R.id.cancel_remaining_attempts_button, false);

			return;
		}

		// Captured here so that cancelJob acts on the job currently shown.
		jobKey = job.jobRef;

		setTextForView(R.id.updated,
			DateFormat.getDateTimeInstance(
				DateFormat.LONG, DateFormat.LONG).format(job.updated));
		setTextForView(R.id.scheduled,
			DateFormat.getDateTimeInstance(
				DateFormat.LONG, DateFormat.LONG).format(job.created));

		setTextForView(R.id.faxfrom, DialingRule.formatForDisplay(
			job.callerId, FaxApp.getInstance().getPriceList()));
		setTextForView(R.id.faxto, DialingRule.formatForDisplay(
			job.recipient, FaxApp.getInstance().getPriceList()));
		setTextForView(R.id.pages, job.summary);

		setTextForView(R.id.status, job.displayStatus);

		if (job.isSent) {
			// callSeconds is multiplied by 1000 for humanizeDuration; for example, 90 s is passed
			// as 90000.
			setTextForView(R.id.call_length, AppUtil.humanizeDuration(job.callSeconds * 1000));
			setTextForView(R.id.pages_sent, "" + job.sentPages);
			setTextForView(R.id.recipient_fax_id, job.receivedBy);
		}

		if (job.isRetrying) {
			setTextForView(R.id.attempts, "" + job.callCount);
			setTextForView(R.id.response, formatStatus(job.callLog));
		}

		if (job.isBilling) {
			// The arguments fill need_credits_alert in order: page count, cost, then the user's
			// current credits.
			setTextForView(R.id.warning_need_credits, String.format(
				getString(R.string.need_credits_alert),
				job.pageCount,
				job.costValue,
				FaxApp.getInstance().getCredits()));
		}

		setViewVisible(R.id.status_title, true);
		setViewVisible(R.id.status, true);
		setViewVisible(R.id.scheduled_title, true);
		setViewVisible(R.id.scheduled, true);

		setViewVisible(R.id.faxfrom_title, job.hasCaller);
		setViewVisible(R.id.faxfrom, job.hasCaller);
		setViewVisible(R.id.faxto_title, true);
		setViewVisible(R.id.faxto, true);
		setViewVisible(R.id.pages_title, true);
		setViewVisible(R.id.pages, true);
		setViewVisible(R.id.updated_title, true);
		setViewVisible(R.id.updated, true);

		setViewVisible(R.id.call_length_title, false);
		setViewVisible(R.id.call_length, false);

		setViewVisible(R.id.recipient_fax_id_title, false);
		setViewVisible(R.id.recipient_fax_id, false);

		setViewVisible(R.id.pages_sent_title, job.isSent);
		setViewVisible(R.id.pages_sent, job.isSent);

		setViewVisible(R.id.attempts_title, false);
		setViewVisible(R.id.attempts, false);

		setViewVisible(R.id.response_title, false);
		setViewVisible(R.id.response, false);

		setViewVisible(R.id.warning_need_credits, job.isBilling);
		setViewVisible(R.id.buy_credits_button, job.isBilling);
		setViewVisible(R.id.cancel_fax_setup_button, job.isBilling);

		// During billing, cancel_fax_setup_button offers the cancel action instead, so this button
		// is hidden even when the job can be cancelled.
		setViewVisible(R.id.cancel_remaining_attempts_button,
			job.canCancel && !job.isBilling);
		setViewVisible(R.id.warning_stop_faxing, job.canRetry);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_screen_fax_status_detail);

		faxGroupId = getIntent().getStringExtra("fax_group_id");
		// Without an id there is nothing to bind, so the screen logs, closes and returns before
		// any views are wired.
		if (AppUtil.isBlank(faxGroupId)) {
			AppLogger.logInfo(this, "Missing fax_group_id parameter");
			finish();
			return;
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}

		setViewClickListener(R.id.buy_credits_button, (button) -> buyCredits());
		setViewClickListener(R.id.cancel_fax_setup_button, (button) -> showCancelSetupDialog());
		setViewClickListener(R.id.cancel_remaining_attempts_button, (button) -> showStopFaxDialog());

		bindJobDetails();
	}

	@Override
	protected void onPause()
	{
		// Polling and the listener are stopped first, so no refresh runs while the screen is
		// paused.
		stopStatusUpdates();
		FaxHistory.instance.removeListener(jobsListener);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		jobsListener = this::refreshViews;
		FaxHistory.instance.addListener(jobsListener);

		startStatusUpdates(false);
		super.onResume();
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		finish();
		return true;
	}

	@Override
	public void prepareMenu(Menu menu) {
		// The share item is offered only on KitKat or later, which matches the version check
		// logged in shareReceipt.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			addMenuItemWithIcon(menu,
				getString(R.string.sendReport),
				R.drawable.ic_share_report,
				menuItem -> {
					shareReceipt();
					return true;
				});
		}
		super.prepareMenu(menu);
	}

    @Override
    public void onPurchaseSucceeded(Purchase purchase, Purchase[] payments)
    {
        super.onPurchaseSucceeded(purchase, payments);
        // After a purchase, the job status is re-fetched after 3000 ms so a job waiting for
        // credits can show its new state.
        AppUtil.runDelayed(3000L, () -> requestStatusUpdate(false));
    }
}
