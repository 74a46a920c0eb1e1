package com.alsaro.faxfile.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.alsaro.faxfile.AppPrefs;
import com.alsaro.faxfile.CreditsAccount;
import com.alsaro.faxfile.R;

import java.io.File;
import java.util.Date;

/**
 * The first page on the app
 * used for delaying the app launch while it is intialized
 */
public class FaxFileActivity extends Activity {
	
	/**
	 * Saved in instance state so that a recreated splash screen does not route the user a second
	 * time.
	 */
	boolean closing = false;//updated when closing to allow suppression of accidental rerouting
	boolean finishing = false;
	
	/**
	 * used to call finish only once
	 */
	final void finishOnce() {
		// Guards against finish being called more than once, for example after back is pressed
		// during routing.
		if(finishing==false) {
			//not already finishing
			finishing = true;//prevent additional calls
			finish();
		}
	}

	/**
	 * used by all load methods to route the user if they are ready
	 * called when each method thinks it is done
	 */
	final void routeToNextScreen() {
			//open file send activity
			AppPrefs prefs = new AppPrefs(this);
			// First run goes to the welcome screen. Otherwise setup opens and is asked to check
			// job status.
			if (prefs.isFirstRun()) {
				startActivity(new Intent(this, Welcome.class));
			} else {
				Intent intent = new Intent(this, FaxSendSetup.class);
				intent.putExtra("checkstatus", "true");
				startActivity(intent);
			}
			closing = true;
	}
	
	/**
	 * removes cache files over 7 days old
	 */
	protected Boolean cleanCacheDir() {
		try {
			File folder = getExternalCacheDir();
			if(folder==null) {
				return true;//succes, no cache dir
			} else {
				//clean old files

				File[] files = folder.listFiles();
				if(files==null) {
					return true;//success, no cached files
				} else {
					// Files whose last change is more than 7 days old are deleted; a failed delete is
					// ignored.
					long oldts = new Date().getTime() - DateUtils.WEEK_IN_MILLIS;//7 days ago
					for(File file : files) {
						long filets = file.lastModified();
						if(filets<oldts) {
							file.delete();
						}
					}
				}
				
				return true;//success
			}
		} catch(Exception ex) {
			AppPrefs.logError(this.getClass().getName(), "failed to cleanCacheDir", ex);
			return false;//error
		}
	}
	
	/**
	 * loads the credits account
	 */
	protected Boolean loadAccount() {
		// The result is discarded; the call only loads the account ahead of time.
		new CreditsAccount(this).getBalance();
		return true;//ok
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override public void onBackPressed() {
		//pressed back - exit app
		finishOnce();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		//load version
		try {
			String versionname = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			TextView versionLabel = (TextView)findViewById(R.id.version_label);
			versionLabel.setText("v "+versionname);
		} catch(PackageManager.NameNotFoundException nnfe) {
			//unexpect to fail, ignore
		}

        //restore bundle, if any
		if(savedInstanceState!=null) {
			// Restoring keeps the closing flag; the service and prefetch tasks start only on the
			// first creation, so a rotation does not run them again.
			closing=savedInstanceState.getBoolean("closing");
		} else {
			//start job service
			startService(new Intent(this, JobService.class));
		 
			//start background prefetch process
			new LoadCacheTask(this).execute("");
			new LoadSettingsTask(this).execute("");
		}
	}

	@Override protected void onPause() {
		super.onPause();
	}
	
	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("closing", closing);	
	}
	
	@Override protected void onStart() {
		super.onStart();
		
		// Runs each time the screen becomes visible, not only on create.
		new CheckStatusTask(this).execute("");
	}
	
	@Override protected void onStop() {
		super.onStop();
	}
}
