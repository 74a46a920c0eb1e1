/*
 * Shows the welcome page, where both the next button and the back key open fax setup and close
 * this screen.
 */
package com.alsaro;

import android.os.Bundle;
import android.view.View;

import com.alsaro.faxfile.R;

public class ScreenWelcome extends BaseActivity {

	@Override
	protected boolean isWelcomeFlow() { return true; }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_screen_welcome);

		AppLogger.logInfo(this, "welcome page");
		setViewClickListener(R.id.next_button, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishWelcome();
			}
		});

		// The welcome is marked done as soon as the page is created, before the user taps
		// anything.
		FaxApp.getInstance().markWelcomeDone();
	}

	private void finishWelcome() {
		openFaxSetup();
		finish();
	}

	/**
	 * Back does not call super, so it goes on to fax setup the same way next does.
	 */
	@Override
	public void onBackPressed() {
		finishWelcome();
	}


}
