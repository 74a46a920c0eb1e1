/*
 * Edits the sender name, sender fax number and a fax-notification checkbox, all loaded from
 * AppPrefs in onCreate. Text watchers and editor-action listeners are attached to both fields.
 * updateSaveButton enables save only when the trimmed name is non-empty and the normalized fax
 * number is valid. saveSettings applies the same checks before storing. Save closes only when the
 * checks pass, while Back closes with RESULT_OK even when they fail.
 */
package com.alsaro.faxfile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.alsaro.faxfile.AppPrefs;
import com.alsaro.faxfile.R;
import com.alsaro.faxfile.util.FaxNumberUtil;

import java.util.ArrayList;

public class SettingsDialog extends SetupActivity
{
	
	private EditText fromNameField;
	private EditText fromFaxField;
	private Button saveButton;

	protected void focusFaxField()
	{
		fromFaxField.requestFocus();
	}
	
	@Override
	public void onBackPressed()
	{
	  saveSettings();
	  setResult(Activity.RESULT_OK, new Intent());
	  finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	  setContentView(R.layout.settings);
	  // dim whatever is behind this dialog
	  getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	  
	  try {
      Bundle bundle = getIntent().getExtras();
      // A missing extras bundle or title throws and is swallowed, and an empty title keeps the
      // default.
      String title = bundle.getString("title");
      if (title.length() > 0) setTitle(title);
  	} catch (Exception e) {}
  	
	  AppPrefs prefs = new AppPrefs(this);
	  ArrayList faxCodes = prefs.getFaxCodes();

	  fromNameField = (EditText) findViewById(R.id.from_name);
	  try {
	  	fromNameField.setText(prefs.getString("fromname"));
	  } catch (Exception e) {
	  }
	  fromNameField.addTextChangedListener(new FromNameWatcher(this));
	  fromNameField.setOnEditorActionListener(new FromNameActionListener(this));
	  
	  fromFaxField = (EditText) findViewById(R.id.from_fax);
	  try {
	  	// The stored number is shown formatted with the stored fax codes. saveSettings normalizes
	  	// it again before storing.
	  	fromFaxField.setText(FaxNumberUtil.formatNumber(prefs.getString("fromfax"), faxCodes));
	  } catch (Exception e) {
	  }
	  fromFaxField.addTextChangedListener(new FromFaxWatcher(this));
	  fromFaxField.setOnEditorActionListener(new FromFaxActionListener(this));
	  
	  loadCheckBox(R.id.enablefaxnotifications, "enfaxnotify", true);

	  saveButton = (Button) findViewById(R.id.btn_save);
	  saveButton.setOnClickListener(new SaveClickListener(this));
	  // Called once here so the button starts in the right state before any text changes.
	  updateSaveButton();
	}

	protected void onSaveRequested()
	{
  	saveAndClose();
	}

	protected void updateSaveButton()
	{
		String fromName = fromNameField.getText().toString().trim();
		String fromFax = FaxNumberUtil.normalizeNumber(fromFaxField.getText().toString()).trim();
		// Same rule as saveSettings, so an enabled button means the save checks will pass.
		boolean enable = fromName.length() > 0 && FaxNumberUtil.isValidFax(fromFax);
    saveButton.setEnabled(enable);
	}

	protected void saveAndClose()
	{
		// On a failed check the dialog stays open, with focus on the field that failed.
		if (saveSettings() == true) {
      setResult(Activity.RESULT_OK, new Intent());
      finish();		
		}
	}
	
	protected boolean saveSettings()
	{
		String fromName = fromNameField.getText().toString().trim();
		String fromFax = FaxNumberUtil.normalizeNumber(fromFaxField.getText().toString()).trim();
		if (fromName.length() == 0) {
			fromNameField.requestFocus();
			return false;
		}
		else if (!FaxNumberUtil.isValidFax(fromFax)) {
			fromFaxField.requestFocus();
			return false;
		}
		// saveCheckBox is reached only after both checks pass.
		saveCheckBox(R.id.enablefaxnotifications, "enfaxnotify");
    AppPrefs prefs = new AppPrefs(this);
    prefs.putSetting("fromname", fromName);
    prefs.putSetting("fromfax", fromFax);
    prefs.save();
    return true;
	}

}
