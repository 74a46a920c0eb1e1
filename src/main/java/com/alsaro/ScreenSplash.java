package com.alsaro;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.alsaro.faxfile.R;
import com.alsaro.net.ApiResponse;
import com.alsaro.net.ResponseHandler;
import com.alsaro.net.ServerRequest;
import com.alsaro.util.AppUtil;
import com.alsaro.util.BackgroundTask;
import com.alsaro.util.ProgressTracker;

/**
 * The splash screen that has a little delay and shows loading progress before launching the next
 * screen
 */
public class ScreenSplash extends BaseActivity {

	/**
	 * Set once the next screen has been started, so the back key, the progress callback and the
	 * missing-status path launch it at most once.
	 */
	private boolean launched=false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_screen_splash);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) actionBar.hide();

		setTextForView(R.id.splash_version_text, FaxApp.getInstance().getVersionDisplayName());

		// Only on a fresh start; after a configuration change the cache clean and message fetch
		// have already been started.
		if (savedInstanceState == null) {
			AppState.addAction("cleaning cache");
			new BackgroundTask() {
				@Override
				public void run() {
					AppApplication.getInstance2().cleanCacheDir();
					AppState.removeAction("cleaning cache");
				}
			};

			AppState.addAction("checking messages");
			ServerRequest.fetchMessages(new ResponseHandler() {
				@Override
				public void onResult(boolean success, String message, ApiResponse resp) {
					AppState.removeAction("checking messages");
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving with back still opens the next screen rather than leaving the app on nothing.
		super.onBackPressed();
		launchNext();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppState.getInstance().progress.clearOutputScreen(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Adds a short loading entry so the splash stays visible for at least about 350 ms before
		// the progress tracker reports completion.
		runMinimumSplash();

		// Returns false when there is no pending status to show; in that case nothing will call
		// back, so the next screen is launched directly.
		boolean pending = AppState.getInstance().progress.setOutputScreen(this, R.id.splash_progress_text, new ProgressTracker.CompletionCallback() {
			@Override
			public void onComplete() { launchNext(); }});
		if (!pending) {
			AppLogger.logError(this, "missing pending status on resume");
			launchNext();
		}
	}

	private void runMinimumSplash() {
		AppState.addAction("loading");

		// pause a bit on the splash screen
		new BackgroundTask(this) {
			@Override
			public void run() {
				AppUtil.sleepQuietly(350);
				AppState.removeAction("loading");
			}
		};
	}

	private void launchNext() {
		if (!launched) {
			launched = true;

			setTextForView(R.id.splash_progress_text, "ready");

			if (FaxApp.getInstance().isFirstRun()) {
				Intent welcome = new Intent(this, ScreenWelcome.class);
				startActivity(welcome);
			} else {
				// launch the fax setup screen
				Intent main = new Intent(this, ScreenFaxSetup.class);
				// Passed as the string "true", not a boolean extra.
				main.putExtra("checkstatus", "true");
				startActivity(main);
			}

			finish();

			// Must follow startActivity and finish to replace the default transition for this
			// switch.
			overridePendingTransition(R.anim.splash_fadein, R.anim.splash_fadeout);
		}
	}
}
