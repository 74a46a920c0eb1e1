/*
 * Displays the international fax help page and logs the visit; the rates button calls the base
 * activity's openPriceList, and the back button finishes the screen.
 */
package com.alsaro;

import android.os.Bundle;
import android.view.View;

import com.alsaro.faxfile.R;

public class ScreenHelpIntlFax extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_screen_help_intl_fax);
		AppLogger.logInfo(this, "intl page");

		setViewClickListener(R.id.btnRates, new View.OnClickListener() {

			public void onClick(View v) {
				openPriceList();
			}
		});
		
		setViewClickListener(R.id.btnBack, new View.OnClickListener() {

			public void onClick(View v) {
				ScreenHelpIntlFax.this.finish();
			}
		});
	}
}
