/*
 * Shows a sorted price list fed by a PriceListTask. onCreate binds an adapter to the prices field
 * and starts a non-refreshing load, and reloadPrices starts a refreshing one. onPricesLoaded
 * refills the list, sorts it and shows the loading label only while the list is empty.
 */
package com.alsaro.faxfile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.alsaro.faxfile.AppPrefs;
import com.alsaro.faxfile.FaxContact;
import com.alsaro.faxfile.R;
import com.alsaro.faxfile.base.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class PriceListActivity extends BaseActivity
{
	private PriceListTask task;
	private ArrayList prices = new ArrayList();
	
	private void startLoad(boolean refresh)
	{
		synchronized(this) {
			// Only one load runs at a time: a request made while a task is pending is dropped
			// until onPricesLoaded clears the field.
			if (task == null) {
				task = new PriceListTask(this, this, refresh);
				task.execute("");
			}
		}
	}

	@Override
	public void updateEmptyView()
	{
	  TextView tv = (TextView) findViewById(R.id.loading);
	  tv.setVisibility(prices.size() == 0 ? View.VISIBLE : View.GONE);
	}

	public void onPricesLoaded(boolean isFromServer, ArrayList prices)
	{
		this.task = null;
		this.prices.clear();
		Iterator it = prices.iterator();
		while (it.hasNext()) {
			FaxContact fc = (FaxContact) it.next();
			// Entries with an empty price string are left out, so a contact whose price is ""
			// never appears.
			if (fc.price.length() > 0) {
				this.prices.add(fc);
			}
		}
		Collections.sort(this.prices, new PriceComparator(this));
		((ArrayAdapter) ((ListView) findViewById(R.id.pricelist)).getAdapter()).notifyDataSetChanged();
		updateEmptyView();
	}

	@Override
	public boolean isActionBarEnabled()
	{
		return true;
	}
	
	@Override
	public void reloadPrices()
	{
		startLoad(true);
	}

	@Override
	public void addMenuItems(Menu menu)
	{
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	  setContentView(R.layout.pricing);
	  AppPrefs.logEvent(this, "prices page");

	  ListView lv = (ListView) findViewById(R.id.pricelist);
	  // The adapter is given the prices field itself, and onPricesLoaded refills that same list in
	  // place, so a notifyDataSetChanged call is enough.
	  ArrayAdapter adapter = new PriceListAdapter(this, R.layout.pricing_item, prices);
	  lv.setAdapter(adapter);
		updateEmptyView();

		startLoad(false);
	}

}
