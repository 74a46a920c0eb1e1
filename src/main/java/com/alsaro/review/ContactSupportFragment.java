/*
 * Collects a support request (name, email and question, plus phone, address and a notify flag),
 * validates it and hands it to an email app. Field values are read from stored settings in
 * onCreateView and written back by saveTextInput in onSaveInstanceState and before each submit.
 * The Send item's enabled state comes from sendEnabled, which updateValidation recomputes on every
 * edit before rebuilding the menu; errors appear only once a submit has failed and set
 * showMissingInfoErrors. A valid submit calls ServerRequest.updateSettings, then launchEmail
 * starts an email intent whose result finishes the host activity.
 */
package com.alsaro.review;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.alsaro.AppLogger;
import com.alsaro.AppState;
import com.alsaro.BaseActivity;
import com.alsaro.ViewHelper;
import com.alsaro.net.ServerRequest;
import com.alsaro.resources.AppResources;
import com.alsaro.resources.IdRes;
import com.alsaro.resources.LayoutRes;
import com.alsaro.resources.MenuIds;
import com.alsaro.util.AppUtil;
import com.alsaro.util.DebugReport;
import com.alsaro.view.LoadingDialog;

public class ContactSupportFragment extends Fragment  {
    /**
     * Read by onCreateOptionsMenu; stays true until error display is switched on.
     */
    private boolean sendEnabled = true;
    /**
     * Set by the first failed submit and kept across recreation; until then no errors are shown
     * and Send stays enabled.
     */
    private boolean showMissingInfoErrors = false;

