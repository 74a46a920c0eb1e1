package com.alsaro.billing;

import android.content.Intent;

/**
 * A store the app buys through (AppState's billing provider). Subclasses talk to one store; the
 * purchase flow is started here and its activity result handed back through handlePurchaseResult.
 */
public abstract class StoreBase
{
	/**
	 * Used both for loading the inventory and for the sku list callback, which this base class
	 * never calls.
	 */
	public interface ReadyCallback
	{
		void onReady();
	}

	/**
	 * The host's activity result comes back with requestCode, and that result goes to
	 * handlePurchaseResult.
	 */
	public abstract void launchPurchaseFlow(PurchaseHost host, int requestCode, String sku, String developerPayload, PurchaseCallback callback);

	public abstract int getResponseCodeFromIntent(Intent intent);

	public abstract String getResponseDescription(int responseCode);

	/**
	 * resultCode and data are the activity result for the flow's requestCode.
	 */
	public abstract Purchase handlePurchaseResult(int resultCode, Intent data);

	/**
	 * Loads the owned purchases and sku details, then calls back (if the store ever gets ready).
	 */
	public abstract void queryInventoryAsync(ReadyCallback callback);

	public abstract void consume(Purchase purchase);

	public abstract SkuDetails getSkuDetails(String sku);

	public abstract Purchase[] getAllPurchases();

	/**
	 * No store here reports changes of its sku list, so there is no list callback to keep.
	 */
	public void setListCallback(ReadyCallback callback)
	{
	}
}
