package com.alsaro.faxfile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.alsaro.faxfile.AppPrefs;
import com.alsaro.faxfile.FaxContact;
import com.alsaro.faxfile.R;
import com.alsaro.faxfile.util.DialogUtil;
import com.alsaro.faxfile.util.FaxNumberUtil;

/**
 * enter the number of an individual fax machine
 * uses bundle key value as text if passed
 * on exit, sets intent value bundle key to the entered number
 */
public class FaxNumberEnterActivity extends SetupActivity {

	/**
	 * Field for entering one fax number. The result goes back to the caller under the "value"
	 * extra.
	 */
	private EditText faxNumberField;
	private Button nextButton;
	TextView intlHelpLink;
	
	/**
	 *returns true if number is valid for sending
	 */
	final boolean isNumberValid() {
		String text = faxNumberField.getText().toString().trim();
		return FaxNumberUtil.isValidFax(text);
	}

	private void setNextEnabled(boolean enabled) {
		nextButton.setEnabled(enabled);
	}

	
	/**
	 * handles a fax number submission
	 */
	final void submitNumber() {
		AppPrefs prefs = new AppPrefs(this);
		Editable txt = faxNumberField.getText();
		String normNumber = "";
		if(txt!=null) {
			normNumber = FaxNumberUtil.normalizeNumber(txt.toString());
		}
		// A number that parses to a country code is rejected while it still has the leading 0, and
		// the screen stays open so the user can correct it.
		FaxContact contact = FaxContact.parse(normNumber, prefs.getContacts());
		if(contact!=null && FaxNumberUtil.hasLeadingZero(contact.number)) {
			DialogUtil.showMessage(this, "Invalid fax number", "OK", "Do not include the leading 0 when using country code " + FaxNumberUtil.prefixNumber(contact.number, "+")+".");
		} else {
			Intent intent = new Intent();
			intent.putExtra("value", FaxNumberUtil.normalizeNumber(faxNumberField.getText().toString()));
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	@Override public void onBackPressed() {
		//returned back button, return blank fax number
		faxNumberField.setText("");
		submitNumber();
		
		super.onBackPressed();
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup checks are turned off here because this screen only collects a number.
		setupCheckEnabled = false;
		setContentView(R.layout.fax_number_enter);

        //dim the activity behind this window
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		//populate fax number
		try {
			faxNumberField = (EditText)findViewById(R.id.fax_number);
			// The starting value is applied only on first creation; on recreation the field
			// restores its own text.
			if(savedInstanceState==null) {
				Intent intent = getIntent();
				String startingValue = intent.getExtras().getString("value");
				faxNumberField.setText(startingValue);
				faxNumberField.setSelection(startingValue.length());
			}
		} catch(Exception ex) {
			//missing fax number field
		}
		
		//load next button
		try {
			nextButton = (Button)findViewById(R.id.btnNext);
			nextButton.setOnClickListener(new NextButtonListener(this));
		} catch(Exception ex) {
			//missing next button
		}
		
		//set up intl help link
		try {
			intlHelpLink = (TextView)findViewById(R.id.intlhelplink);
			intlHelpLink.setOnTouchListener(new IntlHelpTouchListener(this));
			intlHelpLink.setOnClickListener(new IntlHelpClickListener(this));
		} catch(Exception ex) {
			//missing item
		}
		
		//activate watcher
		FaxNumberWatcher watcher = new FaxNumberWatcher(this);
		faxNumberField.addTextChangedListener(watcher);
		faxNumberField.setOnEditorActionListener(new EditorActionListener(this));
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(faxNumberField, InputMethodManager.SHOW_FORCED);
		// The initial state of the Next button matches the starting text; the watcher keeps it in
		// step after that.
		setNextEnabled(isNumberValid());
		faxNumberField.setFocusable(true);
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		addSetupMenuItems(menu);
		return super.onCreateOptionsMenu(menu);
	}

}
