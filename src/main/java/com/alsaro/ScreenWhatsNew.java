/*
 * Hosts the "what's new" fragment in a plain full-screen frame.
 */
package com.alsaro;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alsaro.review.WhatsNewFragment;

/**
 * The activity that presents the user with the "what's new" screen
 */
public class ScreenWhatsNew extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout frame = new FrameLayout(this);
		frame.setId(android.R.id.widget_frame);
		setContentView(frame);
		initLayout();

		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it, and adding again would duplicate it.
		if (savedInstanceState == null) {
			final WhatsNewFragment fragment = new WhatsNewFragment();
			// The fragment is given an empty argument bundle.
			Bundle args = new Bundle();
			fragment.setArguments(args);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.add(android.R.id.widget_frame, fragment);
			ft.commit();
		}
	}
}
