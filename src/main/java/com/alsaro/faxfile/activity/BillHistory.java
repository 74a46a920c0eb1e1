/*
 * Shows the account's recent fax jobs and credit purchases in two sections, each with a loading,
 * an empty and a populated state. onCreate first draws the loading state, then loadHistory starts
 * one BillHistoryTask with this activity. onHistoryLoaded stores the returned lists on success,
 * and refreshViews rebuilds both sections from them.
 */
package com.alsaro.faxfile.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.alsaro.faxfile.AppPrefs;
import com.alsaro.faxfile.HistoryEntry;
import com.alsaro.faxfile.R;
import com.alsaro.faxfile.ui.BaseActivity;
import com.alsaro.faxfile.util.FaxNumberUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class BillHistory extends BaseActivity {

	/**
	 * This is non-null once a load has started and is never reset here, so the history loads at
	 * most once per activity instance.
	 */
	private BillHistoryTask historyLoader;
	/**
	 * A null list means not yet loaded, which refreshViews shows as the loading message, while an
	 * empty list shows the no-history message.
	 */
	private ArrayList purchases;
	private ArrayList faxJobs;

	/**
	 * Rows are rebuilt from scratch on every call, and recipient numbers are formatted against the
	 * saved contacts, which are read once per call. Pages take a plural "s" unless the count
	 * converts to 1, giving for example "1 page" and "3 pages".
	 */
	private void populateFaxJobs(LinearLayout list, ArrayList items) {
		list.removeAllViews();
		ArrayList contacts = new AppPrefs(this).getContacts();
		Iterator iter = items.iterator();
		View v;
		TextView date;
		TextView cost;
        TextView pages;
        TextView recipient;

		while (iter.hasNext()) {
			HistoryEntry job = ((HistoryEntry) iter.next());
			// Inflating with attachToRoot false applies the list's layout params but leaves the
			// adding to addView below.
			v = LayoutInflater.from(this).inflate(R.layout.billhistory_fax_item, list, false);
			if (v != null) {
				date = (TextView) v.findViewById(R.id.faxdate);
				cost = (TextView) v.findViewById(R.id.faxcost);
				pages = (TextView) v.findViewById(R.id.faxpages);
				recipient = (TextView) v.findViewById(R.id.recipient);
				date.setText(FaxNumberUtil.formatDate(job.date));
				cost.setText(job.credits + " credits");
				pages.setText(job.pages + " page" + (FaxNumberUtil.toInt(job.pages) == 1 ? "" : "s"));
				recipient.setText(FaxNumberUtil.formatNumber(job.recipient, contacts));
				list.addView(v);
			}
		}
	}

	private void populatePurchases(LinearLayout list, ArrayList items) {
		list.removeAllViews();
		Iterator iter = items.iterator();
		View v;
		TextView date;
		TextView credits;
		while (iter.hasNext()) {
			HistoryEntry purchase = ((HistoryEntry) iter.next());
			v = LayoutInflater.from(this)
					.inflate(R.layout.billhistory_purchase, list, false);
			if (v != null) {
				date = (TextView) v.findViewById(R.id.billdate);
				credits = (TextView) v.findViewById(R.id.billcredits);
				date.setText(FaxNumberUtil.formatDate(purchase.date));
				credits.setText(purchase.credits + " credits");
				list.addView(v);
			}
		}
	}

	private void loadHistory() {
		// Locking on the activity stops two overlapping calls from each starting a task.
		synchronized (this) {
			if (historyLoader == null) {
				historyLoader = new BillHistoryTask(this, this);
				historyLoader.execute("");
			}
		}
	}

	/**
	 * On failure the errorText argument is shown to the user and both lists stay null, leaving the
	 * loading state visible.
	 */
	public void onHistoryLoaded(boolean success, ArrayList faxJobs, ArrayList purchases, String errorText) {
		if (success) {
			this.faxJobs = faxJobs;
			this.purchases = purchases;
			refreshViews();
		} else {
			Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void populateMenu(Menu menu) {
	}
	
	@Override
	public void refreshViews() {
		TextView loading = (TextView) findViewById(R.id.recent_fax_jobs_loading);
		TextView noHistory = (TextView) findViewById(R.id.no_recent_fax_jobs);
		LinearLayout list = (LinearLayout) findViewById(R.id.recent_fax_jobs_list);
		// The fax-job and purchase sections are decided independently, so one can show rows while
		// the other still shows its loading message.
		if (faxJobs == null) {
			loading.setVisibility(View.VISIBLE);
			noHistory.setVisibility(View.GONE);
			list.setVisibility(View.GONE);
		} else if (faxJobs.size() == 0) {
			loading.setVisibility(View.GONE);
			noHistory.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		} else {
			populateFaxJobs(list, faxJobs);
			loading.setVisibility(View.GONE);
			noHistory.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		}
		loading = (TextView) findViewById(R.id.recent_purchases_loading);
		noHistory = (TextView) findViewById(R.id.no_recent_purchases);
		list = (LinearLayout) findViewById(R.id.recent_purchases_list);
		if (purchases == null) {
			loading.setVisibility(View.VISIBLE);
			noHistory.setVisibility(View.GONE);
			list.setVisibility(View.GONE);
		} else if (purchases.size() == 0) {
			loading.setVisibility(View.GONE);
			noHistory.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		} else {
			populatePurchases(list, purchases);
			loading.setVisibility(View.GONE);
			noHistory.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.billhistory);
		AppPrefs.logEvent(this, "billhist page");

		refreshViews();
		loadHistory();
	}

}
