/*
 * Shows the about screen, logs a page-view event, and appends the installed version name and code
 * to the label's layout text, so "Version" with name 2.1 and code 42 becomes "Version 2.1 r42". If
 * the package lookup fails, the label keeps only its layout text.
 */
package com.alsaro.faxfile.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.alsaro.faxfile.AppPrefs;
import com.alsaro.faxfile.R;

public class About extends SherlockFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        AppPrefs.logEvent(this, "about page");

        try {
            TextView versionLabel = (TextView) findViewById(R.id.version_label);
            versionLabel.setText(versionLabel.getText() + " "
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName
                    + " r" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }

    }
}