    /**
     * The cast throws for a host that is not a BaseActivity; that is caught and logged here and in
     * the other lifecycle methods.
     */
    private void updateValidation() {
        try {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) return; // no action possible
            String name = activity.getTextFromView(IdRes.namevalue).trim();
            String email = activity.getTextFromView(IdRes.emailvalue).trim();
            String question = activity.getTextFromView(IdRes.questionvalue).trim();
            boolean nameIsValid = AppUtil.hasText(name);
            boolean emailIsValid = AppUtil.isEmail(email);
            boolean questionIsValid = AppUtil.hasText(question);

            sendEnabled = nameIsValid && emailIsValid && questionIsValid;

            // Before any failed submit Send stays enabled, so the user can tap it and be told what
            // is missing.
            if (!showMissingInfoErrors) {
                sendEnabled = true;
            }

            // Rebuilds the options menu so onCreateOptionsMenu applies the new sendEnabled.
            activity.invalidateOptionsMenu();

            if (showMissingInfoErrors) {
                // Each invalid field turns its label red, and an invalid question also gets a red
                // border.
                activity.setTextColor(IdRes.namelabel, nameIsValid ? Color.BLACK : Color.RED);
                activity.setTextColor(IdRes.emaillabel, emailIsValid ? Color.BLACK : Color.RED);

                activity.setTextColor(IdRes.questionlabel, questionIsValid ? Color.BLACK : Color.RED);
                activity.setViewBackground(IdRes.questionvalue, questionIsValid ? android.R.color.background_light : AppResources.border_red);
            }
        } catch (Exception e) {
            AppLogger.logError(this, "ContactSupport fragment added to non-BaseActivity derived activity", e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) return; // no action possible

            // Puts the cursor in the question field while keeping the soft keyboard hidden on
            // entry.
            activity.focusView(IdRes.questionvalue); // allow question to be entered immediately
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            updateValidation();
        } catch (Exception e) {
            AppLogger.logError(this, "Registration fragment added to non-BaseActivity derived activity", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutRes.actualsoftwarelib_fragment_contact, container, false);

        setHasOptionsMenu(true);

        // These keys are the same ones saveTextInput and saveCheckbox write, so values persist
        // between visits.
        ViewHelper.bindText(v, IdRes.phonevalue, "userphone", "");
        ViewHelper.bindTextField(v, IdRes.addressvalue, "useraddress", "");
        ViewHelper.bindCheckbox(v, IdRes.notifyvalue, "usernotify", true);
        // Name and email prefer the stored value and fall back to the Google account's; each edit
        // revalidates.
        ViewHelper.bindTextWithChange(v, IdRes.namevalue, AppState.getInstance().getStringOrDefault("username", AppState.getInstance().getGoogleName()), () -> updateValidation());
        ViewHelper.bindTextWithChange(v, IdRes.emailvalue, AppState.getInstance().getStringOrDefault("useremail", AppState.getInstance().getGoogleEmail()), () -> updateValidation());
        // The question always starts empty and is never written to settings.
        ViewHelper.bindTextWithChange(v, IdRes.questionvalue, "", () -> updateValidation());

        if (savedInstanceState != null) {
            // Uses the same key that onSaveInstanceState writes.
            showMissingInfoErrors = savedInstanceState.getBoolean("wantedOfMissingInfo");
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        try {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) return; // no action possible

            // Stores the current field values so they survive recreation and later visits.
            activity.saveTextInput(IdRes.namevalue, "username");
            activity.saveTextInput(IdRes.phonevalue, "userphone");
            activity.saveTextInput(IdRes.emailvalue, "useremail");
            activity.saveTextInput(IdRes.addressvalue, "useraddress");
            activity.saveCheckbox(IdRes.notifyvalue, "usernotify");

            bundle.putBoolean("wantedOfMissingInfo", showMissingInfoErrors);
        } catch (Exception e) {
            AppLogger.logError(this, "ContactSupport fragment added to non-BaseActivity derived activity", e);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(MenuIds.contact_support_fragment_menu, menu);

        MenuItem item = menu.findItem(IdRes.send_message);
        if (item != null) {
            item.setEnabled(sendEnabled);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == IdRes.send_message) {
            submitSupportRequest();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fields are saved before validation, so partial input is kept even when the request is
     * rejected.
     */
    private void submitSupportRequest() {
        try {

            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) return; // no action possible

            String name = activity.saveTextInput(IdRes.namevalue, "username");
            activity.saveTextInput(IdRes.phonevalue, "userphone");
            String email = activity.saveTextInput(IdRes.emailvalue, "useremail");
            activity.saveTextInput(IdRes.addressvalue, "useraddress");
            String question = activity.getTextFromView(IdRes.questionvalue).trim();
            activity.saveCheckbox(IdRes.notifyvalue, "usernotify");

            // Checks run in question, name, email order; only the first failure is reported, with
            // its field focused and error display turned on.
            if (!AppUtil.hasText(question)) {
                activity.showToast("Please describe your problem or enter a comment");
                activity.focusView(IdRes.questionvalue);

                showMissingInfoErrors = true;
                updateValidation();
                return;
            }

            if (!AppUtil.hasText(name)) {
                activity.showToast("Please enter your name");
                activity.focusView(IdRes.namevalue);

                showMissingInfoErrors = true;
                updateValidation();
                return;
            }

            if (!AppUtil.isEmail(email)) {
                activity.showToast("Please enter your email so we can respond");
                activity.focusView(IdRes.emailvalue);

                showMissingInfoErrors = true;
                updateValidation();
                return;
            }

            // Body is the region and question, then device info between separator lines.
            String emailBody = AppState.getInstance().getRegion() +" support request:\n\n" + question
                    + "\n\n\n\n"
                    + "======================\n"
                    + DebugReport.getDeviceInfo(activity)
                    + "======================\n\n";

            LoadingDialog savingDialog = new LoadingDialog(activity, "saving");
            ServerRequest.updateSettings(result -> {
                // The dialog is dismissed first, whatever the outcome.
                savingDialog.dismiss();
                // A failed server call still opens the email so the request is not lost.
                if (!result.success) {
                    AppLogger.logError(getActivity(), "Failed to save user information: " + result.message);

                    // save failed, but launch email to still allow support request to go through
                    launchEmail(emailBody);
                    return;
                }
                // An invalid email reported by the server stops here like a local check, and no
                // email is opened.
                if (AppUtil.hasText(result.getFirstValue("invalid_email"))) {
                    activity.showToast("Please enter a valid email so we can respond");
                    activity.focusView(IdRes.emailvalue);

                    showMissingInfoErrors = true;
                    updateValidation();
                    return;
                }
                launchEmail(emailBody);

            });
        } catch (Exception e) {
            AppLogger.logError(this, "ContactSupport fragment added to non-BaseActivity derived activity", e);
        }
    }

    /**
     * Request code 1 ties this intent to the branch in onActivityResult.
     */
    private void launchEmail(String emailBody) {
        try {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) return; // no action possible
            Bundle args = getArguments();
            // A missing bundle or key gives null, which the blank check below replaces with the
            // default address.
            String targetEmail = args == null ? null : args.getString("supportemailaddr");
            // Used when the caller supplies no support address, or no arguments bundle.
            if (AppUtil.isBlank(targetEmail)) {
                targetEmail = "support@vendor.example";
            }

            // For example, region US, version 2.1 and short id ab12 give "[SUPPORT] US a2.1 ab12".
            String subject = "[SUPPORT] " + AppState.getInstance().getRegion()
                    + " a" + AppState.getInstance().getVersionDisplayName()
                    + " " + AppState.getInstance().getSidShort();

            Intent intent = DebugReport.createEmailIntent(activity, targetEmail, subject, emailBody);
            startActivityForResult(intent, 1);
            AppLogger.logInfo(activity, "support email created");

        } catch (Exception e) {
            AppLogger.logError(this, "ContactSupport fragment added to non-BaseActivity derived activity", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is only logged; the host activity is finished for any result code.
        switch (requestCode) {
            case 1:
                try {
                    BaseActivity activity = (BaseActivity) getActivity();
                    if (activity == null) return; // no action possible
                    AppLogger.logInfo(activity, "support email might have been sent: " + resultCode);
                    activity.finish();
                } catch (Exception e) {
                    AppLogger.logError(this, "ContactSupport fragment added to non-BaseActivity derived activity", e);
                }
                break;
        }
    }

}
