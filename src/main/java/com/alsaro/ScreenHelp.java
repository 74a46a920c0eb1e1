/*
 * Shows the static help layout, logs the visit, and closes itself when the next button is tapped,
 * returning to the screen below it.
 */
package com.alsaro;

import android.os.Bundle;
import android.view.View;

import com.alsaro.faxfile.R;

public class ScreenHelp extends BaseScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen_help);
        AppLogger.logInfo(this, "help page");

        setViewClickListener(R.id.next_button, new View.OnClickListener() {
            public void onClick(View v) {
                ScreenHelp.this.finish();
            }
        });
    }
}
