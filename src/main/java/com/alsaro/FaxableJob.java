/*
 * Holds one fax job (sender, files and recipients) as a value: every change builds a new instance
 * through the private constructor, which copies the lists into unmodifiable ones and stamps a
 * fresh lastChanged. Shared or opened content enters through onIntent. It goes through
 * confirmSender, which may replace a recipient and reconcile the sender with the stored
 * preferences, then processIntent. processIntent hands URIs to addUris, which loads one file at a
 * time, runs the readability, type, resolution and duplicate checks, and continues with the rest.
 * Each step passes the newest job forward, so callers must keep the job given to the final
 * callback. Recipients are checked by validateRecipient, whose outcome comes back as a Result.
 */
package com.alsaro;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import com.alsaro.faxfile.DialingRule;
import com.alsaro.util.AppUtil;
import com.alsaro.view.LoadingDialog;
import com.alsaro.view.Toaster;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Instances are persisted both by Java serialization and by Gson, using the names in the
 * SerializedName annotations. The constructors wrap both lists unmodifiably, so code in this class
 * changes a job only by building a copy.
 */
public class FaxableJob implements Serializable {

	/**
	 * Kept unchanged in every copy made by the with and remove methods, so all versions of one job
	 * share it; it is a random UUID only in the public constructor.
	 */
	@SerializedName("setupid")
	final String setupid;

	@SerializedName("senderName")
	final String senderName;

	@SerializedName("senderPhone")
	final String senderPhone;

	/**
	 * Set to now by both constructors, so each derived copy is newer than its source; isStale
	 * reads it, and hashCode and equals compare it exactly.
	 */
	@SerializedName("lastChanged")
	final Date lastChanged;

	@SerializedName("fileList")
	final List<FaxableFile> fileList;

	/**
	 * Once true (see withFileWarned), addFileWithDupCheck stops asking about duplicate files;
	 * every copying constructor call carries it forward.
	 */
	@SerializedName("dupfile")
	final Boolean dupFileWarned;

	/**
	 * Set through withRecipientWarned and carried into every later copy in the same way as
	 * dupFileWarned.
	 */
	@SerializedName("duprecipient")
	final Boolean dupRecipientWarned;

	/**
	 * The three callbacks share one shape. ConfirmCallback receives the job after sender
	 * confirmation, IntentCallback the job at the end of onIntent, and CompletionCallback the job
	 * after all URIs are processed; processIntentJob bridges the last two with a method reference.
	 */
	public interface ConfirmCallback {
		void accept(FaxableJob job);
	}

	public interface IntentCallback {
		void accept(FaxableJob job);
	}

	public interface CompletionCallback {
		void accept(FaxableJob job);
	}

	/**
	 * Outcome of a recipient add, replace or validation. A non-null errorTitle marks a failure,
	 * and in that case job is the unchanged caller; otherwise job is the job to keep, with added
	 * and duplicate telling what happened.
	 */
	static class Result {
		final boolean added;
		final boolean duplicate;
		final FaxableJob job;
		final String errorTitle;
		final String errorMessage;

		Result(boolean added, boolean duplicate, FaxableJob job, String errorTitle, String errorMessage) {
			this.added = added;
			this.duplicate = duplicate;
			this.job = job;
			this.errorTitle = errorTitle;
			this.errorMessage = errorMessage;
		}
	}

	@SerializedName("recipientList")
	final List<FaxableRecipient> recipientList;

	/**
	 * Starts an empty job with a new setupid, takes the sender from the saved preferences and
	 * clears both warning flags.
	 */
	public FaxableJob() {
		this.setupid = UUID.randomUUID().toString();
		this.lastChanged = new Date();
		this.senderName = FaxApp.getInstance().usernamePref.getString();
		this.senderPhone = FaxApp.getInstance().fromFaxPref.getString();
		this.fileList = Collections.unmodifiableList(new ArrayList<FaxableFile>());
		this.recipientList = Collections.unmodifiableList(new ArrayList<FaxableRecipient>());
		this.dupFileWarned = false;
		this.dupRecipientWarned = false;
	}

	/**
	 * Copies the given lists, so later changes to a caller's list cannot reach the job;
	 * lastChanged is not taken from the source but reset to now.
	 */
	private FaxableJob(String setupid, String senderName, String senderPhone, List<FaxableFile> files,
			List<FaxableRecipient> recipients, Boolean dupFileWarned, Boolean dupRecipientWarned) {
		this.setupid = setupid;
		this.lastChanged = new Date();
		this.senderName = senderName;
		this.senderPhone = senderPhone;
		this.fileList = Collections.unmodifiableList(new ArrayList<>(files));
		this.recipientList = Collections.unmodifiableList(new ArrayList<>(recipients));
		this.dupFileWarned = dupFileWarned;
		this.dupRecipientWarned = dupRecipientWarned;
	}

