/*
 * Collects the user's name, phone, email, address and notification choice, pre-filled from values
 * stored in AppState, and sends them with ServerRequest.updateSettings when the save menu item is
 * tapped. Edits to the name and email fields call updateSubmitState. That method recomputes
 * canSubmit and invalidates the options menu, so onCreateOptionsMenu runs again and enables or
 * disables the save item. The warnedOfMissingInfo flag decides whether any of this validation
 * applies; it is set on the first failed submit and is kept across recreation through the saved
 * instance state. Each method that needs the activity casts it to BaseActivity and logs an error
 * if that fails.
 */
package com.alsaro.review;

import android.app.Activity;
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
import com.alsaro.resources.IdRes;
import com.alsaro.resources.LayoutRes;
import com.alsaro.resources.MenuIds;
import com.alsaro.util.AppUtil;
import com.alsaro.view.LoadingDialog;

@SuppressWarnings("WeakerAccess, unused")
public class RegisterFragment extends Fragment {

	/**
	 * Starts true so the save item is enabled before the user has been warned.
	 */
	private boolean canSubmit = true;
	// Validation only restricts the menu and colors the labels once the user was warned about missing info
	private boolean warnedOfMissingInfo = false;

	/**
	 * Name must be non-blank after trimming and email must pass AppUtil.isEmail; for example, name
	 * "Ann" with email "ann@" gives canSubmit false, but only once the user has been warned.
	 */
	private void updateSubmitState() {
		try {
			BaseActivity activity = (BaseActivity) getActivity();
			if (activity == null) return;

			String name = activity.getTextFromView(IdRes.namevalue).trim();
			String email = activity.getTextFromView(IdRes.emailvalue).trim();

			final boolean hasName = AppUtil.hasText(name);
			final boolean hasEmail = AppUtil.isEmail(email);

			canSubmit = hasName && hasEmail;
			// Before the first warning the save item stays enabled, so tapping it reaches
			// submitRegistration, which explains what is missing.
			if (!warnedOfMissingInfo) {
				canSubmit = true;
			}

			// Invalidating the menu makes onCreateOptionsMenu run again and apply the new
			// canSubmit value.
			getActivity().invalidateOptionsMenu();

			if (warnedOfMissingInfo) {
				activity.setTextColor(IdRes.namelabel, (hasName ? Color.BLACK : Color.RED));
				activity.setTextColor(IdRes.emaillabel, (hasEmail ? Color.BLACK : Color.RED));
			}
		} catch (Exception e) {
			// Any exception in this block ends up here, not only a failed cast.
			AppLogger.logError(this, "Registration fragment added to non-BaseActivity derived activity", e);
		}
	}

