/*
 * While the screen is resumed, a listener on FaxApp's currentFaxJob calls refreshViews, which
 * rebuilds both lists from the stored job. Each edit asks the job for its edited form and stores
 * it with updateJob. Typed numbers, picked contacts and chosen contact numbers come back through
 * onActivityResult under three request codes. All of them pass through addRecipient, so
 * FaxableJob's checks and the duplicate prompt apply to every source. Picking a contact first
 * needs READ_CONTACTS and resumes from onRequestPermissionsResult once it is granted.
 */
package com.alsaro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alsaro.faxfile.ContactInfo;
import com.alsaro.faxfile.R;
import com.alsaro.prefs.ObservableSetting;
import com.alsaro.util.AppUtil;
import com.alsaro.view.Toaster;

import java.util.ArrayList;

/**
 * The main screen: shows the files and recipients of the current fax job, adds documents and fax
 * numbers to it, takes files shared into the app and moves on to the confirm step.
 */
public class ScreenFaxSetup extends BaseActivity {

    /**
     * These codes only tell results apart in onActivityResult and onRequestPermissionsResult, so
     * each must stay distinct.
     */
    private static final int NUMBER_REQUEST = 1;
    private static final int CONTACT_REQUEST = 2;
    private static final int SELECT_NUMBER_REQUEST = 3;
    private static final int CONTACTS_PERMISSION = 4;

    private LinearLayout fileList;
    private LinearLayout recipientList;
    private Button nextButton;

    /**
     * Null while paused; set again on every resume.
     */
    private ObservableSetting.Listener jobListener;

