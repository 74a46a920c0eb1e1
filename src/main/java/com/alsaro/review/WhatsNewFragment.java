/*
 * Shows the list of notices from AppState as one inflated row each, with a continue button that
 * finishes the host activity.
 */
package com.alsaro.review;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alsaro.AppState;
import com.alsaro.ViewHelper;
import com.alsaro.resources.IdRes;
import com.alsaro.resources.LayoutRes;
import com.alsaro.resources.StringIds;

@SuppressWarnings("WeakerAccess")
public class WhatsNewFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutRes.actualsoftwarelib_fragment_whats_new, container, false);

		ViewHelper.setClickListener(view, IdRes.continueButton, (v) -> {
			Activity activity = getActivity();
			if (activity != null) {
				activity.finish();
			}
		});

		ViewHelper.bindLabel(view, IdRes.screenTitle, getString(StringIds.whats_new_screen_title));

		View list = view.findViewById(IdRes.itemList);
		// Rows are added only if the list view is a ViewGroup; otherwise the screen shows no
		// notices.
		if (list instanceof ViewGroup) {
			String[] noticeList = AppState.getInstance().getNoticeList();
			// A null or empty notice list falls back to one row, "Initial version".
			if (noticeList == null || noticeList.length == 0) {
				noticeList = new String[] { "Initial version" };
			}

			for (String notice : noticeList) {
				// Inflated with the list as parent for its layout parameters but not attached, so
				// addView adds each row exactly once.
				View item = inflater.inflate(LayoutRes.actualsoftwarelib_fragment_whats_new_item, (ViewGroup) list, false);
				ViewHelper.bindLabel(item, IdRes.itemText, notice);
				((ViewGroup)list).addView(item);
			}
		}

		return view;
	}

}