	/**
	 * All five inputs are stored under their keys before validation, so typed values persist even
	 * when the submit is rejected. Name is checked before email, so only the first missing field
	 * gets the toast and focus.
	 */
	private void submitRegistration() {
		try {
			BaseActivity activity = (BaseActivity) getActivity();
			if (activity == null) return;

			final String name = activity.saveTextInput(IdRes.namevalue, "username");
			activity.saveTextInput(IdRes.phonevalue, "userphone");
			final String email = activity.saveTextInput(IdRes.emailvalue, "useremail");
			activity.saveTextInput(IdRes.addressvalue, "useraddress");
			activity.saveCheckbox(IdRes.notifyvalue, "usernotify");

			if (!AppUtil.hasText(name)) {
				activity.showToast("Please enter your name");
				activity.focusView(IdRes.namevalue);
				// Once this is set, updateSubmitState disables save and colors the labels red
				// until both fields are valid.
				warnedOfMissingInfo = true;
				updateSubmitState();
			} else if (!AppUtil.isEmail(email)) {
				activity.showToast("Please enter your email so we can provide support");
				activity.focusView(IdRes.emailvalue);
				warnedOfMissingInfo = true;
				updateSubmitState();
			} else {
				AppLogger.logInfo(activity, "sending registration");
				final LoadingDialog loading = new LoadingDialog(activity, "registering...");

				ServerRequest.updateSettings((response) -> {
					// Dismissed first so the dialog closes whatever the outcome.
					loading.dismiss();
					if (response.success) {
						// The server can accept the request yet flag the email; this is handled
						// like a local email failure.
						if (AppUtil.hasText(response.getFirstValue("invalid_email"))) {
							activity.showToast("Please enter a valid email so we can provide support");
							activity.focusView(IdRes.emailvalue);
							warnedOfMissingInfo = true;
							updateSubmitState();
						} else {
							activity.showToast("Registration saved");
							activity.finish();
						}
					} else {
						activity.showToast("Registration failed: " + response.message);
						// On failure the screen stays open with the fields still filled in.
						AppLogger.logError(getActivity(), "Failed to register user information: " + response.message);
					}
				});
			}
		} catch (Exception e) {
			AppLogger.logError(this, "Registration fragment added to non-BaseActivity derived activity", e);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			Activity activity = (BaseActivity) getActivity();
			if (activity == null) return;

			// Keeps the keyboard hidden when the screen opens.
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			// Runs once the views exist, so the first menu state and label colors match the
			// pre-filled values.
			updateSubmitState();
		} catch (Exception e) {
			AppLogger.logError(this, "Registration fragment added to non-BaseActivity derived activity", e);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(MenuIds.registration_fragment_menu, menu);
		MenuItem menuItem = menu.findItem(IdRes.save_registration);
		if (menuItem != null) {
			// Reads canSubmit each time the menu is rebuilt after invalidateOptionsMenu.
			menuItem.setEnabled(canSubmit);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutRes.actualsoftwarelib_fragment_register, container, false);

		// Without this the fragment receives neither menu callback.
		setHasOptionsMenu(true);

		ViewHelper.bindText(view, IdRes.phonevalue, "userphone", "");
		ViewHelper.bindTextField(view, IdRes.addressvalue, "useraddress", "");
		ViewHelper.bindCheckbox(view, IdRes.notifyvalue, "usernotify", true);

		// Uses the stored "username" if present, otherwise the Google account name, and
		// revalidates on every change.
		ViewHelper.bindInput(view, IdRes.namevalue,
			AppState.getInstance().getStringOrDefault("username", AppState.getInstance().getGoogleName()),
			() -> updateSubmitState());

		ViewHelper.bindInput(view, IdRes.emailvalue,
			AppState.getInstance().getStringOrDefault("useremail", AppState.getInstance().getGoogleEmail()),
			() -> updateSubmitState());

		// Missing arguments become an empty bundle, so both labels are bound with null.
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
		}

		ViewHelper.bindLabel(view, IdRes.title, args.getString("regtitle"));
		ViewHelper.bindLabel(view, IdRes.titlecaption, args.getString("regdesc"));

		// Restores the flag so validation stays active after the fragment is recreated.
		if (savedInstanceState != null) {
			warnedOfMissingInfo = savedInstanceState.getBoolean("warnedofmissinginfo");
		}

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == IdRes.save_registration) {
			submitRegistration();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		try {
			BaseActivity activity = (BaseActivity) getActivity();
			if (activity == null) return;

			// Stores the inputs under the same keys that onCreateView reads, so recreation brings
			// back what was typed.
			activity.saveTextInput(IdRes.namevalue, "username");
			activity.saveTextInput(IdRes.phonevalue, "userphone");
			activity.saveTextInput(IdRes.emailvalue, "useremail");
			activity.saveTextInput(IdRes.addressvalue, "useraddress");
			activity.saveCheckbox(IdRes.notifyvalue, "usernotify");

			outState.putBoolean("warnedofmissinginfo", warnedOfMissingInfo);
		} catch (Exception e) {
			AppLogger.logError(this, "Registration fragment added to non-BaseActivity derived activity", e);
		}
	}

}
