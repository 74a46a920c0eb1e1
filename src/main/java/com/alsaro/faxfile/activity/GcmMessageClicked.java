/*
 * Shows the text of a clicked push message with a close button, or finishes at once when no
 * message text is present. The text comes from saved state on recreation and otherwise from the
 * launching intent's extras, and onSaveInstanceState stores whatever the message view currently
 * shows so a recreated screen shows it again.
 */
package com.alsaro.faxfile.activity;

import android.content.Intent;
import android.os.Bundle;

import com.alsaro.faxfile.Logger;
import com.alsaro.faxfile.R;
import com.alsaro.faxfile.util.FaxNumberUtil;

/**
 * used by GCM to launch when a message is clicked
 */
public class GcmMessageClicked extends SetupActivity {
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_message);

        //get variables
		String message = null;
		Intent intent = getIntent();
		if(savedInstanceState!=null) {
			message=savedInstanceState.getString("message");
		} else {
			Bundle bundle = intent.getExtras();
			if(bundle!=null) {
				message=bundle.getString("message");
			}
		}
		
		//process message
		if(FaxNumberUtil.isEmpty(message)) {
			Logger.warn(this, "Missing message");
			finish();
		} else {
			setViewText(R.id.message, message);
			setClickListener(R.id.btnclose, new CloseClickListener(this));
		}
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("message", getViewText(R.id.message));
	}
}
