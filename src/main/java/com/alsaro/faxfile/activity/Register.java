/*
 * Collects registration details, prefilled from AppPrefs, and checks them when the register button
 * is tapped, then starts a single RegistrationTask. The task reports back through onRegistered,
 * which shows an error toast or saves prefs. On success it closes the screen; on failure it clears
 * the task so the user can try again.
 */
package com.alsaro.faxfile.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.alsaro.faxfile.AppPrefs;
import com.alsaro.faxfile.R;
import com.alsaro.faxfile.RegistrationInfo;
import com.alsaro.faxfile.base.BaseActivity;
import com.alsaro.faxfile.util.FaxNumberUtil;

public class Register extends BaseActivity implements View.OnClickListener
{
	private RegistrationTask task = null;
	private EditText nameField, phoneField, emailField, addressField;
	private CheckBox notifyCheckBox;
	private Button registerButton;
	
	private void startRegistration(RegistrationInfo regInfo)
	{
		// The result is set to OK before the task starts, so the caller gets RESULT_OK once any
		// registration has been attempted, whatever its outcome.
		setResult(RESULT_OK);
		
		synchronized(this) {
			// A second tap while a task is pending does nothing, because onRegistered clears the
			// task only on failure.
			if (task == null) {
				task = new RegistrationTask(this, this, regInfo);
				task.execute("");
			}
		}
	}
	
	private void submitForm()
	{
		RegistrationInfo regInfo = new RegistrationInfo();
		regInfo.name = nameField.getText().toString();
		regInfo.phone = phoneField.getText().toString();
		regInfo.email = emailField.getText().toString();
		regInfo.address = addressField.getText().toString();
		regInfo.notify = notifyCheckBox.isChecked();

		// Values go into AppPrefs before any of the checks below run, so a rejected form's entries
		// are put there too.
		AppPrefs prefs = new AppPrefs(this);
		prefs.putString("fromname", regInfo.name);
		prefs.putString("phone", regInfo.phone);
		prefs.putString("fromemail", regInfo.email);
		prefs.putString("address", regInfo.address);
		prefs.putBoolean("notifyme", regInfo.notify, true);

		// Checks run in order and stop at the first failure, focusing that field. The address is
		// never required.
		if (regInfo.name.length() == 0) {
			Toast.makeText(getApplicationContext(), "Missing Name", Toast.LENGTH_LONG).show();
			nameField.requestFocus();
		} else if (regInfo.phone.length() == 0) {
			Toast.makeText(getApplicationContext(), "Missing Phone", Toast.LENGTH_LONG).show();
			phoneField.requestFocus();
		} else if (regInfo.email.length() == 0) {
			Toast.makeText(getApplicationContext(), "Missing Email", Toast.LENGTH_LONG).show();
			emailField.requestFocus();
		} else if (!FaxNumberUtil.isValidEmail(regInfo.email)) {
			Toast.makeText(getApplicationContext(), "Invalid Email", Toast.LENGTH_LONG).show();
			emailField.requestFocus();
		} else {			
			// Device details are filled in only after the form passes, right before the task
			// starts.
			regInfo.model = Build.MODEL;
			regInfo.deviceInfo = Build.MANUFACTURER+", "+Build.PRODUCT+", "+Build.ID+", "+Build.BRAND+", "+getSerialNumber();
			regInfo.osVersion = Build.VERSION.RELEASE+" (SDK "+Build.VERSION.SDK_INT+")";
			startRegistration(regInfo);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
  private String getSerialNumber() {
		// Build.SERIAL is read only on Gingerbread or later. Older devices, or any exception, give
		// an empty string.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
  		try {
    		return Build.SERIAL;
  		} catch (Exception e) {
  			return "";
  		}
		}
  	return "";
	}

	public void onRegistered(boolean success, String errorText)
	{
		// A server error text takes precedence. With no text and success false, a generic
		// no-response message is shown instead.
		if (errorText != null) {
			Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_LONG).show();
		} else if (!success) {
			Toast.makeText(getApplicationContext(), "No response from server", Toast.LENGTH_LONG).show();
		} else {
			AppPrefs prefs = new AppPrefs(this);
			prefs.save();
		}
		
		// On success the activity finishes and the task field stays set, so no second registration
		// can start. On failure the field is cleared to allow a retry.
		synchronized(this) {
			if (success) {
				finish();
			} else {
				task = null;
			}
		}
	}

	@Override
	public void addMenuItems(Menu menu)
	{
	}

	@Override
	public void onClick(View v)
	{
		if (v == registerButton) {
			submitForm();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	  setContentView(R.layout.register);
	  AppPrefs.logEvent(this, "register page");
	  
	  nameField = (EditText) findViewById(R.id.name);
	  phoneField = (EditText) findViewById(R.id.phone);
	  emailField = (EditText) findViewById(R.id.email);
	  addressField = (EditText) findViewById(R.id.address);
	  notifyCheckBox = (CheckBox) findViewById(R.id.notifyme);
	  registerButton = (Button) findViewById(R.id.registerbtn);
	  registerButton.setOnClickListener(this);
	  
		AppPrefs prefs = new AppPrefs(this);
		nameField.setText(prefs.getString("fromname"));
		phoneField.setText(prefs.getString("phone"));
		emailField.setText(prefs.getString("fromemail"));
		addressField.setText(prefs.getString("address"));		
		notifyCheckBox.setChecked(prefs.getBoolean("notifyme", true));
	  
	}

}
