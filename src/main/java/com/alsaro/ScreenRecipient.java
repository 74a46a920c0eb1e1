/*
 * Android screen that lets the user pick one fax recipient from a dial pad, the contact book or a
 * list of recent numbers, and adds it to the application's current fax job. Every keypad, paste,
 * delete or restore edit goes through displayNumber, which looks up price matches, formats the
 * entry with a digit mask and switches the Plus and Done keys on or off; faxNumber keeps the raw
 * characters while faxEntry shows the formatted text. Done and taps on a recent number refresh
 * prices, then try addRecipient on the shared job, handling errors and duplicate confirmation
 * before finishing. Contact picks run through a permission request, the system contact picker and,
 * for contacts with several phones, a chooser screen, tied together by request codes 100, 101 and
 * 102.
 */
package com.alsaro;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alsaro.faxfile.ContactInfo;
import com.alsaro.faxfile.R;
import com.alsaro.net.PriceQuote;

import pricing.FaxStatus;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.FileUtils;

import ui.ProgressDialog;
import ui.AlertDialogs;

public class ScreenRecipient extends BaseActivity {
	
	private View rootView;
	/**
	 * Slots 0 to 9 hold the digit keys in numeric order, 10 is Plus, 11 is Done and 12 is Delete;
	 * displayNumber enables 10 and 11 by these indexes.
	 */
	private final View[] dialPadButtons = new View[13];
	private Button pickContactButton;
	private Button pickRecentButton;
	private TextView faxEntry;
	private RecyclerView recentList;
	private RecyclerView.LayoutManager layoutManager;
	private RecentAdapter recentAdapter;
	
	/**
	 * Raw entry without mask separators, for example "15551234567"; it is what Done submits and
	 * what is saved across recreation, while faxEntry holds the spaced version.
	 */
	private String faxNumber = "";
	