	/**
	 * Parses the intent into IntentInfo, confirms the sender, then imports on the job
	 * confirmSender returns. Only exceptions thrown synchronously here are caught; they are logged
	 * and the callback is not invoked in that case.
	 */
	public void onIntent(BaseActivity activity, Intent intent, IntentCallback callback) {
		try {
			IntentInfo info = new IntentInfo(intent);
			confirmSender(activity, info, job -> processIntentJob(activity, intent, info, callback, job));
		} catch (Exception ex) {
			AppLogger.logError(this, ex.toString(), ex);
		}
	}

	private void confirmSender(BaseActivity activity, IntentInfo info, ConfirmCallback callback) {
		// An invalid intent skips both the recipient and the sender handling, but processIntent
		// still runs with valid=false.
		if (!info.valid) {
			callback.accept(this); // stay in place
			return;
		}

		FaxableJob currentJob = this;
		// On a validation error the toast is shown, yet replaced.job is still used; for a failed
		// Result that is this same job, so nothing is lost.
		if (AppUtil.hasText(info.recipientPhone)) {
			Result replaced = replaceRecipient(new FaxableRecipient(info.recipientPhone, info.recipientName));
			if (replaced.errorMessage != null) {
				Toaster.showLong(replaced.errorMessage);
			}
			currentJob = replaced.job;
		}

		// An intent without a sender phone falls back to info.fallbackPhone before completeness is
		// judged.
		String intentReplyPhone = AppUtil.hasText(info.senderPhone) ? info.senderPhone : info.fallbackPhone;
		SenderInfo intentSender = new SenderInfo(info.senderName, intentReplyPhone);
		// A complete intent sender is passed on without touching the preferences or the job's own
		// sender fields.
		if (intentSender.isComplete()) {
			callback.accept(currentJob);
		} else {
			SenderInfo pref = new SenderInfo(
					FaxApp.getInstance().usernamePref.getString(),
					FaxApp.getInstance().fromFaxPref.getString());
			// newpref is the intent's sender with its missing values taken from the preferences,
			// and oldpref the preferences with their missing values taken from newpref. If oldpref
			// differs from the stored preferences, they are rewritten first so the job picks up the
			// change.
			SenderInfo newpref = intentSender.filledFrom(pref);
			SenderInfo oldpref = pref.filledFrom(newpref);
			if (!oldpref.equals(pref)) {
				FaxApp.getInstance().usernamePref.updateString(oldpref.name);
				FaxApp.getInstance().fromFaxPref.updateString(oldpref.phone);
				currentJob = currentJob.withUpdatedSender();
			}
			// No choice needs to be offered when the filled intent sender already agrees with the
			// stored values.
			if (newpref.matches(oldpref)) {
				callback.accept(currentJob);
			} else {
				// Copied into a final local because the dialog lambdas below can only capture
				// effectively final variables, and currentJob is reassigned above.
				FaxableJob job = currentJob;
				// The positive button stores the intent sender and rebuilds the job's sender from
				// it. The negative button and cancel both keep the job as is, so every way out of
				// the dialog continues the chain. Touching outside does not dismiss it, so it
				// cannot be closed without a choice or a back press.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage("Please select your sender name and phone.");
				builder.setPositiveButton(newpref.name + "\n" + newpref.phoneLabel(),
						(dlg, btn) ->
						{
							FaxApp.getInstance().usernamePref.updateString(newpref.name);
							FaxApp.getInstance().fromFaxPref.updateString(newpref.phone);
							callback.accept(job.withUpdatedSender());
						});
				builder.setNegativeButton(oldpref.name + "\n" + oldpref.phoneLabel(),
						(dlg, btn) -> callback.accept(job));
				builder.setOnCancelListener((dlg) -> callback.accept(job));
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		}
	}

	// Handle all kinds of import
	private void processIntent(BaseActivity activity, Intent intent, boolean valid, CompletionCallback callback) {
		try {
			Bundle bundle = intent.getExtras();
			String action = intent.getAction();
			// A blank action is handled as a plain view of intent data.
			if (AppUtil.isBlank(action))
				action = Intent.ACTION_VIEW;
			switch (action) {
				// A single shared stream is imported; shared text is only logged, not added, and
				// the job is returned unchanged.
				case Intent.ACTION_SEND:
				{
					if (intent.hasExtra(Intent.EXTRA_STREAM)) {
						Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
						if (uri != null) {
							addUris(activity, Collections.singletonList(uri), valid, callback);
							return;
						}
					}
					if (intent.hasExtra(Intent.EXTRA_TEXT)) {
						String text = "" + intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
						AppLogger.logInfo(this, "extra text: " + AppUtil.ellipsize(text, 100, "..."));
					}
					callback.accept(this);
					return;
				}
				// Several streams arrive as one list and are imported in order by the same chain
				// as a single file.
				case Intent.ACTION_SEND_MULTIPLE:
				{
					if (intent.hasExtra(Intent.EXTRA_STREAM)) {
						List<Uri> urilist = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
						// addUris completes through the callback, so the chain ends here.
						addUris(activity, urilist, valid, callback);
						return;
					}
					if (intent.hasExtra(Intent.EXTRA_TEXT)) {
						String text = "" + intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
						AppLogger.logInfo(this, "extra text: " + AppUtil.ellipsize(text, 100, "..."));
					}
					callback.accept(this);
					return;
				}
				case Intent.ACTION_VIEW:
				{
					// A stream extra takes priority over the intent's data URI; only when neither
					// yields a URI does the job come back unchanged.
					if (intent.hasExtra(Intent.EXTRA_STREAM) && bundle != null) {
						Uri uri = bundle.getParcelable(Intent.EXTRA_STREAM);
						if (uri != null) {
							addUris(activity, Collections.singletonList(uri), valid, callback);
							return;
						}
					}
					Uri uri = intent.getData();
					if (uri != null) {
						addUris(activity, Collections.singletonList(uri), valid, callback);
					} else {
						callback.accept(this);
					}
					return;
				}
				// Any other action finishes at once with the current job.
				default:
					callback.accept(this);
			}
		} catch (Exception ex) {
			// The callback still fires after a synchronous failure, so the caller's chain always
			// ends with some job.
			AppLogger.logError(this, ex.toString(), ex);
			callback.accept(this);
		}
	}

	/**
	 * Static entry used from the low-resolution prompt; it still goes through the duplicate check,
	 * so one file can raise both questions.
	 */
	public static void addFileStatic(
			FaxableJob self,
			BaseActivity activity,
			FaxableFile file,
			boolean valid,
			List<Uri> remainingUris,
			CompletionCallback callback) {
		self.addFileChecked(activity, file, valid, remainingUris, callback);
	}

	private void addFileChecked(
			BaseActivity activity,
			FaxableFile file,
			boolean valid,
			List<Uri> remainingUris,
			CompletionCallback callback) {
		addFileWithDupCheck(activity, file, valid, remainingUris, callback);
	}

	/**
	 * Compares hashid against the files already in this job. A match asks the user and resumes in
	 * resumeAddFile; no match, or an earlier warning, adds the file at once.
	 */
	private void addFileWithDupCheck(
			BaseActivity activity,
			FaxableFile file,
			boolean valid,
			List<Uri> remainingUris,
			CompletionCallback callback) {
		if (dupFileWarned) {
			addFileNow(activity, file, valid, remainingUris, callback);
			return;
		}

		if (fileList.stream().noneMatch(other -> sameHash(file, other))) {
			addFileNow(activity, file, valid, remainingUris, callback);
			return;
		}

		Toaster.ask(
				activity,
				"Duplicate File",
				"This file has already been added to the list. Do you want to add another copy of the same file?",
				"Add the file",
				"Do not add file",
				which -> resumeAddFile(activity, file, valid, remainingUris, callback, which));
	}

	/**
	 * Choice 0 first marks the job as warned, so later duplicates in the same batch are added
	 * without asking, then adds the file. Choice 1 drops this file and goes on with the remaining
	 * URIs on the unchanged job.
	 */
	private void resumeAddFile(
			BaseActivity activity,
			FaxableFile file,
			boolean valid,
			List<Uri> remainingUris,
			CompletionCallback callback,
			int which) {
		switch (which) {
			case 0:
				withFileWarned().addFileNow(activity, file, valid, remainingUris, callback);
				break;

			case 1:
				addUris(activity, remainingUris, valid, callback);
				break;
		}
	}

	/**
	 * The next URIs are processed on the new job that contains this file, which is how each added
	 * file is threaded through the recursion.
	 */
	private void addFileNow(
			BaseActivity activity,
			FaxableFile file,
			boolean valid,
			List<Uri> remainingUris,
			CompletionCallback callback) {
		AppLogger.logDebug(this, "add file:" + file.setupid + ":" + file.displayname);
		FaxableJob job = this.withFile(file);
		job.addUris(activity, remainingUris, valid, callback);
	}

	/**
	 * Keeps the first file for each hashid and drops later ones. For hashes [a, b, a] the set is
	 * {a, b}; a and b are removed from the set and kept, and the second a fails to remove and is
	 * dropped, giving [a, b]. Returns this when nothing repeats.
	 */
	public FaxableJob removeDuplicateFiles() {
		List<String> hashes = fileList.stream()
				.map(file -> file.hashid)
				.collect(Collectors.toCollection(ArrayList::new));
		Set<String> hashset = new HashSet<>(hashes);
		if (hashes.size() == hashset.size())
			return this;

		List<FaxableFile> filteredFiles = new ArrayList<>(hashset.size());
		for (FaxableFile file : fileList) {
			if (hashset.remove(file.hashid)) {
				filteredFiles.add(file);
			} else {
				AppLogger.logDebug(this, "faxjob: remove file " + file);
			}
		}

		return new FaxableJob(setupid, senderName, senderPhone, filteredFiles, recipientList, dupFileWarned, dupRecipientWarned);
	}

	/**
	 * Same first-wins rule as removeDuplicateFiles, keyed on the exact phone string.
	 */
	public FaxableJob removeDuplicateRecipients() {
		List<String> phones = recipientList.stream()
				.map(rec -> rec.phone)
				.collect(Collectors.toList());
		Set<String> phoneset = new HashSet<>(phones);
		if (phones.size() == phoneset.size())
			return this;

		List<FaxableRecipient> filteredRecipients = new ArrayList<>(phoneset.size());
		for (FaxableRecipient recipient : recipientList) {
			if (phoneset.remove(recipient.phone))
				filteredRecipients.add(recipient);
			else
				AppLogger.logDebug(this, "faxjob: remove recipient " + recipient);
		}

		return new FaxableJob(setupid, senderName, senderPhone, fileList, filteredRecipients, dupFileWarned, dupRecipientWarned);
	}

	/**
	 * Takes the head URI and keeps the tail as a subList view. An empty list is where every import
	 * chain ends, by handing this job to the callback. The extension is computed only for the log
	 * line. The loading dialog is dismissed in onFileDownloaded once FaxableFile.loadFromUri
	 * reports back.
	 */
	public void addUris(
			BaseActivity activity,
			List<Uri> uriList,
			boolean valid,
			CompletionCallback callback) {
		if (uriList.isEmpty()) {
			callback.accept(this);
			return;
		}

		Uri uri = uriList.get(0);
		List<Uri> remainingUris = uriList.subList(1, uriList.size());
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase(Locale.US);
		AppLogger.logDebug(this, "add file " + uri + ", " + extension + (uriList.size() > 0 ? " (" + uriList.size() + " more files)" : ""));

		LoadingDialog dlg = new LoadingDialog(activity, "downloading");
		FaxableFile.loadFromUri(uri, null, valid,
				(file) -> onFileDownloaded(
						dlg,
						activity,
						callback,
						uriList,
						valid,
						remainingUris,
						file));
	}

	/**
	 * Before Android 10 the storage permission is checked after loading. Without it, the chain
	 * ends with the current job, and the whole uriList, including the current URI, is handed to
	 * retryAddUris so the retry starts again from this file. The loaded file is dropped.
	 */
	private void onFileDownloaded(
			LoadingDialog dlg,
			BaseActivity activity,
			CompletionCallback callback,
			List<Uri> uriList,
			boolean valid,
			List<Uri> remainingUris,
			FaxableFile file) {
		dlg.dismiss();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
				ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
			AppLogger.logDebug(this, "requesting READ_EXTERNAL_STORAGE permission");
			// Make sure permission is granted and retry add file.
			callback.accept(this);
			activity.retryAddUris(uriList, valid);
			return;
		}
		addCheckedFile(activity, file, valid, remainingUris, callback);
	}

