/*
 * Hosts the forced-upgrade fragment in a plain full-screen frame.
 */
package com.alsaro;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alsaro.review.UpgradeForcedFragment;

/**
 * The activity that forces the user to upgrade to the new version.
 */
public class ScreenUpgradeForced extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout frame = new FrameLayout(this);
		frame.setId(android.R.id.widget_frame);
		setContentView(frame);
		// Called after setContentView, so the frame is already the content view.
		initLayout();

		// A restored activity already has its fragment back, so a new one is added only on first
		// creation.
		if (savedInstanceState == null) {
			final UpgradeForcedFragment fragment = new UpgradeForcedFragment();
			// The fragment gets an empty argument bundle.
			Bundle args = new Bundle();
			fragment.setArguments(args);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.add(android.R.id.widget_frame, fragment);
			ft.commit();
		}
	}
}
