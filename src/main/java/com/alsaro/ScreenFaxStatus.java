/*
 * Shows the user's fax jobs from FaxHistory in a vertical RecyclerView, or a "no jobs" view when
 * there are none, and opens ScreenFaxStatusDetail with the tapped job's jobId as "fax_group_id".
 * onResume registers listeners on RemoteFileCache and FaxHistory that refresh the list and
 * schedule a status update, and onPause removes those same listener instances. Finished jobs can
 * be swiped away, while active ones cannot. A one-time onboarding mask appears only while the
 * "obFaxStatusDetail" flag is still set and the newest job has status SENT.
 */
package com.alsaro;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alsaro.faxfile.R;
import com.alsaro.util.Cancellable;

import java.util.ArrayList;
import java.util.Collections;

public class ScreenFaxStatus extends BaseScreen {

	private FaxHistoryAdapter adapter;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private FrameLayout noJobsView;
	/**
	 * Kept in fields so that onPause can remove the exact instances that onResume registered.
	 */
	private Cancellable cacheListener;
	private FaxHistory.JobChangeListener jobsListener;

	/**
	 * Shows both onboarding masks or hides both; tapping either one clears the flag and re-runs
	 * this method, which then hides them.
	 */
	@Override
	public void setupOnboarding()
	{
		try {
			boolean showMask = FaxApp.getInstance().getBoolean(
					"obFaxStatusDetail", true);
			if (showMask) {

				ArrayList<FaxedJob> allJobs = FaxHistory.instance.getAllJobs();
				if (!allJobs.isEmpty()) {
					// Sorts newest first, and jobs created at the same time fall back to jobId
					// descending, so get(0) below is the most recent job; for two equal timestamps
					// with ids "a" and "b", "b" comes first.
					Collections.sort(allJobs, (lhs, rhs) -> {
					    // sort recent to oldest
						int byDate = lhs.created.compareTo(rhs.created);
						if (byDate != 0) {
							return -byDate;
						}
						return -lhs.jobId.compareTo(rhs.jobId);
					});
					showMask = (allJobs.get(0).status == FaxedJob.Status.SENT);
				} else {
					// don't show onboard on the fax list screen if
					// the user hasn't faxed anything
					showMask = false;
				}
			}

			setOptionalLayout(R.id.onboardingActionbarMask,
					R.layout.onboarding_actionbar_mask, showMask);
			setViewVisible(R.id.onboardingMask, showMask);

			if (showMask) {
				View.OnClickListener hideMask = (view) -> {
					FaxApp.getInstance().setBooleanIfChanged(
							"obFaxStatusDetail", false);
					// With the flag now false, this pass hides both masks and attaches no new
					// click listeners.
					setupOnboarding();
				};

				setViewClickListener(R.id.onboardingActionbarMask, hideMask);
				setViewClickListener(R.id.onboardingMask, hideMask);
			}
		} catch (Exception e) {
			// Any failure is only logged, and the screen goes on without the mask.
			AppLogger.logError(this, "Failed to setup onboarding", e);
		}
	}

	@Override
	public boolean allowsSwipeBack()
	{
		return true;
	}

	private void refresh()
	{
		refreshList();
		scheduleStatusUpdate();
	}

	@Override
	public void onJobsChanged()
	{
		// runOnUiThread makes the status request run on the UI thread whichever thread delivers
		// the change.
		runOnUiThread(() -> requestStatusUpdate(true));
	}

	@SuppressLint("NewApi")
    public void refreshList()
	{
		ArrayList<FaxedJob> allJobs = FaxHistory.instance.getAllJobs();

		// INVISIBLE keeps the layout space of the hidden view, and the adapter keeps its old rows
		// when the list is empty.
		if(allJobs.isEmpty()) {
			recyclerView.setVisibility(View.INVISIBLE);
			noJobsView.setVisibility(View.VISIBLE);
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			noJobsView.setVisibility(View.INVISIBLE);
			adapter.updateJobs(allJobs);
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_screen_fax_history);

		try {
			noJobsView = findViewById(R.id.nojobs);
			recyclerView = findRecyclerView(R.id.jobStatusRecyclerView);
			adapter = new FaxHistoryAdapter(this, this::openJobDetail);
			layoutManager = new LinearLayoutManager(this);

			SwipeDeleteCallback deleteCallback = new SwipeDeleteCallback(this) {
				@Override
				public boolean isSwipeEnabled(RecyclerView rv, RecyclerView.ViewHolder viewHolder)
				{
					// Jobs that are still active cannot be swiped away.
					if (viewHolder == null)
						return false;
					// A null job, which getJob may return for a position that no longer maps to a
					// row, disables the swipe just like an active job does.
					final FaxedJob job = adapter.getJob(
							viewHolder.getAdapterPosition());
					if (job == null)
						return false;
					return !job.isActive();
				}

				@Override
				void onDeleteClicked(RecyclerView rv, RecyclerView.ViewHolder viewHolder) {
					// Deletion goes through the adapter, which holds the rows shown on screen.
					adapter.removeJob(viewHolder.getAdapterPosition());
				}
			};

			(new ItemTouchHelper(deleteCallback)).attachToRecyclerView(recyclerView);
		} catch (Exception e) {
			// Closing and returning here keeps the wiring below from using fields that were never
			// set.
			AppLogger.logError(this, "Unable to create screen", e);
			finish();
			return;
		}

		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(layoutManager);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		stopStatusUpdates();
		RemoteFileCache.instance.removeListener(cacheListener);
		FaxHistory.instance.removeListener(jobsListener);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// New listener instances are made on each resume and kept in fields so they can be removed
		// on pause.
		cacheListener = this::refresh;
		RemoteFileCache.instance.addListener(cacheListener);
		jobsListener = this::refresh;
		FaxHistory.instance.addListener(jobsListener);

		refreshList();
		// `||` stops at the first helper that returns true, so the later helpers are not called in
		// that pass.
		boolean hasOtherDialogs =
			checkDeferredFax() || tryShowReviewPrompt() || tryStartUpgrade() || tryStartWhatsNew() || showMessageDialog(false);
		// A forced update runs only when none of those helpers returned true and PriceList reports
		// the job list as stale.
		startStatusUpdates(!hasOtherDialogs && PriceList.isJobListStale());
	}

	private void openJobDetail(FaxedJob job)
	{
		Intent toScreen = new Intent(
			this, ScreenFaxStatusDetail.class);
		// ScreenFaxStatusDetail reads this key in onCreate and finishes if it is blank.
		toScreen.putExtra("fax_group_id", job.jobId);
		startActivity(toScreen);
	}

} /* end class ScreenFaxStatus */