	/**
	 * Checks run in order: a missing or empty file, an unknown type, a low-resolution image, then
	 * duplicates. Each notice resumes with the remaining URIs, so one bad file does not stop a
	 * batch. At the resolution prompt, 0 adds the file through the duplicate check. Any other
	 * answer skips it.
	 */
	private void addCheckedFile(BaseActivity activity, FaxableFile file, boolean valid, List<Uri> remainingUris, CompletionCallback callback) {
		if (file == null || file.filesize <= 0) {
			Toaster.showNotice(activity, "Invalid File Type", "OK",
					"We do not appear to be able to read the file you selected. Try making a copy of the file, verify the copy is viewable, and then add the copy to your fax. If you continue to have problems, please contact FaxFile support so we may assist you.",
					(which) -> skipUnreadableFile(activity, remainingUris, valid, callback, which));
			return;
		}

		if (file.filetype.equals("unknown")) {
			Toaster.showNotice(activity, "Invalid File Type", "OK",
					"Sorry, the file you selected does not appear to be one of the supported types. FaxFile supports PDF, MS Word (doc/docx), PNG, and JPG files. If you have a file you think should be supported, please contact support, attaching the file in question, for further assistance.",
					(which) -> skipUnsupportedFile(activity, remainingUris, valid, callback, which));
			return;
		}

		if (file.isLowResolution()) {
			Toaster.ask(activity, "Small Image",
					"The selected file has small dimensions for an image (" + file.imagewidth + "x" + file.imageheight + ") and might be a thumbnail or preview image. A picture of a document at this size will not be readable. Please verify that you still want to add the file?",
					"Add the file", "Do not add file",
					which -> {
						if (which == 0)
							addFileStatic(this, activity, file, valid, remainingUris, callback);
						else if (which == 1)
							addUrisAfterDecline(activity, remainingUris, valid, callback);
						else
							addUrisAfterCancel(activity, remainingUris, valid, callback);
					});
			return;
		}

		addFileWithDupCheck(activity, file, valid, remainingUris, callback);
	}

