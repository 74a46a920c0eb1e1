/*
 * Edits the sender name and fax number and shows which Google account is linked. The text watchers
 * re-check both fields on each edit and toggle the Save menu item through invalidateOptionsMenu
 * and onPrepareOptionsMenu. Saving validates the fields, writes them to the app preferences,
 * refreshes the current fax job's sender, and sends the settings to the server without waiting for
 * a reply. Pressing back with unsaved edits offers to save, discard or keep editing.
 */
package com.alsaro;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alsaro.faxfile.R;
import com.alsaro.faxfile.DialingRule;
import com.alsaro.net.ServerRequest;
import com.alsaro.util.AppUtil;
import com.alsaro.view.ViewNotFoundException;
import com.alsaro.view.Toaster;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.text.MessageFormat;
import java.util.List;

public class ScreenSettings extends BaseActivity  {
	private EditText nameField;
	private EditText faxField;
    private Button googleLoginButton;
    private TextView googleLoginIdView;

	/**
	 * Starts true and changes only through refreshSaveEnabled, which rebuilds the menu only when
	 * the value actually flips.
	 */
	private boolean saveEnabled = true;

	protected void onSaveAction() {
		saveAndClose();
	}

	@Override
	protected boolean isDrawerSuppressed() {
		return true;
	}

	private void startGoogleLogin() {
		// Signs out first and starts sign-in in the callback, so the user always chooses an
		// account afresh.
		signOut(signedOut -> startSignIn());
	}

	private void refreshGoogleLoginState() {
		// The label follows the Google id stored in FaxApp, not the account passed to
		// handleSignInAccount.
		if (AppUtil.hasText(FaxApp.getInstance().getGoogleId())) {
			googleLoginButton.setText(R.string.googleLoginChangeButtonText);
			String message = MessageFormat.format(getString(R.string.GoogleLoginName), FaxApp.getInstance().getGoogleName());
			googleLoginIdView.setText(message);
			googleLoginIdView.setVisibility(View.VISIBLE);
		} else {
			googleLoginButton.setText(R.string.googleLogingButtonText);
			googleLoginIdView.setText(R.string.GoogleLoginNoAccountSelected);
			googleLoginIdView.setVisibility(View.VISIBLE);
		}
	}

	protected void focusFaxField() {
		faxField.requestFocus();
	}

	protected void saveAndClose() {
		if (trySaveSettings()) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	protected boolean trySaveSettings() {
		String name = nameField.getText().toString().trim();
		// The number is normalized before validation, and that normalized form is what gets
		// stored.
		String fax = AppUtil.normalizePhone(faxField.getText().toString()).trim();

		// Validation stops at the first bad field and moves focus to it; nothing is saved unless
		// both fields pass.
		if (name.length() == 0) {
			nameField.requestFocus();
			return false;
		}
		if (!AppUtil.isValidPhone(fax)) {
			faxField.requestFocus();
			return false;
		}
		FaxApp app = FaxApp.getInstance();
		app.usernamePref.updateString(name);
		app.fromFaxPref.updateString(fax);

		// re-set the current fax job from its stored value
		FaxApp.getInstance().currentFaxJob.updateJob(FaxApp.getInstance().currentFaxJob.getJob().withUpdatedSender());

		// The response is ignored, so saving succeeds locally even if the server update fails.
		ServerRequest.updateSettings(response -> {});

		return true;
	}

	protected void refreshSaveEnabled() {
		String name = nameField.getText().toString().trim();
		// Validates the trimmed text as typed, without the normalization trySaveSettings applies.
		String fax = faxField.getText().toString().trim();
        boolean enabled = name.length() > 0 && AppUtil.isValidPhone(fax);
		if (saveEnabled != enabled) {
			saveEnabled = enabled;
			invalidateOptionsMenu();
		}
	}

	@Override
	public void onBackPressed() {
		FaxApp app = FaxApp.getInstance();
        List<DialingRule> rules = app.getPriceList();

        // Compares the stored name and the display-formatted stored fax against the raw field
        // text. Any difference, including added spaces, counts as a change and brings up the
        // dialog.
        boolean unchanged =
        		AppUtil.objectsEqual(app.usernamePref.getString(), nameField.getText().toString()) &&
        		AppUtil.objectsEqual(DialingRule.formatForDisplay(app.fromFaxPref.getString(), rules), faxField.getText().toString());
        if (unchanged) {
			setResult(Activity.RESULT_CANCELED);
			finish();
        }
        else {
        	Toaster.showChoiceDialog(this, "Save Changes",
        			"Would you like to save your changes?", "Save", "Discard", "Keep Editing",
        			which -> {
                        if (which == 0) {
                            // Choosing Save closes with RESULT_OK once the settings are stored; when
                            // validation fails the bad field gets focus and editing goes on.
                            if (!trySaveSettings())
                                return;
                            setResult(Activity.RESULT_OK);
                            finish();
                            return;
                        }
                        // Choice 1 discards the edits; any other choice, such as Keep Editing,
                        // leaves the screen open.
                        if (which == 1) {
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                            return;
                        }
                    });
        }
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_settings);

        // Dims the window behind this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        try {
			nameField = findViewOfClass(R.id.from_name, EditText.class);
			faxField = findViewOfClass(R.id.from_fax, EditText.class);
			googleLoginButton = findButton(R.id.googleLogin);
			googleLoginButton.setOnClickListener(view -> startGoogleLogin());
			googleLoginIdView = findTextView(R.id.googleLoginId);
			googleLoginIdView.setVisibility(View.GONE);
		} catch (ViewNotFoundException e) {
			AppLogger.logError(this, "View setup failed " + getLocalClassName() + ".onCreate()", e);
			finish();
			return;
		}

		nameField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				refreshSaveEnabled();
			}
        });
		// Pressing Done in the name field moves focus to the fax field, and Done in the fax field
		// runs the save action.
		nameField.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				focusFaxField();
				return true;
			}
			return false;
		});

		faxField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				refreshSaveEnabled();
			}
		});
		faxField.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				onSaveAction();
				return true;
			}
			return false;
		});

		// Fields are filled from preferences only on first creation; after recreation the fields'
		// restored text is left as it is.
		if (savedInstanceState == null) {
			AppLogger.logInfo(this, "settings");

			String title = getIntent().getStringExtra("title");
			if (AppUtil.hasText(title)) {
				setActionBarTitle(title);
			}
			
			FaxApp app = FaxApp.getInstance();
			List<DialingRule> rules = app.getPriceList();
			nameField.setText(app.usernamePref.getString());
			faxField.setText(DialingRule.formatForDisplay(app.fromFaxPref.getString(), rules));

            // Runs once after filling so the menu matches the loaded values before the user types
            // anything.
            refreshSaveEnabled();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The save string resource id doubles as the menu item id, which is how
		// onPrepareOptionsMenu finds the item again.
		addMenuItem(menu, R.string.save, getString(R.string.save), R.drawable.ic_save, item -> {
            saveAndClose();
            return true;
        });
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem saveAction = menu.findItem(R.string.save);
        if (saveAction != null) {
            saveAction.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            saveAction.setEnabled(saveEnabled);
        }
        return super.onPrepareOptionsMenu(menu);
	}

    @Override
    protected void onStart() {
        super.onStart();
        // GoogleSignIn returns null when no account is signed in, and the handler below refreshes
        // the label either way.
        handleSignInAccount(GoogleSignIn.getLastSignedInAccount(this));
    }

    @Override
    protected void handleSignInAccount(GoogleSignInAccount account) {
        super.handleSignInAccount(account);
        refreshGoogleLoginState();
    }
}