    /**
     * The recipient whose number is being changed in ScreenFaxNumberEntry; null when a new number
     * is typed.
     */
    private FaxableRecipient editedRecipient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_fax_setup);
        AppLogger.logInfo(this, "setup page");

        fileList = findViewById(R.id.fileList);
        recipientList = findViewById(R.id.recipientList);
        nextButton = findViewById(R.id.nextButton);

        // No result is awaited here; files added on that screen show up because onResume redraws
        // from the stored job.
        setViewClickListener(R.id.addDocumentButton, view -> startActivity(new Intent(this, ScreenFileSourceSelect.class)));
        setViewClickListener(R.id.addNumberButton, view -> openNumberEntry(null));
        setViewClickListener(R.id.addContactButton, view -> pickContact());
        nextButton.setOnClickListener(view -> startActivity(new Intent(this, ScreenFaxConfirm.class)));

        // Only on a fresh start; a recreated screen has already handled its intent.
        if (savedInstanceState == null)
            handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent, and it is handled at
        // once since the screen already exists.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Kept in a field so onPause removes the same instance.
        FaxApp.getInstance().currentFaxJob.addListener(jobListener = this::refreshViews);
        // Redraws at once, because changes made while paused had no listener to report them.
        refreshViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the listener keeps a paused screen from rebuilding its views on every job
        // change.
        FaxApp.getInstance().currentFaxJob.removeListener(jobListener);
        jobListener = null;
    }

    /**
     * The splash passes "checkstatus" as the string "true" to open the status list; files shared
     * into the app are added to the current job.
     */
    private void handleIntent(Intent intent) {
        if (intent == null)
            return;
        // The early return means an intent carrying checkstatus never adds shared files, even if
        // it also has a send or view action.
        if ("true".equals(intent.getStringExtra("checkstatus"))) {
            openFaxStatus();
            return;
        }
        final String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)
                || Intent.ACTION_VIEW.equals(action)) {
            // The job's onIntent reads the shared content and hands back the job to store.
            FaxApp.getInstance().currentFaxJob.getJob().onIntent(this, intent,
                    job -> FaxApp.getInstance().currentFaxJob.updateJob(job));
        }
    }

    private void refreshViews() {
        final FaxableJob job = FaxApp.getInstance().currentFaxJob.getJob();
        final LayoutInflater inflater = LayoutInflater.from(this);

        // Rows are rebuilt from scratch each time, and each click handler keeps the file or
        // recipient object from this snapshot of the job.
        fileList.removeAllViews();
        for (final FaxableFile file : job.fileList) {
            TextView row = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, fileList, false);
            row.setText(file.displayname);
            row.setOnClickListener(view -> showFileEdits(file));
            fileList.addView(row);
        }

        recipientList.removeAllViews();
        for (final FaxableRecipient recipient : job.recipientList) {
            TextView row = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, recipientList, false);
            // A named recipient shows name and formatted number separated by two spaces; an
            // unnamed one shows only the number.
            row.setText(AppUtil.hasText(recipient.name) ? recipient.name + "  " + recipient.formatPhone() : recipient.formatPhone());
            row.setOnClickListener(view -> showRecipientEdits(recipient));
            recipientList.addView(row);
        }

        // For example, two files and no recipients leave Next disabled until a number is added.
        nextButton.setEnabled(!job.fileList.isEmpty() && !job.recipientList.isEmpty());
    }

    private void showFileEdits(final FaxableFile file) {
        final String[] items = { getString(R.string.fax_setup_move_up), getString(R.string.fax_setup_move_down),
                getString(R.string.fax_setup_remove) };
        new AlertDialog.Builder(this)
                .setTitle(file.displayname)
                .setItems(items, (dialog, which) -> {
                    // The job is read again at click time, not captured when the dialog opened, so
                    // edits made in between are kept.
                    final FaxableJob job = FaxApp.getInstance().currentFaxJob.getJob();
                    // which indexes the items array: 0 moves up, 1 moves down, and any other index
                    // removes the file.
                    if (which == 0)
                        FaxApp.getInstance().currentFaxJob.updateJob(job.moveFileUp(file));
                    else if (which == 1)
                        FaxApp.getInstance().currentFaxJob.updateJob(job.moveFileDown(file));
                    else
                        FaxApp.getInstance().currentFaxJob.updateJob(job.removeFile(file));
                })
                .show();
    }

    private void showRecipientEdits(final FaxableRecipient recipient) {
        final String[] items = { getString(R.string.fax_setup_change_number), getString(R.string.fax_setup_remove) };
        new AlertDialog.Builder(this)
                .setTitle(recipient.title())
                .setItems(items, (dialog, which) -> {
                    // Item 0 reopens number entry for this recipient; the other item removes it
                    // from the job.
                    if (which == 0) {
                        openNumberEntry(recipient);
                    } else {
                        final FaxableJob job = FaxApp.getInstance().currentFaxJob.getJob();
                        FaxApp.getInstance().currentFaxJob.updateJob(job.removeRecipient(recipient));
                    }
                })
                .show();
    }

    private void openNumberEntry(FaxableRecipient recipient) {
        // The field tells onActivityResult whether to replace a recipient or add a new one. A
        // cancelled entry leaves it set, but every call here overwrites it first.
        editedRecipient = recipient;
        final Intent i = new Intent(this, ScreenFaxNumberEntry.class);
        // The number entry screen also returns its result under "value", which onActivityResult
        // reads.
        if (recipient != null)
            i.putExtra("value", recipient.phone);
        startActivityForResult(i, NUMBER_REQUEST);
    }

    private void pickContact() {
        // Without READ_CONTACTS this only asks; onRequestPermissionsResult opens the picker once
        // it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Nothing else happens until the permission result arrives.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS }, CONTACTS_PERMISSION);
            return;
        }
        try {
            // The picked contact's URI comes back as the result data and goes to onContactPicked.
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), CONTACT_REQUEST);
        } catch (ActivityNotFoundException e) {
            AppLogger.logError(this, "failed to open contact book activity", e);
            showMessage(getString(R.string.fax_setup_no_contacts_app));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CONTACTS_PERMISSION) {
            // A denial, or an empty result from an interrupted request, does nothing and shows no
            // message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                pickContact();
            return;
        }
        // Other request codes are left to the base activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The first picked contact with a phone number is used; a contact with several numbers goes
     * through ScreenFaxNumberSelect first.
     */
    private void onContactPicked(Uri contactUri) {
        // Contacts with no phone number are passed over by the loop below.
        final ArrayList<ContactInfo> contacts = ContactInfo.loadAll(this, contactUri);
        for (ContactInfo contact : contacts) {
            // For example, with two contacts holding zero and three numbers, the first is skipped
            // and the second opens the number selection screen.
            if (contact.phonelist.size() == 1) {
                addRecipient(FaxApp.getInstance().currentFaxJob.getJob(), new FaxableRecipient(contact));
                return;
            }
            if (contact.phonelist.size() > 1) {
                final Intent i = new Intent(this, ScreenFaxNumberSelect.class);
                i.putExtra("contact", contact);
                startActivityForResult(i, SELECT_NUMBER_REQUEST);
                return;
            }
        }
        // Reached when nothing came back or no contact had a number.
        showMessage(getString(R.string.fax_setup_contact_without_number));
    }

    /**
     * Adds the recipient to the given job with the checks FaxableJob makes and stores the result;
     * a number already in the job is added again only after the user agrees to send a second copy.
     */
    private void addRecipient(FaxableJob job, FaxableRecipient recipient) {
        final FaxableJob.Result result = job.addRecipient(recipient);
        if (result.errorTitle != null) {
            // An error is shown with an OK button and the job is not stored.
            Toaster.showMessage(this, result.errorTitle, "OK", result.errorMessage);
            return;
        }
        // A result that is neither added nor an error stores nothing and shows nothing.
        if (!result.added)
            return;
        // The prompt shows once per job: Boolean.TRUE.equals treats a null flag as not yet warned.
        // Yes stores the job marked as warned, so later duplicates skip the prompt; No leaves the
        // stored job unchanged.
        if (result.duplicate && !Boolean.TRUE.equals(job.dupRecipientWarned)) {
            Toaster.ask(this, getString(R.string.fax_setup_duplicate_title), getString(R.string.fax_setup_duplicate_message),
                    getString(R.string.fax_setup_duplicate_yes), getString(R.string.fax_setup_duplicate_no), which -> {
                        // Index 0 is the yes button.
                        if (which == 0)
                            FaxApp.getInstance().currentFaxJob.updateJob(result.job.withRecipientWarned());
                    });
            return;
        }
        FaxApp.getInstance().currentFaxJob.updateJob(result.job);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK (back, cancel) means no number was chosen.
        if (resultCode != Activity.RESULT_OK || data == null)
            return;
        try {
            if (requestCode == NUMBER_REQUEST) {
                final String number = data.getStringExtra("value");
                if (AppUtil.isBlank(number))
                    return;
                // A changed number replaces the recipient it was opened for, keeping its name; the job
                // is stored only if the new number passes the checks.
                final FaxableJob job = FaxApp.getInstance().currentFaxJob.getJob();
                // Because addRecipient stores only a passing job, a rejected new number leaves the
                // old recipient in place.
                if (editedRecipient != null)
                    addRecipient(job.removeRecipient(editedRecipient), new FaxableRecipient(number, editedRecipient.name));
                else
                    addRecipient(job, new FaxableRecipient(number));
                // Cleared only after an accepted result, so the next edit starts clean.
                editedRecipient = null;
            } else if (requestCode == CONTACT_REQUEST) {
                onContactPicked(data.getData());
            } else if (requestCode == SELECT_NUMBER_REQUEST) {
                // The contact comes back under the same "contact" extra it was sent with and is
                // added as returned.
                final ContactInfo contact = (ContactInfo) data.getSerializableExtra("contact");
                if (contact != null)
                    addRecipient(FaxApp.getInstance().currentFaxJob.getJob(), new FaxableRecipient(contact));
            }
        } catch (Exception e) {
            // Any exception while reading extras or building a recipient is logged and reported as
            // an invalid recipient; nothing is stored for that result.
            AppLogger.logError(this, "failed to add recipient", e);
            showMessage(getString(R.string.fax_setup_invalid_recipient));
        }
    }
}