	/**
	 * Declining, cancelling and both notices all end the same way: the current file is skipped and
	 * the rest of the batch continues on the unchanged job.
	 */
	private void addUrisAfterDecline(
			BaseActivity activity,
			List<Uri> remainingUris,
			boolean valid,
			CompletionCallback callback) {
		addUris(activity, remainingUris, valid, callback);
	}

	private void addUrisAfterCancel(
			BaseActivity activity,
			List<Uri> remainingUris,
			boolean valid,
			CompletionCallback callback) {
		addUris(activity, remainingUris, valid, callback);
	}

	/**
	 * The button index is accepted only to fit the notice callback and is not used.
	 */
	private void skipUnreadableFile(BaseActivity activity, List<Uri> remainingUris, boolean valid, CompletionCallback callback, int which) {
		addUris(activity, remainingUris, valid, callback);
	}

	private void skipUnsupportedFile(BaseActivity activity, List<Uri> remainingUris, boolean valid, CompletionCallback callback, int which) {
		addUris(activity, remainingUris, valid, callback);
	}

	/**
	 * True as soon as one recipient has contactisfax equal to 0; an empty list gives false.
	 */
	public boolean anyRecipientNotContact() {
		for (FaxableRecipient recipient : recipientList) {
			if (recipient.contactisfax == 0)
				return true;
		}
		return false;
	}