	/**
	 * Builds the copy/paste popup for faxEntry: Paste is dropped when there is no clip, Copy when
	 * the entry is empty, and returning false from onCreateActionMode when both are gone stops the
	 * action mode from starting at all.
	 */
	private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.clear();
			mode.getMenuInflater().inflate(R.menu.copypaste, menu);
			final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (clipboard == null || !clipboard.hasPrimaryClip()) {
				menu.removeItem(R.id.action_paste);
			}
			if (faxEntry.getText().length() == 0) {
				menu.removeItem(R.id.action_copy);
			}
			return menu.hasVisibleItems();
		}

		// Returning false reports that the menu needed no update after creation.
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == R.id.action_copy) {
				copyToClipboard();
				mode.finish();
				return true;
			} else if (item.getItemId() == R.id.action_paste) {
				pasteFromClipboard();
				mode.finish();
				return true;
			}
			return false;
		}

		public void onDestroyActionMode(ActionMode mode) {
		}
	};
	
	/**
	 * Only the first clip item is used; its text is cleaned by FileUtils.cleanNumber and then goes
	 * through displayNumber like typed input, so an invalid paste raises the same dialogs.
	 */
	private void pasteFromClipboard() {
		try {
			final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (clipboard == null) {
				return;
			}
			final ClipData clip = clipboard.getPrimaryClip();
			if (clip == null) {
				return;
			}
			if (clip.getItemCount() < 1) {
				return;
			}
			// A clip item with no text gives null here, so toString throws and the paste is only
			// logged by the catch below.
			final String fax = clip.getItemAt(0).getText().toString();
			displayNumber(FileUtils.cleanNumber(fax, true));
		} catch (Exception e) {
			Logger.error(this, "Unable to paste fax from clipboard", e);
		}
		
	}
	

	/**
	 * Without READ_CONTACTS this only asks for it; onRequestPermissionsResult calls back in here
	 * after a grant, which then opens the picker.
	 */
	private void pickContact() {
		hideRecentList();
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			Logger.info(this, "requesting READ_CONTACTS permission");
			ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.READ_CONTACTS}, 100);
		} else {
			try {
				Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				// Result code 101 is handled in onActivityResult; the catch covers devices with no
				// activity that can handle the pick intent.
				startActivityForResult(i, 101);
			} catch (Exception e) {
				Logger.error(this, "failed to open contact book activity", e);
				AlertDialogs.showAlert(this, "No Contact Provider Found","OK", "Sorry, you do not appear to have a contact book installed that supports the android ContactsContract. You will need to enter the fax number directly.");
			}
		}
	}

	


	/**
	 * Replaces the shared current job, so the previous screen sees the new recipient once this
	 * activity finishes.
	 */
	private void addJobAndFinish(FaxableJob newAddition) {
		//store the new job and finish
		FaxApplication.getInstance().currentJob.set(newAddition);
		showMessage("Fax Number Added");
		finish();
	}

	private void displayNumber(String number) {
		//we display the fax number formatted with the digit mask of the matched number
		// -then validate the number
		// --if fewer than 3 entered, just let them keep entering data
		// --if there is no usable match, hand the number to FaxStatus.showProblem
		// --only allow selecting when valid
		// Under three characters no price lookup is done; Plus is enabled only on an empty entry
		// and Done is always disabled.
		if (number.length() < 3) {
			faxNumber = number;
			faxEntry.setText(number);
			dialPadButtons[10].setEnabled(faxNumber.length() == 0);
			dialPadButtons[11].setEnabled(false);
			return;
		}
		// The price table decides validity; when matches exist the first one's mask drives
		// formatting below.
		final ArrayList<FaxStatus> quotes = FaxStatus.findMatches(number, FaxApplication.getInstance().getPrices());
		if (quotes.size() < 1) {
			FaxStatus.showProblem(this, number, null);
			return;
		}
		// The price, error, unavailable and leading-zero checks run only for a single match; with
		// two or more matches the first is used as is.
		if (quotes.size() == 1) {
			final FaxStatus onlyMatch = quotes.get(0);
			if (FileUtils.parseInt(onlyMatch.price) <= 0 || FileUtils.notEmpty(onlyMatch.error) || FileUtils.isTrue(onlyMatch.unavailable) || FileUtils.notEmpty(onlyMatch.leadingZeroCode)) {
				FaxStatus.showProblem(this, number, onlyMatch);
				return;
			}
		}

		// Queue of entry characters that the mask slots consume from the front.
		ArrayList<Character> needs = new ArrayList<>();
		for (char c : number.toCharArray()) {
			needs.add(c);
		}

		final FaxStatus q = quotes.get(0);
		// Without a mask from the price match, numbers starting with "1" or "+1" get the North
		// American layout and all others a 9-required, 8-optional layout.
		String mask = FileUtils.nullToEmpty(q.mask);
		if (mask.isEmpty()) {
			if (number.startsWith("+1") || number.startsWith("1")) {
				mask = "ss xxx xxx xxxx";
			} else {
				mask= "xxx xx xxxx oooo oooo";
			}
		}
		// Cleared when a required slot finds no character left, which keeps Done disabled while
		// the number is still short.
		boolean stillValidNumber = true;
		StringBuilder displayNumBuilder = new StringBuilder();
		StringBuilder displayedBuilder = new StringBuilder();
		// Trace with "15551234567" and mask "ss xxx xxx xxxx": the first s takes '1', the second s
		// sees '5' and takes nothing, then 555, 123 and 4567 fill the x slots, giving "1 555 123
		// 4567". With "1555" the last xxx group finds nothing, so stillValidNumber becomes false
		// and "1 555" is shown. Characters left after the mask ends are dropped.
		for (char c : mask.toCharArray()) {
			if (c == 'o') {
				//optional
				if (!needs.isEmpty()) {
					char nc = needs.remove(0);
					displayNumBuilder.append(nc);
					displayedBuilder.append(nc);
				}
			} else if (c == 's') {
				//optional leading 1 or +
				if (!needs.isEmpty()) {
					char nc = needs.get(0);
					if (nc == '1' || nc == '+') {
						nc = needs.remove(0);
						displayNumBuilder.append(nc);
						displayedBuilder.append(nc);
					}
				} else {
					stillValidNumber = false;
				}
			} else if (c == 'x') {
				//required
				if (!needs.isEmpty()) {
					char nc = needs.remove(0);
					displayNumBuilder.append(nc);
					displayedBuilder.append(nc);
				} else {
					stillValidNumber = false;
				}
			} else {
				//separator, shown only while digits remain
				if (!needs.isEmpty()) {
					displayedBuilder.append(c);
				}
			}
		}

		final String displayNum = displayNumBuilder.toString();
		// On a validation message faxNumber and faxEntry keep their previous values, so the
		// rejected character is never stored; the same holds for the showProblem returns above.
		final String invalidMessage = FileUtils.validateNumber(displayNum);
		if (invalidMessage != null) {
			AlertDialogs.showAlertThen(this, "Invalid Number", "OK", invalidMessage, ScreenRecipient::onDialogDismissed);
			return;
		}

		faxNumber = displayNum;
		faxEntry.setText(displayedBuilder.toString());
		dialPadButtons[10].setEnabled(false);
		// Plus is only usable on an empty entry, so it is always off once three or more characters
		// are present.
		dialPadButtons[11].setEnabled(stillValidNumber && FileUtils.isValidNumber(faxNumber));


	}



	private void showInvalidRecipientError() {
		showError("Invalid recipient");
	}
	private void showNoNumberSelectedError() {
		showError("No fax number selected");
	}

	/**
	 * Orders first by the already-in-job flag through FileUtils.compare, then by last use, with
	 * o2's instant passed first so the time order is reversed relative to the flag order.
	 */
	private static int compareRecent(HashMap<String,Boolean> warnings, Map<String,Instant> map, String o1, String o2) {
		final int compareWarnings = FileUtils.compare(warnings.get(o1), warnings.get(o2));
		if (compareWarnings != 0) {
			return compareWarnings;
		}
		return FileUtils.compare(map.get(o2), map.get(o1));
	}

	/**
	 * Merges the stored recent numbers with sent jobs, keeping the latest instant per normalized
	 * number, then shows at most 10 of them in the adapter.
	 */
	private void loadRecentNumbers() {
		Map<String,Instant> map = FaxApplication.getInstance().recentNumbers.toMap();

		// Jobs whose date is missing or fails to convert are skipped, and an older send never
		// replaces a newer known instant.
		for (FaxedJob sent: FaxedJobStore.instance.getJobs()) {
			try {
				final Instant sentInstant = sent.sentDate.toInstant();
				if (sentInstant == null) {
					continue;
				}
				final String num = FileUtils.normalizeNumber(sent.faxNumber);
				Instant known = map.get(num);
				if (known != null && !sentInstant.isAfter(known)) {
					continue;
				}
				map.put(num, sentInstant);
			} catch (Exception ignored) {
				continue;
			}
		}
		FaxableJob fax = FaxApplication.getInstance().currentJob.get();
		ArrayList<String> keys = new ArrayList<>(map.keySet());
		HashMap<String,Boolean> warnings = new HashMap<>();
		// Each flag is computed once before sorting, so the comparator doesn't query the job on
		// every comparison.
		for (String key: keys) {
			warnings.put(key, fax.containsNumber(key));
		}
		Collections.sort(keys, (o1, o2) -> compareRecent(warnings, map, o1, o2));
		// Trims the sorted list from the end until 10 entries remain.
		while (keys.size() > 10) {
			keys.remove(keys.size() - 1);
		}
		recentAdapter.setItems(keys);
		// The Recent button stays disabled when nothing was found, so toggleRecentList's
		// empty-list message is reached only if the list empties after this call.
		pickRecentButton.setEnabled(recentAdapter.getItemCount() > 0);
	}

	/**
	 * Row view for one recent number; the formatted text is for display, while the raw number is
	 * what the click hands to the listener.
	 */
	private static class RecentViewHolder extends RecyclerView.ViewHolder {
		private final TextView numberView;

		public RecentViewHolder (View view) {
			super (view);
			numberView = view.findViewById(R.id.faxnumber);
		}
		static RecentViewHolder create (ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from (parent.getContext ());
			final View view = inflater.inflate (R.layout.activity_screen_recipient_recent_cell, parent, false);

			return new RecentViewHolder(view);
		}
		public void bind (String number, NumberSelectListener listener) {
			if (numberView == null) {
				return;
			}
			numberView.setText(FaxStatus.format(number, FaxApplication.getInstance().getPrices()));
			// Numbers already in the current job are shown in gray, matching the flag used when
			// sorting.
			numberView.setTextColor(FaxApplication.getInstance().currentJob.get().containsNumber(number) ? Color.GRAY : Color.BLACK);
			itemView.setOnClickListener((v) -> dispatchSelect(listener, number, v));
		}

		private static void dispatchSelect(NumberSelectListener listener, String number, View v) {
			listener.onNumberSelected(number);
		}
	}

	private interface NumberSelectListener {
		void onNumberSelected (String number);
	}
	/**
	 * Feeds the recent list; its listener is fetchPricesAndAdd, so tapping a row takes the same
	 * path as pressing Done.
	 */
	private static class RecentAdapter extends RecyclerView.Adapter<RecentViewHolder> {
		private ArrayList<String> items = new ArrayList<>();
		private final NumberSelectListener listener;

		RecentAdapter(NumberSelectListener listener) {
			this.listener = listener;
		}
		public void onBindViewHolder(RecentViewHolder holder, final int position) {
			holder.bind(items.get(position), listener);
		}
		public RecentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return RecentViewHolder.create(parent);
		}
		@SuppressLint("NotifyDataSetChanged")
		void setItems(List<String> newItems) {
			// An unchanged list returns early and skips the full rebind done by
			// notifyDataSetChanged.
			if (FileUtils.sameList(items, newItems)) {
				return;
			}
			items = new ArrayList<>(newItems);
			notifyDataSetChanged();
		}
		public int getItemCount() {
			return items.size();
		}

	}

	/**
	 * Prices are refreshed before adding; the callback closes the progress dialog and passes the
	 * quote on, though addNumber does not read it.
	 */
	private void fetchPricesAndAdd(String number) {
		final ProgressDialog progress = new ProgressDialog(this, "fetching prices");
		PriceService.refresh(false, q -> addNumber(progress, number, q));
	}

	/**
	 * Works on the job returned by addRecipient: an error title shows an alert and keeps the
	 * screen open, a silent non-add is only logged, and a successful add finishes unless it is an
	 * unconfirmed duplicate.
	 */
	private void addNumber(ProgressDialog progress, String number, PriceQuote p) {
		progress.dismiss();
		FaxableRecipient recip = new FaxableRecipient(number);
		Logger.info(ScreenRecipient.this,"faxjob: try add recipient " + recip);

		FaxableJob oldfax = FaxApplication.getInstance().currentJob.get();
		FaxableJob.Result result = oldfax.addRecipient(recip);

		if (result.errorTitle != null) {
			AlertDialogs.showAlert(this, result.errorTitle, "OK", result.errorMessage);
			return;
		}
		if (!result.added) {
			Logger.info(ScreenRecipient.this, "FaxJob add did not return an error, nor did it add the recipient " + recip);
		} else {
			// Once the job has dupRecipientWarned set, later duplicates are added without asking
			// again.
			if (!result.duplicate || FaxApplication.getInstance().currentJob.get().dupRecipientWarned){
				addJobAndFinish(result.job);
			} else {
				AlertDialogs.showChoice(this, "Duplicate Recipient", "The selected fax number has already been added to the list. Do you want to send a second copy to the same fax number?", "Send multiple copies", "Do not schedule duplicate", dupConfirmOption ->  onDuplicateConfirmed(result, dupConfirmOption));
			}
		}
		return;
	}

	/**
	 * Only option 0 marks the job as warned and finishes; any other choice leaves the screen open
	 * with the job unchanged.
	 */
	private void onDuplicateConfirmed(FaxableJob.Result result, int dupConfirmOption) {
		if (dupConfirmOption == 0) {
			FaxApplication.getInstance().currentJob.set(FaxApplication.getInstance().currentJob.get().withRecipientWarned());
			addJobAndFinish(result.job.withRecipientWarned());
		}
	}

	/**
	 * Shows the list only when it holds entries; a second press hides it again.
	 */
	private void toggleRecentList() {
		if (recentList.getVisibility() == View.VISIBLE) {
			hideRecentList();
		} else if (recentAdapter.getItemCount() == 0) {
			showError("No recent fax numbers");
		} else {
			recentList.setVisibility(View.VISIBLE);
			recentList.requestFocus();
		}
	}

	/**
	 * Only the first contact that has any phone is used: a single phone is added directly, several
	 * open the chooser (result 102), and the loop stops after that contact.
	 */
	private void onContactPicked(Uri contactUri) {
		if (contactUri == null) {
			showNoNumberSelectedError();
			return;
		}
		boolean anyHasPhone = false;

		ArrayList<ContactInfo> contacts = ContactInfo.fromUri(this, contactUri);
		for (ContactInfo ci: contacts) {
			if (ci.phonelist.size() > 0) {
				anyHasPhone = true;
				if (ci.phonelist.size() == 1) {
					addContact(ci);
				} else {
					//multiple phones
					Intent i = new Intent(this, ScreenContactChooser.class);
					// The chooser is passed the contact whose phones were found in this loop.
					i.putExtra("contact", ci);
					startActivityForResult(i,102);
				}
				break;
			}
		}
		if (!anyHasPhone) {
			AlertDialogs.showAlert(this, "", "OK", "The contact you selected does not have a phone number.");
		}
		return;
	}

	/**
	 * Same flow as addNumber but with no duplicate prompt; a contact recipient replaces the
	 * current job as soon as it is added.
	 */
	private void addContact(ContactInfo ci) {
		if (ci == null) {
			return;
		}
		FaxableRecipient recip = new FaxableRecipient(ci);
		Logger.info(ScreenRecipient.this,"try add recipient: " + recip.phone + " from contact " + ci);

		FaxableJob oldfax = FaxApplication.getInstance().currentJob.get();
		FaxableJob.Result result = oldfax.addRecipient(recip);
		
		if (result.errorTitle != null) {
			AlertDialogs.showAlert(this, result.errorTitle, "OK", result.errorMessage);
			return;
		}
		if (!result.added) {
			Logger.info(ScreenRecipient.this, "FaxJob add did not return an error, nor did it add the recipient " + recip);
			return;
		}
		FaxApplication.getInstance().currentJob.set(result.job);
		showMessage("Fax Number Added");
		finish();
	}

	private void onRootClicked(View view) {

		hideRecentList();

	}

	private void onPickContactClicked(View view) {

		pickContact();

	}

	private void onPickRecentClicked(View view) {

		toggleRecentList();

	}

	private void onDigitClicked(char digit, View view) {
		appendDigit(digit);
	}

	private void onPlusClicked(View view) {
		appendPlus();
	}

	private void onDoneClicked(View view) {
		submitNumber();
	}

	private void onDeleteClicked(View view) {
		deleteDigit();
	}

	/**
	 * Returning true consumes the long press, so the entry is cleared without a single-character
	 * delete as well.
	 */
	private boolean onDeleteLongClicked(View view) {
		return clearNumber();
	}

	private void onFaxEntryClicked(View view) {

		showCopyPasteMenu();

	}

	/**
	 * 101 returns from the system contact picker and 102 from the phone chooser; failures in
	 * either path are logged and reported as an invalid recipient.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 101) { // pick a contact from the contact picker.
			if (resultCode == RESULT_OK) {
				try {
					onContactPicked(data.getData());
				} catch (Exception e) {

					Logger.error(ScreenRecipient.this, "failed to add recipient", e);

					showInvalidRecipientError();
				}
			}
		} else if (requestCode == 102) {//chose one of the phone numbers of a contact
			// A cancelled chooser counts as no number selected, while a cancelled contact picker
			// above is silently ignored.
			try {
				if (resultCode == RESULT_OK) {
					final Bundle bundle = data.getExtras();
					if (bundle != null) {
						ContactInfo ci = (ContactInfo) bundle.get("contact");
						addContact(ci);
					}
				} else {
					showNoNumberSelectedError();
				}
			} catch (Exception e) {
				Logger.error(ScreenRecipient.this, "failed to add recipient", e);
				showInvalidRecipientError();
			}
		}

		// Runs for every request code, including 101 and 102.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Looks up all views, wires every listener and then renders the empty entry; any failed lookup
	 * finishes the activity before listeners are attached.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_recipient);
		
		try {

			rootView= findView(R.id.rootView);
			dialPadButtons[0] = findButton(R.id.dialPad0);
			dialPadButtons[1] = findButton(R.id.dialPad1);
			dialPadButtons[2] = findButton(R.id.dialPad2);
			dialPadButtons[3] = findButton(R.id.dialPad3);
			dialPadButtons[4] = findButton(R.id.dialPad4);
			dialPadButtons[5] = findButton(R.id.dialPad5);
			dialPadButtons[6] = findButton(R.id.dialPad6);
			dialPadButtons[7] = findButton(R.id.dialPad7);
			dialPadButtons[8] = findButton(R.id.dialPad8);
			dialPadButtons[9] = findButton(R.id.dialPad9);
			dialPadButtons[10] = findButton(R.id.dialPadPlus);
			dialPadButtons[11] = findButton(R.id.dialPadDone);
			dialPadButtons[12] = findView(R.id.dialPadDel);
			pickContactButton = findButton(R.id.pickContact);
			pickRecentButton = findButton(R.id.pickRecent);
			faxEntry = findTextView(R.id.faxEntry);
			recentList = findViewOfType(R.id.recentList, RecyclerView.class);
		} catch (Exception e) {
			Logger.error(this, "View setup failed " + getLocalClassName() + ".onCreate()", e);
			this.finish();
			return;
		}

		rootView.setClickable(true);
		rootView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRootClicked(v);
			}
		});
	
		pickContactButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onPickContactClicked(view);
			}
		});
		
		pickRecentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				onPickRecentClicked(view);

			}
		});
		
		recentList.setVisibility(View.GONE);
		layoutManager = new LinearLayoutManager(this);
		recentList.setLayoutManager(layoutManager);
		// Rows call fetchPricesAndAdd with the raw stored number.
		recentAdapter = new RecentAdapter(this::fetchPricesAndAdd);
		recentList.setAdapter(recentAdapter);
		// Each listener captures its own character, so key i appends the digit '0' + i.
		for (int i = 0; i < 10; i++) {
			final char c = (char) ('0' + i);
			dialPadButtons[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					onDigitClicked(c, view);

				}
			});
		}
		
		dialPadButtons[10].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				onPlusClicked(view);

			}
		});

		dialPadButtons[11].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				onDoneClicked(view);

			}
		});
		
		dialPadButtons[12].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				onDeleteClicked(view);

			}
		});
		
		dialPadButtons[12].setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				return onDeleteLongClicked(view);
			}
		});
		
		faxEntry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				onFaxEntryClicked(view);

			}
		});
		
		// Sets the starting key state: Plus on, Done off and a blank entry.
		displayNumber("");
	
	}
	
	
	/**
	 * After a grant pickContact runs again and now launches the picker; a denial is only logged
	 * and the screen stays as it is.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults){
		if (requestCode == 100) { //read contacts
			if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Logger.info(this, "User denied READ_CONTACTS permission");
			} else {
				pickContact();
			}
		} else {
			super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		}

	}

	/**
	 * Re-runs the saved raw number through displayNumber so the mask and button states are
	 * rebuilt; a null value falls back to the current faxNumber.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		final String restored = savedInstanceState.getString("recipient_faxnumber");
		displayNumber(FileUtils.orDefault(restored, faxNumber));
	}

	/**
	 * Reloading on every resume lets the list include jobs sent while this screen was in the
	 * background.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		recentList.setVisibility(View.GONE);
		loadRecentNumbers();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the unformatted number; onRestoreInstanceState formats it again.
		outState.putString("recipient_faxnumber", faxNumber);
	}

	/**
	 * The candidate is checked before display: a price entry with a leading-zero code rejects the
	 * digit with an alert, so the entry stays unchanged.
	 */
	private void appendDigit(char digit) {
		hideRecentList();
		final String newEntry = faxNumber + digit;
		FaxStatus q = FaxStatus.lookup(newEntry, getPrices());
		if (q != null && FileUtils.notEmpty(q.leadingZeroCode)) {
			AlertDialogs.showAlert(this,"Unsupported Number","OK", "Do not include the leading 0 when using country code " + FileUtils.withPrefix(q.leadingZeroCode, "+") + ".");
		} else {
			displayNumber(newEntry);
		}
	}

	/**
	 * Deletes from the raw number, so mask separators are never removed on their own; an empty
	 * entry is left as is.
	 */
	private void deleteDigit() {
		hideRecentList();
		if (faxNumber.length() > 0) {
			displayNumber(faxNumber.substring(0, faxNumber.length() - 1));
		}
	}

	private boolean clearNumber() {
		hideRecentList();
		displayNumber("");
		return true;
	}

	/**
	 * Done is enabled only when displayNumber judged the entry complete, so this normally submits
	 * a validated number.
	 */
	private void submitNumber() {
		hideRecentList();
		fetchPricesAndAdd(faxNumber);
	}

	/**
	 * "+" can only start an entry; its length of 1 stays under the three-character threshold, so
	 * it is stored as is and Plus is disabled.
	 */
	private void appendPlus() {
		hideRecentList();
		if (!FileUtils.notEmpty(faxNumber)) {
			displayNumber("+");
		}
	}

	/**
	 * API 23 and above get a floating popup next to the field; older releases use the standard
	 * action bar mode.
	 */
	private void showCopyPasteMenu() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			faxEntry.startActionMode(actionModeCallback, ActionMode.TYPE_FLOATING);
		} else {
			faxEntry.startActionMode(actionModeCallback);
		}
	}

	private void copyToClipboard() {
		try {

			final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (clipboard == null) {
				return;
			}
			// Copies the formatted text with its spaces; pasting it back passes through
			// cleanNumber before display.
			final ClipData clip = ClipData.newPlainText("fax number", faxEntry.getText());
			clipboard.setPrimaryClip(clip);
		} catch(Exception e) {
			Logger.error(this, "Unable to copy fax to clipboard", e);
		}
	}

	private void hideRecentList() {
		recentList.setVisibility(View.GONE);
	}

	/**
	 * Given to the invalid-number alert; the outcome is ignored, so dismissing leaves the previous
	 * entry in place.
	 */
	private static void onDialogDismissed(int outcome) {

    }
}
