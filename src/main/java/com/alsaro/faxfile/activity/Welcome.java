/*
 * Shows the welcome page and marks it seen as soon as it is created. Both the next button and Back
 * call completeSetup and then close the screen.
 */
package com.alsaro.faxfile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alsaro.faxfile.AppPrefs;
import com.alsaro.faxfile.R;

public class Welcome extends SetupActivity implements View.OnClickListener
{
	private Button nextButton;
	
	public Welcome()
	{
    // Set in the constructor so the flag is already false before any lifecycle method of the
    // SetupActivity base runs.
    setupCheckEnabled = false;
	}
	
	@Override
  public void onBackPressed() {
		finishWelcome();
  }
	
	private void finishWelcome()
	{
    completeSetup();

    finish();
	}

	@Override
	public void onClick(View v)
	{
		if (v == nextButton) {
			finishWelcome();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	  setContentView(R.layout.welcome);
	  AppPrefs.logEvent(this, "welcome page");

		nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setOnClickListener(this);

	  new AppPrefs(this).markWelcomeSeen();
	}

}