	/**
	 * The phone is normalized to E.164 first, because stored recipient phones are compared as
	 * exact strings.
	 */
	public boolean hasRecipient(String phone) {
		phone = AppUtil.toE164(phone);
		for (FaxableRecipient recipient : recipientList) {
			if (AppUtil.objectsEqual(recipient.phone, phone))
				return true;
		}
		return false;
	}

	/**
	 * Returns the first hash seen a second time in list order. For [a, b, b, a], a and b leave the
	 * set, then the second b fails to remove and is returned. Returns null when there are no
	 * repeats.
	 */
	public String findDuplicateFileHash() {
		List<String> hashes = fileList.stream().map(file -> file.hashid).collect(Collectors.toList());
		Set<String> hashset = new HashSet<>(hashes);
		if (hashes.size() == hashset.size())
			return null;

		for (String hashid : hashes) {
			if (!hashset.remove(hashid))
				return hashid;
		}
		return null;
	}

	/**
	 * Same scan as findDuplicateFileHash, returning the first phone that repeats.
	 */
	public String findDuplicateRecipientPhone() {
		List<String> phones = recipientList.stream().map(rec -> rec.phone).collect(Collectors.toList());
		Set<String> phoneset = new HashSet<>(phones);
		if (phones.size() == phoneset.size())
			return null;

		for (String phone : phones) {
			if (!phoneset.remove(phone))
				return phone;
		}
		return null;
	}

	public String formatSenderPhone() {
		return DialingRule.formatForDisplay(senderPhone, FaxApp.getInstance().getPriceList());
	}

	/**
	 * An empty file list counts as all files having pages.
	 */
	public boolean allFilesHavePages() {
		return fileList.stream().allMatch(file -> file.pagecount > 0);
	}

	/**
	 * A file counts as unreadable only when it has no pages, no status message and no cached pages
	 * under its hash in PageCache. An empty file list gives false.
	 */
	public boolean anyFileUnreadable() {
		return fileList.stream().anyMatch(file -> {
			if (file.pagecount > 0)
				return false;
			if (AppUtil.hasText(file.statusmsg))
				return false;
			PageEntry entry = PageCache.shared.entry(file.hashid);
			return entry == null || entry.pages.length == 0;
		});
	}

