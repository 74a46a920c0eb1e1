/*
 * Shows a non-cancelable star rating dialog whose confirm button is usable only once at least one
 * whole star is set. Partial ratings are rounded up to whole stars, and confirming passes that
 * count to the host activity through ReviewListener. The host must implement ReviewListener or
 * onAttach throws. Detaching from the host always reports onReviewDismissed, including after a
 * confirm.
 */
package com.alsaro.review;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.alsaro.AppLogger;
import com.alsaro.AppState;
import com.alsaro.resources.IdRes;
import com.alsaro.resources.LayoutRes;
import com.alsaro.resources.StringIds;
import com.alsaro.resources.StyleIds;

@SuppressWarnings("WeakerAccess, unused")
public class ReviewDialog extends DialogFragment {

	public interface ReviewListener {
		void onRatingSubmitted(int stars);
		void onReviewDismissed();
	}

	private ReviewListener listener;
	private RatingBar ratingBar = null;
	private Button confirmButton = null;

	/**
	 * Create a new instance of ReviewDialog with empty arguments.
	 */
	public static ReviewDialog newInstance() {
		ReviewDialog frag = new ReviewDialog();
		Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}

	/**
	 * The 0.001 tolerance absorbs float error, so 2.9995 counts as 3, while 0.5 counts as 0 and
	 * keeps confirm disabled and dimmed to 0.3 alpha.
	 */
	private void updateRatingViews() {
		int numStars = 0;

		if (ratingBar != null) {
			numStars = (int) (ratingBar.getRating() + 0.001);
		}

		if (confirmButton != null) {
			confirmButton.setEnabled(numStars > 0);
			confirmButton.setAlpha(numStars > 0 ? 1.f : 0.3f);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AppCompatDialog dlg = new AppCompatDialog(getActivity(), StyleIds.ReviewDialog) {
			// The dialog fragment is made non-cancelable, so the base back handling does not close
			// it; the explicit dismiss does.
			@Override
			public void onBackPressed() {
				super.onBackPressed();
				dismiss();
			}
		};

		dlg.setTitle("test");
		dlg.setContentView(LayoutRes.actualsoftwarelib_review);
		dlg.show();
		setCancelable(false);

		// If any view is missing, the null access is caught and logged, and the dialog is returned
		// without handlers.
		try {
			TextView text = dlg.findViewById(IdRes.headingText);
			ratingBar = dlg.findViewById(IdRes.starRating);
			confirmButton = dlg.findViewById(IdRes.confirmButton);

			text.setText(getString(StringIds.rating_how_is_the_app, AppState.getInstance().getAppVariant()));
			updateRatingViews();

			// Returning false lets the bar still handle the touch and change the rating; the
			// button state is refreshed on each touch.
			ratingBar.setOnTouchListener((v, event) -> {
				ratingBar.performClick();
				updateRatingViews();
				return false;
			});

			// Round partial ratings up to whole stars
			ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
				// For 2.5 this gives 3 while truncation gives 2, so the rating is set to 3; that
				// call fires this listener again with 3.0, the two values now match, and the cycle
				// stops.
				int numStars = (int) (rating + 0.999);

				if (numStars != ((int) (rating + 0.001))) {
					ratingBar.setRating(numStars);
				}

				updateRatingViews();
			});

			confirmButton.setOnClickListener((View v) -> {
				if (ratingBar != null) {
					// Rounds up again so the reported count matches the stars shown.
					int numStars = (int) (ratingBar.getRating() + 0.999);
					listener.onRatingSubmitted(numStars);
				}

				dismiss();
			});
		} catch (Exception e) {
            AppLogger.logError(this, "Failed to find required controls: " + e.getMessage(), e);
		}

		return dlg;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof ReviewListener) {
			listener = (ReviewListener) context;
		} else {
			throw new RuntimeException(context.toString()
				+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reports dismissal on every detach, whether the user confirmed or pressed back.
		listener.onReviewDismissed();
		listener = null;
	}

}
