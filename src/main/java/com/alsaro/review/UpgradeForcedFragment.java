/*
 * Shows a required-upgrade screen with a thank-you title naming the app variant. Tapping either
 * the whole layout or the upgrade button tries to open the app store.
 */
package com.alsaro.review;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alsaro.AppState;
import com.alsaro.ParentScreen;
import com.alsaro.ViewHelper;
import com.alsaro.resources.IdRes;
import com.alsaro.resources.LayoutRes;
import com.alsaro.resources.StringIds;

@SuppressWarnings("WeakerAccess")
public class UpgradeForcedFragment extends Fragment {

	/**
	 * If the store cannot be opened, a toast is shown and the activity is not finished, so the
	 * user stays on this screen.
	 */
	View.OnClickListener upgradeClickListener = (view) -> {
		ParentScreen activity = ParentScreen.asParentScreen(getActivity());

		if (activity != null) {
			if (!activity.tryOpenStore()) {
				activity.showToast(getString(StringIds.play_store_not_found));
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutRes.actualsoftwarelib_fragment_upgrade_forced, container, false);

		ViewHelper.setClickListener(view, IdRes.linearLayout, upgradeClickListener);
		ViewHelper.setClickListener(view, IdRes.upgradeButton, upgradeClickListener);
		ViewHelper.bindLabel(view, IdRes.titleThanks, getString(StringIds.thank_you_for_using, AppState.getInstance().getAppVariant()));

		return view;
	}
}