	/**
	 * True when the last change was more than 24 hours ago; since each copy resets lastChanged,
	 * any change makes the job fresh again.
	 */
	public boolean isStale() {
		return lastChanged.before(Date.from(Instant.now().minus(24, ChronoUnit.HOURS)));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FaxableJob))
			return false;
		FaxableJob that = (FaxableJob) obj;
		return AppUtil.objectsEqual(setupid, that.setupid)
				&& AppUtil.objectsEqual(lastChanged, that.lastChanged)
				&& AppUtil.equalsIgnoreCaseSafe(senderName, that.senderName)
				&& AppUtil.equalsIgnoreCaseSafe(senderPhone, that.senderPhone)
				&& this.fileList.equals(that.fileList)
				&& this.recipientList.equals(that.recipientList)
				&& this.dupFileWarned.equals(that.dupFileWarned)
				&& this.dupRecipientWarned.equals(that.dupRecipientWarned);
	}

	@Override
	public int hashCode() {
		return Objects.hash(setupid, lastChanged);
	}

	/**
	 * Finds the first equal file. It does nothing when the file is absent or last; otherwise it
	 * swaps the file with the next one. For index 1 of 3, the file goes to index 2.
	 */
	FaxableJob moveFileDown(FaxableFile file) {
		List<FaxableFile> files = new ArrayList<>(fileList);
		int index = files.indexOf(file);
		if (index < 0 || index + 1 >= files.size())
			return this;

		files.remove(index);
		files.add(index + 1, file);
		return new FaxableJob(setupid, senderName, senderPhone, files, recipientList, dupFileWarned, dupRecipientWarned);
	}

	/**
	 * Does nothing when the file is absent (index -1) or already first (index 0).
	 */
	FaxableJob moveFileUp(FaxableFile file) {
		List<FaxableFile> files = new ArrayList<>(fileList);
		int index = files.indexOf(file);
		if (index < 1)
			return this;

		files.remove(index);
		files.add(index - 1, file);
		return new FaxableJob(setupid, senderName, senderPhone, files, recipientList, dupFileWarned, dupRecipientWarned);
	}

	/**
	 * Takes the sender name and phone from the current preferences; this returns the same
	 * instance if nothing changes.
	 */
	public FaxableJob withUpdatedSender() {
		// The comparison is exact here, while equals ignores case, so a change only in letter case
		// still yields a new job.
		String name = FaxApp.getInstance().usernamePref.getString();
		String phone = FaxApp.getInstance().fromFaxPref.getString();
		if (AppUtil.objectsEqual(name, senderName) &&
				AppUtil.objectsEqual(phone, senderPhone))
			return this;

		return new FaxableJob(setupid,
				name,
				phone,
				fileList, recipientList, dupFileWarned, dupRecipientWarned);
	}

	/**
	 * Removes only the first equal file; if nothing matched, the same instance is returned.
	 */
	FaxableJob removeFile(FaxableFile file) {
		List<FaxableFile> filteredFiles = new ArrayList<>(fileList);
		if (!filteredFiles.remove(file))
			return this;

		AppLogger.logDebug(this, "faxjob: remove file " + file.toString());
		return new FaxableJob(setupid, senderName, senderPhone, filteredFiles, recipientList, dupFileWarned, dupRecipientWarned);
	}

	/**
	 * A cover page is put before the first non-cover file, so covers stay together at the front.
	 * For [cover A, doc B, doc C], adding cover D gives [A, D, B, C]. If the list is empty or
	 * holds only covers, the new file is appended, as are all non-cover files.
	 */
	public FaxableJob withFile(FaxableFile file) {
		AppLogger.logDebug(this, "faxjob: add file " + file);

		List<FaxableFile> files = new ArrayList<>(fileList);
		if (file.iscoverpage) {
			for (int idx = 0; idx < fileList.size(); ++idx) {
				if (!fileList.get(idx).iscoverpage) {
					files.add(idx, file);
					return new FaxableJob(setupid, senderName, senderPhone, files, recipientList, dupFileWarned, dupRecipientWarned);
				}
			}
		}

		files.add(file);
		return new FaxableJob(setupid, senderName, senderPhone, files, recipientList, dupFileWarned, dupRecipientWarned);
	}

	/**
	 * Removes the first equal recipient; returns the same instance when none matched.
	 */
	FaxableJob removeRecipient(FaxableRecipient recipient) {
		List<FaxableRecipient> filteredRecipients = new ArrayList<>(recipientList);
		if (!filteredRecipients.remove(recipient))
			return this;
		AppLogger.logDebug(this, "faxjob: remove recipient " + recipient);
		return new FaxableJob(setupid, senderName, senderPhone, fileList, filteredRecipients, dupFileWarned, dupRecipientWarned);
	}

	/**
	 * Keeps only files whose isReady holds, and always returns a new copy even when nothing was
	 * removed.
	 */
	FaxableJob removeFailedFiles() {
		List<FaxableFile> filteredFiles = new ArrayList<>();
		for (FaxableFile file : fileList) {
			if (file.isReady())
				filteredFiles.add(file);
			else
				AppLogger.logDebug(this, "faxjob: remove file " + file);
		}
		return new FaxableJob(setupid, senderName, senderPhone, filteredFiles, recipientList, dupFileWarned, dupRecipientWarned);
	}

	public String toJson() {
		Gson gson = AppUtil.createGson();
		return gson.toJson(this);
	}

	/**
	 * Parse errors are logged with the input and give null, so callers must check for null. Gson
	 * builds the object through the public constructor and then sets the fields, so fields absent
	 * from the JSON keep the constructor's values.
	 */
	public static FaxableJob fromJson(String json) {
		try {
			Gson gson = AppUtil.createGson();
			return gson.fromJson(json, FaxableJob.class);
		} catch (Exception ex) {
			AppLogger.logError(FaxableJob.class, "Unable to parse FaxJob json: " + json, ex);
			return null;
		}
	}

	/**
	 * Server entries are matched to local files by setupid, and unmatched local files are kept as
	 * they are. Collectors.toMap throws when two server entries share a setupid. The server status
	 * message replaces the local one only when the server reports pages or a non-empty message;
	 * with 0 pages and no message, the local text stays. For a ready file, pages 1 through
	 * getPages are recorded with PriceService even if the job ends up unchanged.
	 */
	public FaxableJob applyApiUpdate(FaxableJobApi job) {
		if (job.getFileList() == null)
			return this;

		Map<String, FaxableFileApi> files = job.getFileList().stream().collect(Collectors.toMap(file -> file.getSetupid(), Function.identity()));
		List<FaxableFile> updatedFiles = new ArrayList<>();
		for (FaxableFile file : fileList) {
			FaxableFileApi update = files.get(file.setupid);
			if (update == null) {
				updatedFiles.add(file);
			} else {
				updatedFiles.add(file
						.withProgress(update.getProgress(), update.getPages())
						.withStatusMessage(update.getPages()>0||AppUtil.hasText(update.getStatusmsg())?update.getStatusmsg():file.statusmsg));
				if (AppUtil.objectsEqual(update.getProgress(), "ready") && update.getSetupid() != null) {
					for (int page = 1; page <= update.getPages(); ++page)
						PriceService.recordPage(update.getSetupid(), page);
				}
			}
		}

		if (AppUtil.objectsEqual(updatedFiles, fileList))
			return this;

		return new FaxableJob(setupid, senderName, senderPhone, updatedFiles, recipientList, dupFileWarned, dupRecipientWarned);
	}

	/**
	 * A failed validation returns the unchanged job. The phone is appended even if it is already
	 * present; the duplicate check runs on the old list, and the Result only flags it so the
	 * caller can warn.
	 */
	Result addRecipient(FaxableRecipient recipient) {
		Result validate = validateRecipient(recipient);
		if (validate.errorTitle != null)
			return validate;

		AppLogger.logDebug(this, "faxjob: add recipient " + recipient);
		List<FaxableRecipient> recipients = new ArrayList<>(recipientList);
		recipients.add(recipient);

		FaxApp.getInstance().recentPhones.recordUse(recipient.phone, Instant.now());

		if (this.recipientList.stream().anyMatch(rec -> samePhone(recipient, rec)))
			return addedDuplicateResult(new FaxableJob(setupid, senderName, senderPhone, fileList, recipients, dupFileWarned, dupRecipientWarned));
		else
			return addedResult(new FaxableJob(setupid, senderName, senderPhone, fileList, recipients, dupFileWarned, dupRecipientWarned));
	}

	/**
	 * Removes the first recipient with the same phone and appends the new one at the end, so a
	 * replaced recipient moves last. The break right after remove is required, because continuing
	 * a for-each over a changed ArrayList throws ConcurrentModificationException. Recent use is
	 * recorded before validation, and only new phones are validated; a replacement returns
	 * added=false.
	 */
	Result replaceRecipient(FaxableRecipient recipient) {
		List<FaxableRecipient> recipients = new ArrayList<>(recipientList);
		FaxableRecipient orig = null;
		for (FaxableRecipient rec : recipients) {
			if (AppUtil.objectsEqual(rec.phone, recipient.phone)) {
				orig = rec;
				recipients.remove(orig);
				break;
			}
		}
		recipients.add(recipient);

		FaxApp.getInstance().recentPhones.recordUse(recipient.phone, Instant.now());

		if (orig == null) {
			Result validate = validateRecipient(recipient);
			if (validate.errorTitle != null)
				return validate;

			AppLogger.logDebug(this, "faxjob: add recipient " + recipient);
			return addedResult(new FaxableJob(setupid, senderName, senderPhone, fileList, recipients, dupFileWarned, dupRecipientWarned));
		} else {
			return unchangedResult(new FaxableJob(setupid, senderName, senderPhone, fileList, recipients, dupFileWarned, dupRecipientWarned));
		}
	}


	/**
	 * Exact string comparison with no normalization, unlike hasRecipient.
	 */
	private static boolean samePhone(FaxableRecipient a, FaxableRecipient b) {
		return b.phone.equals(a.phone);
	}

	private static boolean sameHash(FaxableFile a, FaxableFile b) {
		return b.hashid.equals(a.hashid);
	}

	/**
	 * Runs an already-loaded file through the same checks with an empty remaining list, so the
	 * chain ends after this one file; there is no permission check or loading dialog on this path.
	 */
	public void addFile(BaseActivity activity, FaxableFile file, boolean valid, CompletionCallback callback) {
		addCheckedFile(activity, file, valid, new ArrayList<>(), callback);
	}

	/**
	 * An empty job counts as ready.
	 */
	boolean allFilesReady() {
		for (FaxableFile file : fileList) {
			if (!file.isReady())
				return false;
		}
		return true;
	}

	/**
	 * Returns the same instance when the flag is already set, so repeated duplicate answers do not
	 * create new copies.
	 */
	public FaxableJob withFileWarned() {
		if (dupFileWarned)
			return this;
		return new FaxableJob(setupid, senderName, senderPhone, fileList, recipientList, true, dupRecipientWarned);
	}

	public FaxableJob withRecipientWarned() {
		if (dupRecipientWarned)
			return this;
		return new FaxableJob(setupid, senderName, senderPhone, fileList, recipientList, dupFileWarned, true);
	}

	/**
	 * Used only when a number without +1 must be checked and the device is offline.
	 */
	private Result networkErrorResult() {
		return new Result(false, false, this, "Network Error", "Unable to contact the server to validate ");
	}

	private Result errorResult(String title, String message) {
		return new Result(false, false, this, title, message);
	}

	/**
	 * Build Result values. A successful validation is reported as addedResult(this), which the
	 * callers read only through a null errorTitle.
	 */
	private Result addedResult(FaxableJob job) {
		return new Result(true, false, job, null, null);
	}

	private Result addedDuplicateResult(FaxableJob job) {
		return new Result(true, true, job, null, null);
	}

	private Result unchangedResult(FaxableJob job) {
		return new Result(false, false, job, null, null);
	}

	/**
	 * Checks run in order and stop at the first failure. For +1 numbers, the ten digits after +1
	 * are examined. +12115550000 fails because digits 2 and 3 match (11) and it does not start
	 * with 8. +18001234567 passes that rule because it starts with 8. +12125551234 fails on 555 at
	 * positions 4 to 6. An area code with 9 as its second digit, such as 290, is rejected. Other
	 * numbers need a leading + and at least five characters in all.
	 */
	private Result validateRecipient(FaxableRecipient recipient) {
		if (!AppUtil.hasText(recipient.phone))
			return errorResult("No Fax Number", "Missing the fax number to add.");
		else {
			DialingRule country = DialingRule.findRuleForNumber(recipient.phone, FaxApp.getInstance().getPriceList());
			// A matching rule with a trunk prefix means the number was entered with a leading 0
			// after the country code, so it is rejected.
			if (country != null && AppUtil.hasText(country.trunkPrefix)) {
				return errorResult("Unsupported Number", "Do not include the leading 0 when using country code +" + AppUtil.trimChars(country.trunkPrefix, "+") + ".");
			}
		}

		if (recipient.phone.startsWith("+1")) {
			String title = recipient.title();
			String digits = recipient.phone.substring(2);
			if (digits.length() < 10) {
				return errorResult(title, "Too few digits for a US/Canada number.\n\nInclude leading '+' for international calls.");
			} else if (digits.length() > 10) {
				return errorResult(title, "Too many digits for a US/Canada number.\n\nInclude leading '+' for international calls.");
			} else if (digits.charAt(0) < '2' || digits.charAt(0) > '9') {
				return errorResult(title, "Numbers for US/Canada must start with a 2-9.\n\nInclude leading '+' for international calls.");
			} else if (digits.charAt(1) == digits.charAt(2) && digits.charAt(0) != '8') {
				return errorResult(title, "Reserved numbers starting with " + digits.substring(0, 3) + " are not allowed.\n\nInclude leading '+' for international calls.");
			} else if (digits.charAt(1) == '9') {
				return errorResult(title, "Invalid area code " + digits.substring(0, 3) + ".\n\nInclude leading '+' for international calls.");
			} else if (digits.startsWith("555", 3)) {
				return errorResult(title, "Reserved numbers with 555 prefix are not allowed.\n\nInclude leading '+' for international calls.");
			}
		} else if (recipient.phone.startsWith("+")) {
			if (recipient.phone.length() < 5) // too short for a fax number
				return errorResult(recipient.phone, "Fax number is not callable.");
		} else {
			return errorResult(recipient.phone, "Fax number is not callable.");
		}

		// isValidPhone knows US numbers without "+1" and other numbers by country code.
		if (!AppUtil.isValidPhone(recipient.phone.startsWith("+1") ? recipient.phone.substring(2) : recipient.phone)) {
			return errorResult(recipient.phone, recipient.phone + " is not a valid fax number");
		}

		// Non-US numbers need the network to be validated
		if (!recipient.phone.startsWith("+1") && !FaxApp.getInstance().isNetworkConnected())
			return networkErrorResult();

		// Success needs exactly one candidate dialing rule that accepts the number; otherwise
		// describe builds the message, given that rule only when there is exactly one.
		ArrayList<DialingRule> rows = DialingRule.findCandidateRules(recipient.phone, FaxApp.getInstance().getPriceList());
		if (rows.size() == 1 && DialingRule.isPossibleNumber(recipient.phone, rows.get(0))) {
			return addedResult(this);
		} else {
			DialingRule.Message msg = DialingRule.describe(recipient.phone, rows.size() == 1 ? rows.get(0) : null);
			return errorResult(msg.title, msg.message);
		}
	}

	/**
	 * Runs the import on the job that confirmSender produced rather than the original;
	 * callback::accept fits because both callback types take a FaxableJob.
	 */
	private static void processIntentJob(BaseActivity activity, Intent intent, IntentInfo info, IntentCallback callback, FaxableJob job) {
		job.processIntent(activity, intent, info.valid, callback::accept);
	}
}
