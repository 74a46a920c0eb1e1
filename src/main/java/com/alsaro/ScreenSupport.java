/*
 * Shows the contact support fragment in a plain full-screen frame, with credits turned off.
 */
package com.alsaro;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alsaro.review.ContactSupportFragment;

/**
 * The activity for the contact support flow, which is used as a general support
 * screen.
 */
public class ScreenSupport extends BaseScreen {

	@Override
	protected boolean shouldShowCredits() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout frame = new FrameLayout(this);
		// The fragment transaction below adds into this id, so both must match.
		frame.setId(android.R.id.widget_frame);
		setContentView(frame);

		// On recreation the fragment manager restores the existing fragment, so adding one again
		// would stack a duplicate.
		if (savedInstanceState == null) {
			final ContactSupportFragment fragment = new ContactSupportFragment();
			Bundle args = new Bundle();

			// Only when the debug flag is set does the fragment get a fixed support address
			// argument.
			if (FaxApp.defaultFlags.debug)
				args.putString("supportemailaddr", "tester@mail.example");

			fragment.setArguments(args);

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.add(android.R.id.widget_frame, fragment);
			ft.commit();
		}
	}
}
