/*
 * Base screen for the app's activities: it builds the options menu and side drawer, keeps the
 * credit count in the menu current, and routes credit purchases, file imports, sender checks,
 * storage-permission retries and job-status polling. Buying credits runs through
 * LoadSkuOptionsTask, which fills a list on a background thread from buildSkuList and then hands
 * it to showBuyCreditsDialog. An imported file passes through launchFileChooser, onActivityResult,
 * handleAddFileIntent, verifySenderInfo, loadFaxFile and importFaxFile, in that order. Much shared
 * state lives in the FaxApp singleton, such as the current fax job, sender preferences, credits
 * and quiet periods for prompts.
 */
package com.alsaro;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import com.alsaro.billing.Purchase;
import com.alsaro.billing.PurchaseHost;
import com.alsaro.billing.SkuDetails;
import com.alsaro.billing.StoreBase;
import com.alsaro.faxfile.DialingRule;
import com.alsaro.faxfile.R;
import com.alsaro.util.AppUtil;
import com.alsaro.view.LoadingDialog;
import com.alsaro.view.Toaster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class BaseActivity extends PurchaseHost {

    /**
     * Credit count shown in the menu when it was last built; onResume and onCreditsChanged rebuild
     * the menu only when the live count differs from it.
     */
    int lastCredits = 0;
    /**
     * True while a deferred-fax prompt is up, so checkDeferredFax does not stack a second one;
     * onPause dismisses the dialogs and clears it.
     */
    boolean dialogShowing = false;

    public void openBillingHistory() {
        Intent i = new Intent(this, ScreenBillingHistory.class);
        startActivityIfPossible(i);
    }

    @Override
    protected boolean isDrawerSuppressed() {
        return false;
    }

    /** Hooks the screens override: the welcome flow, swipe back, the jobs changing, and the
     * layout of a screen that sets a plain frame as its content. */
    protected boolean isWelcomeFlow() {
        return false;
    }

    public boolean allowsSwipeBack() {
        return false;
    }

    public void onJobsChanged() {
    }

    protected void initLayout() {
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.drawer_menu_list;
    }

    /**
     * Shows a loading dialog and starts a background task that fills the empty options list, then
     * swaps the loading dialog for the credit picker.
     */
    public void showBuyCredits() {
        AppLogger.logInfo(this,"show buy credits");

        StoreBase billingProvider = AppState.getBillingProvider();
        ArrayList<Pair<String,String>>options = new ArrayList<>();
        LoadingDialog dialog=new LoadingDialog(this,"Fetching Options");
        new LoadSkuOptionsTask(this,this,options,billingProvider,dialog);
    }

    public void refreshOptions() {
		// child activities could override this to refresh
	}

    /**
     * Return true if menu should include refresh.
     */
    public boolean shouldShowRefresh() {
        return false;
    }

    /**
     * Return true if menu should include credits
     */
    protected boolean shouldShowCredits() {
        return true;
    }

    /**
     * Any exception from looking up or updating the view is logged rather than thrown, so callers
     * need no guard.
     */
    public void setViewEnabled(int resourceId, boolean enabled) {
        try {
            findView(resourceId).setEnabled(enabled);
        } catch (Exception e) {
            AppLogger.logError(this, "Exception in setViewEnabled", e);
        }
    }

    public void prepareMenu(Menu menu) {
		// subclass can override this
	}

	/**
	 * This screen's own items go in before the base class adds its part; returning false while the
	 * drawer is open shows no menu. With 25 credits the credits item reads the credits label
	 * followed by 25, and lastCredits keeps that 25 for later comparison.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// not executed if drawer is open:
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START))
            return false;
        getMenuInflater().inflate(R.menu.app_menu, menu);
        prepareMenu(menu);
        lastCredits = FaxApp.getInstance().getCredits();
        if (shouldShowCredits()) {
            addMenuItemWithIcon(menu, getString(R.string.credits) + " " + lastCredits, 0, item -> {
                showBuyCredits();
                return true;
            });
        }

        if (shouldShowRefresh()) {
            addMenuItemWithTitleRes(menu, R.string.refresh, R.drawable.ic_refresh, item -> {
                refreshOptions();
                return true;
            });
        }

        // If the base class declines the menu, the listeners below are not attached and no menu is
        // shown.
        if (!super.onCreateOptionsMenu(menu))
			return false;

        if (!FaxApp.getInstance().canShowGoogleLogin(this))
            menu.removeItem(R.id.menu_google_login);

		addMenuItemListener(menu, R.id.menu_fax_rates, item -> {
            openPriceList();
            return true;
        });
		// Sign-in first marks the account as logged out, then starts a fresh sign-in.
		addMenuItemListener(menu, R.id.menu_google_login,item -> {
            FaxApp.getInstance().setGoogleLoggedIn(false);
            startSignIn();
            return true;
        });
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static listener that openFaxCoverInStore created with this screen.
		FaxApp.storeReturnListener = null;
	}
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Closes the drawer so it does not stay open behind the overflow menu.
		if (drawerLayout != null)
			drawerLayout.closeDrawer(Gravity.START, true);
		return super.onMenuOpened(featureId, menu);
	}
	@Override
	protected void onPause() {
		// Unregisters the credit listener added in onResume, so a paused screen stops getting
		// credit callbacks.
		FaxApp.removeCreditListener(this);
        if (dialogShowing) {
            dismissAllDialogs();
            dialogShowing = false;
        }
		super.onPause();
	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The drawer list is wired only when the base class made a toggle; a click closes the
		// drawer, clears the list's highlight and passes the position to MainMenu.
		if (drawerToggle != null) {
			try {
				final ListView drawerList = findViewById(R.id.left_drawer);
				final MainMenu mainMenu = new MainMenu(this);
				drawerList.setAdapter(mainMenu);
				drawerList.setOnItemClickListener((parent, view, position, id) -> {
                    drawerLayout.closeDrawer(Gravity.START, true);
                    drawerList.clearChoices();
                    mainMenu.onItemSelected(position);
                });
			} catch (Exception e) {
				AppLogger.logError(this, "Failed to set drawer list view adapter", e);
			}
		}
	}

	@Override
	protected void onResume() {
		// Closes the drawer without animation so a returning screen shows its content at once.
		if (drawerLayout != null)
			drawerLayout.closeDrawer(Gravity.START, false);
		super.onResume();
		AppLogger.logInfo(this, "onResume");
		FaxApp.addCreditListener(this);
		// Credits may have changed while the screen was paused; a differing count rebuilds the
		// menu.
		if (lastCredits != FaxApp.getInstance().getCredits())
			invalidateOptionsMenu();
	}

    /**
     * Called through the credit listener; besides rebuilding the menu it lets subclasses reload
     * through refreshOptions. An unchanged count does nothing.
     */
    public void onCreditsChanged() {
        if (lastCredits != FaxApp.getInstance().getCredits()) {
            invalidateOptionsMenu();
            refreshOptions();
        }
    }

	public void openFaxSetup() {
		// CLEAR_TOP reuses a setup screen already on the back stack by closing the screens above
		// it.
		final Intent i = new Intent(this, ScreenFaxSetup.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	public void startAccountSetup() {

		FaxApp.getInstance().setupAccount(this);
	}

	public void openPriceList() {
		final Intent i = new Intent(this, ScreenPriceList.class);
		startActivityNoHistory(i);
	}

    protected void showInstallFaxCoverDialog()
    {
        final String msg="Use our companion app FaxCover to create a cover page. FaxCover will work automatically with FaxFile.\n\n" +
                "It doesn't look like FaxCover is currently installed. Would you like to go to the Play Store to read the description or install FaxCover now?";

        Toaster.ask(this,"Install FaxCover", msg, "Install", "Back", button -> {
            if (button == 0)
                openFaxCoverInStore();
        });
    }

    protected void openFaxCoverInStore() {

        // The listener is stored before leaving for the store; onDestroy clears it.
        FaxApp.storeReturnListener = new StoreReturnListener(this);
        // The store app link is tried first; when no app can open it, the same page opens in the
        // web browser.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alsaro.faxcover.pro")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.alsaro.faxcover.pro")));
        }
    }

    public void openSettings() {
		final Intent i = new Intent(this, ScreenSettings.class);
		startActivityIfPossible(i);
	}

	public void openFaxStatus() {
		// REORDER_TO_FRONT brings an existing status screen forward instead of stacking another
		// one.
		final Intent i = new Intent(this, ScreenFaxStatus.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
	}

	public void openIntlFaxHelp() {
		final Intent i = new Intent(this, ScreenHelpIntlFax.class);
		startActivityNoHistory(i);
	}

	/**
	 * Works on a copy of the price list; an empty list gives one default rule for +1 with 10
	 * missing digits, so callers get at least one rule.
	 */
	protected List<DialingRule> getCountryCodes() {
		final FaxApp faxapp = FaxApp.getInstance();
		final ArrayList<DialingRule> codes = new ArrayList<>(faxapp.getPriceList());
		if (codes.size() == 0) {
			final DialingRule defaultRule = new DialingRule();
			defaultRule.dialPrefix = "+1";
			defaultRule.countryName = "USA and Canada";
			defaultRule.countryIso = "US CA";
			defaultRule.missingDigits = "10";
			codes.add(defaultRule);
		}
		return codes;
	}

	@Override
	public void onPurchaseFailed(final int responseCode, final String purchaseData) {
		AppLogger.logInfo(this, "Purchase failed: " + purchaseData);
		super.onPurchaseFailed(responseCode, purchaseData);
	}

	/**
	 * Request code for the companion app's file picker; onActivityResult matches results by it.
	 */
	static final int ADD_REQUEST = 22001;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for the file picker are handled here: a cancelled pick shows one toast, and
		// an intent that handleAddFileIntent refuses shows another.
		if (requestCode == ADD_REQUEST) {
			if (resultCode != RESULT_OK) {
				showToast("no file selected");
				return;
			}
			if (handleAddFileIntent(data))
				return;
			showToast("invalid file data");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Purchases are validated only on a fresh start, not when the screen is recreated from
		// saved state.
		if (savedInstanceState==null)
			AppApplication.getInstance2().validatePurchases(null);
	}

	@Override
	public void onPurchaseSucceeded(Purchase purchase, Purchase[] allPurchases) {
		AppLogger.logInfo(this,"Purchase of "+purchase.getSku()+" successful");
		// Validation runs before the base class finishes the purchase; this screen is passed where
		// onCreate passes null.
		AppApplication.getInstance2().validatePurchases(this);
		super.onPurchaseSucceeded(purchase,allPurchases);
	}

	/**
	 * Tells whether the file to load may be customized; verifySenderInfo gives false only when the
	 * intent carries no cover page and no sender or recipient details.
	 */
	public interface ReadyCallback {
        void onResult(boolean customizable);
    }

	/**
	 * Prefers the companion app's pro package, then its free package, each asked for any openable
	 * file through GET_CONTENT; both answer through ADD_REQUEST. With neither installed, the
	 * install prompt appears only when showInstallDialog is true, otherwise nothing happens; a
	 * null package manager also does nothing.
	 */
	public void launchFileChooser(boolean showInstallDialog) {
		final PackageManager pm = getPackageManager();
		if (pm == null)
			return;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setPackage("com.alsaro.faxcover.pro");
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        final List<ResolveInfo> proActivities = pm.queryIntentActivities(intent, 0);
        if (proActivities.size() > 0) {
            startActivityForResult(intent, ADD_REQUEST);
            return;
        }
        intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setPackage("com.alsaro.faxcover.free");
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        final List<ResolveInfo> freeActivities = pm.queryIntentActivities(intent, 0);
        if (freeActivities.size() > 0) {
            startActivityForResult(intent, ADD_REQUEST);
		}
		else if (showInstallDialog)
			showInstallFaxCoverDialog();
	}

	/**
	 * The loading dialog is dismissed first in the callback, so it closes on failure too; a null
	 * file shows a toast, and a successful import opens the fax setup screen.
	 */
	void loadFaxFile(Uri uri, boolean customizable) {
		final LoadingDialog dialog = new LoadingDialog(this, "downloading");
		FaxableFile.loadFromUri(uri, null, customizable, faxfile -> {
            dialog.dismiss();
            if (faxfile == null) {
                showToast("unable to read file");
                return;
            }
            if (importFaxFile(faxfile))
                openFaxSetup();
        });
	}

	/**
	 * Try to import the specified fax file.
	 *
	 * @return true if successful.
	 */
	boolean importFaxFile(FaxableFile faxfile) {
		if (faxfile == null)
			return false;
		final FaxApp app = FaxApp.getInstance();
		// The fax job is immutable: the job's checks build a new job with the file, which is then
		// stored with update. A refused file, or one the user is still asked about, gives false.
		final FaxableJob job = app.currentFaxJob.getJob();
		// A one-element array lets the lambda hand its result back; it is read right after addFile
		// returns.
		final boolean[] added = { false };
		// Comparing with the old job tells whether addFile produced a new one; only a new job is
		// stored.
		job.addFile(this, faxfile, faxfile.iscoverpage, faxJob -> added[0] = faxJob != job && app.currentFaxJob.updateJob(faxJob));
		return added[0];
	}

	/**
	 * Reads sender and recipient details from the result intent, trimming names and normalizing
	 * phones, and every path ends in one call to callback. Missing incoming values fall back:
	 * sender fax to sender phone, then to the saved fax, and sender name to the saved name. Blank
	 * saved values are filled from incoming ones. When the incoming and saved sender still differ,
	 * a dialog lets the user pick one pair.
	 */
	protected void verifySenderInfo(Intent i, ReadyCallback callback) {
		String senderName=AppUtil.trimNullSafe(i.getStringExtra("FaxFileSenderName"));
		String senderFax=AppUtil.normalizePhone(i.getStringExtra("FaxFileSenderFax"));
		String senderPhone=AppUtil.normalizePhone(i.getStringExtra("FaxFileSenderPhone"));
		String recipientName=AppUtil.trimNullSafe(i.getStringExtra("FaxFileRecipientName"));
		String recipientFax=AppUtil.normalizePhone(i.getStringExtra("FaxFileRecipientFax"));
		boolean coverpage=i.getBooleanExtra("FaxFileCoverpage", false);
		// With no cover page and no details at all, the file loads as not customizable and nothing
		// is saved.
		if (!coverpage && AppUtil.isBlank(senderName)
				&& AppUtil.isBlank(senderFax)
				&& AppUtil.isBlank(senderPhone)
				&& AppUtil.isBlank(recipientName)
				&& AppUtil.isBlank(recipientFax)) {
			callback.onResult(false);
			return;
		}

		// A recipient fax in the intent replaces the current job's recipient, even when the sender
		// check below ends early.
		if (AppUtil.hasText(recipientFax)) {
			final FaxableJob faxJob = FaxApp.getInstance().currentFaxJob.getJob();
			final FaxableRecipient recipient = new FaxableRecipient(recipientFax, recipientName);
			FaxApp.getInstance().currentFaxJob.updateJob(faxJob.replaceRecipient(recipient).job);
		}

		String currentSenderName=AppUtil.trimNullSafe(FaxApp.getInstance().usernamePref.getString());
		String currentSenderFax=AppUtil.normalizePhone(FaxApp.getInstance().fromFaxPref.getString());
		if (!AppUtil.hasText(senderName))
			senderName=currentSenderName;
		if (!AppUtil.hasText(senderFax)) {
			if (AppUtil.hasText(senderPhone))
				senderFax = senderPhone;
			else
				senderFax = currentSenderFax;
		}
		final String senderFaxPhone = AppUtil.normalizePhone(senderFax);
		boolean dirty = false;
		// Example: incoming name and fax blank with saved ones blank too gives true without
		// touching preferences.
		if (AppUtil.isBlank(senderName) && AppUtil.isBlank(senderFaxPhone)) {
			callback.onResult(true); // nothing to change
			return;
		}
		// Only empty saved values are overwritten here. Example: saved name blank, incoming name
		// set, saved fax present: the name is saved, the job's sender refreshed, and the dialog
		// still appears if the faxes differ.
		if (AppUtil.isBlank(currentSenderName)) {
			FaxApp.getInstance().usernamePref.updateString(senderName);
			currentSenderName = senderName;
			dirty = true;
		}
		if (AppUtil.isBlank(currentSenderFax)) {
			FaxApp.getInstance().fromFaxPref.updateString(senderFaxPhone);
			currentSenderFax = senderFaxPhone;
			dirty = true;
		}
		if (dirty) {
			FaxableJob job = FaxApp.getInstance().currentFaxJob.getJob();
			job = job.withUpdatedSender();
			FaxApp.getInstance().currentFaxJob.updateJob(job);
		}
		// Names compare ignoring case, so a difference in case alone raises no dialog.
		if (AppUtil.equalsIgnoreCaseSafe(currentSenderName,senderName)
                && AppUtil.equalsIgnoreCaseSafe(currentSenderFax, senderFaxPhone)) {
			callback.onResult(true); // same
			return;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Please select your sender name and phone.");

		// The positive button shows the incoming name over its formatted fax and saves that pair;
		// the negative one shows the saved pair and keeps it. Both report true.
		String msg = senderName + "\n" + DialingRule.formatForDisplay(senderFaxPhone, getCountryCodes());
		final String finalSenderName = senderName;
		builder.setPositiveButton(msg, (dialog, id) -> {
            FaxApp.getInstance().usernamePref.updateString(finalSenderName);
            FaxApp.getInstance().fromFaxPref.updateString(senderFaxPhone);
            FaxApp.getInstance().currentFaxJob.updateJob(FaxApp.getInstance().currentFaxJob.getJob().withUpdatedSender());
            callback.onResult(true);
        });

		msg = currentSenderName + "\n" + DialingRule.formatForDisplay(currentSenderFax, getCountryCodes());
		builder.setNegativeButton(msg, (dialog, id) -> callback.onResult(true));

		// Backing out keeps the saved sender, as the negative button does, so the file still loads.
		builder.setOnCancelListener(dialog -> callback.onResult(true));
		final AlertDialog dialog = builder.create();
		// Tapping outside does not close the dialog, so the user must pick a pair or back out.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Returns true once the URI is handed to verifySenderInfo; loading then continues through
	 * callbacks. A missing URI or any exception gives false, which onActivityResult reports as
	 * invalid file data.
	 */
	private boolean handleAddFileIntent(Intent i) {
		try {
			final Uri selectedFileUri = i.getData();
			if (selectedFileUri == null)
				return false;

			verifySenderInfo(i, result -> loadFaxFile(selectedFileUri, result));
            return true;
		} catch (final Exception e) {
			AppLogger.logError(this, "Failed to process file add request", e);
			return false;
		}
	}

	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	static final int READ_PERMISSION_REQUEST = 22002;
	/** Files waiting for the read permission, added again once it is granted. */
	private List<Uri> retryUris = null;
	/**
	 * Validity flag passed back to addUris along with the retried files.
	 */
	private boolean retryValid = false;

	/**
	 * Asks for the permission to read storage, then adds the files to the current fax job again.
	 */
	public void retryAddUris(List<Uri> uris, boolean valid) {
		// Copies the list so later changes by the caller do not alter the retry.
		retryUris = new ArrayList<>(uris);
		retryValid = valid;
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, READ_PERMISSION_REQUEST);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results for other requests, or with no retry pending, are ignored.
		if (requestCode != READ_PERMISSION_REQUEST || retryUris == null)
			return;
		final List<Uri> uris = retryUris;
		// The pending files are cleared before use, so a repeated result cannot add them twice.
		retryUris = null;
		// An empty result array, as when the request is interrupted, counts as denied.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			final FaxApp app = FaxApp.getInstance();
			app.currentFaxJob.getJob().addUris(this, uris, retryValid, job -> app.currentFaxJob.updateJob(job));
		} else {
			showToast("external storage permission required");
		}
	}

	/** Job status polling of the screens that show faxes; it runs only between start and stop. */
	private final Handler statusHandler = new Handler(Looper.getMainLooper());
	/**
	 * Each tick runs a normal status request, which in turn plans the next tick.
	 */
	private final Runnable statusTick = () -> requestStatusUpdate(false);
	private boolean statusUpdates = false;

	/**
	 * Starts polling the job status, at once when now is true. While jobs are in progress the
	 * next poll follows after the shortest retry delay (in seconds) of those jobs.
	 */
	public void startStatusUpdates(boolean now) {
		statusUpdates = true;
		if (now)
			requestStatusUpdate(false);
		else
			scheduleStatusUpdate();
	}

	public void stopStatusUpdates() {
		statusUpdates = false;
		statusHandler.removeCallbacks(statusTick);
	}

	/**
	 * Fetches the job status; refresh asks for the whole list instead of the changes. Changed
	 * jobs reach the screens through FaxHistory's listeners.
	 */
	public void requestStatusUpdate(boolean refresh) {
		// Drops any pending tick so a manual request and the timer do not overlap; the reply is
		// handled on the UI thread, where the next poll is planned whether or not it succeeded.
		statusHandler.removeCallbacks(statusTick);
		PriceList.fetchJobStatus(refresh, response -> runOnUiThread(() -> {
			if (!response.success)
				AppLogger.logInfo(this, "job status not updated: " + response.message);
			scheduleStatusUpdate();
		}));
	}

	/**
	 * Plans the next status poll from the jobs now known; none while no job is in progress.
	 */
	public void scheduleStatusUpdate() {
		statusHandler.removeCallbacks(statusTick);
		// The delay is in seconds, so 15 posts the tick after 15000 ms; a delay of zero or less,
		// or stopped updates, leave no tick pending.
		final int delay = FaxHistory.instance.getShortestPollDelay();
		if (statusUpdates && delay > 0)
			statusHandler.postDelayed(statusTick, delay * 1000L);
	}

    /**
     * Returns true when a prompt is already showing or one is shown now, false when no job waits
     * for credits. Only the first pending job is offered. Its cost minus the balance picks the
     * prompt: cost 12 with 5 credits needs 7 and offers to buy, while cost 12 with 15 credits
     * gives -3 and offers to start the fax.
     */
    public boolean checkDeferredFax() {
    	final FaxApp app = FaxApp.getInstance(); // force init
        // Runs before the dialog check, so every call fetches it.
        app.fetchCloudNotifyId();
        if (dialogShowing)
            return true;

        final List<FaxedJob> billingJobs = FaxHistory.instance.getPendingBillingJobs();
        if (billingJobs.isEmpty())
            return false;

        final FaxedJob job = billingJobs.get(0);
        final int needed = job.costValue - FaxApp.getInstance().getCredits();
        if (needed <= 0) {
            // Other dialogs are closed first so this prompt is not hidden behind one.
            dialogShowing = true;
            dismissAllDialogs();
            final String msg = "You have a fax that was not sent because your account did not have enough credits at the time. " +
                    "Currently you do have enough credits to start the fax. Would you like to start the fax now?";
            Toaster.ask(this,"Fax Status", msg, "Start Fax", "Later", button -> {
                dialogShowing = false;
                if (button == 0) {
                    // Acting silences prompts for this job for 30000 ms (30 seconds); Later
                    // silences them for 300000 ms (5 minutes). Any other button value sets no
                    // quiet period.
                    FaxApp.getInstance().promptQuietUntil.put(job.jobId, AppUtil.dateAfterMillis(30000));
                    PriceList.restartJob(job.jobId, result -> refreshOptions());
                    showToast("scheduling fax");
                } else if (button == 1) {
                    FaxApp.getInstance().promptQuietUntil.put(job.jobId, AppUtil.dateAfterMillis(300000));
                }
            });
            return true;
        }
        final String msg = String.format(Locale.getDefault(),"You have a fax that was not sent because you do not have enough credits. " +
                "The fax needs an additional %d credits to start faxing. Would you like to buy credits?",needed);
        dialogShowing = true;
        dismissAllDialogs();
        Toaster.ask(this,"Fax Status", msg, "Buy Credits", "Later", button -> {
            dialogShowing = false;
            if (button == 0) {
                FaxApp.getInstance().promptQuietUntil.put(job.jobId, AppUtil.dateAfterMillis(30000));
                showBuyCredits();
            } else if (button == 1) {
                FaxApp.getInstance().promptQuietUntil.put(job.jobId, AppUtil.dateAfterMillis(300000));
            }
        });
        return true;
    }

    /**
     * Create a list of ID, display pairs for all skus.
     */
    ArrayList<Pair<String, String>> buildSkuList(StoreBase billingProvider) {
        FaxApp faxApp = FaxApp.getInstance();
        billingProvider.setListCallback(null);
        final List<String> skus;
        final boolean hasPermission=faxApp.hasPermPurchase();
        if (hasPermission) {
            skus = faxApp.getCreditSkus();
        } else {
            skus = faxApp.getCreditIds();
        }
        Collections.sort(skus, (lhs, rhs) -> {
            SkuDetails detailsL = billingProvider.getSkuDetails(lhs);
            SkuDetails detailsR = billingProvider.getSkuDetails(rhs);
            if (detailsL == null) {
                if (detailsR == null) {
                    return AppUtil.compareStrings(lhs, rhs);
                }
                return -1;
            }
            if (detailsR == null) {
                return 1;
            }
            if (detailsL.getPriceAmountMicros() < detailsR.getPriceAmountMicros())
                return -1;
            else if (detailsL.getPriceAmountMicros() > detailsR.getPriceAmountMicros())
                return 1;
            else
                return 0;
        });
        ArrayList<Pair<String,String>> options=new ArrayList<>(skus.size());
        for (String sku : skus) {
            SkuDetails details = billingProvider.getSkuDetails(sku);
            String title;
            if (details == null) {
                title = sku;
            } else {
                title=details.getTitle() + " for " + details.getPrice();
                int pos = title.indexOf("(");
                if (pos > 10) {
                    title = title.substring(0, pos);
                }
                pos = title.indexOf(" - refill");
                if (pos > 10) {
                    title = title.substring(0, pos);
                }
            }
            options.add(new Pair<>(sku, title));
        }
        return options;
    }

    /**
     * Titles enter the picker in list order, so a tapped index picks the sku at the same index in
     * options. The listener's clicked flag lets only the first tap start a purchase, so a double
     * tap cannot buy twice. A failing show is logged and no picker appears.
     */
    void showBuyCreditsDialog(final ArrayList<Pair<String,String>> options) {
        // An empty list shows a notice instead of an empty picker.
        if (options.size() == 0) {
            AppLogger.logInfo(this, "Dialog: play store unavailable");
            Toaster.showNotice(this,"Play Store Unavailable", "OK",
                    "The Google Play Store is not currently responding." +
                            " All purchases are made through the Play Store and we are unable to continue without it.\n\n" +
                            "Rebooting your device fixes the problem in almost all cases. However, you may wish to check" +
                            " your wireless or wifi connection and open the play store app to check if any additional setup is needed.",
                    button -> {});
            return;
        }
        ArrayList<String> titles=new ArrayList<>(options.size());
        for (Pair<String, String> opt : options) {
            titles.add(opt.second);
        }
        final String[] dialogItems = titles.toArray(new String[0]);
        dismissAllDialogs();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Buy Fax Credits (balance = " + FaxApp.getInstance().getCredits() + ")");
        builder.setItems(dialogItems, new DialogInterface.OnClickListener() {
            boolean clicked = false;

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (clicked) {
                    AppLogger.logInfo(this, "Double click on purchase detected.");
                    return;
                }
                clicked = true;
                String sku = options.get(which).first;
                AppLogger.logInfo(BaseActivity.this, "picked sku " + sku);
                startPurchase(sku);
            }
        });
        try {
            builder.show();
        } catch (Exception e) {
            AppLogger.logError(this, "Failed to show buy credits dialog", e);
            return;
        }
    }
}
