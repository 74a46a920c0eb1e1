package com.alsaro;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alsaro.review.UpgradeOptionalFragment;

/**
 * The activity that allows the user to upgrade to the new version, but doesn't force them to do so.
 */
public class ScreenUpgradeOptional extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout frame = new FrameLayout(this);
		// The fragment is added into this id, so the frame must carry it before the transaction
		// runs.
		frame.setId(android.R.id.widget_frame);
		setContentView(frame);
		initLayout();

		// Only on first creation; a restored activity already holds the fragment, and adding it
		// again would duplicate it.
		if (savedInstanceState == null) {
			final UpgradeOptionalFragment fragment = new UpgradeOptionalFragment();
			Bundle args = new Bundle();
			fragment.setArguments(args);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.add(android.R.id.widget_frame, fragment);
			ft.commit();
		}
	}
}
