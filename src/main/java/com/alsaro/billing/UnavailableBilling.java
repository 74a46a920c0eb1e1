/*
 * Serves as the StoreBase when no store API exists. Purchase launches fail at once with code -1,
 * queries and consumes do nothing, lookups return null or an empty array, and results parse as OK
 * with no purchase.
 */
package com.alsaro.billing;

import android.content.Intent;

public class UnavailableBilling extends StoreBase
{
	@Override
	public void launchPurchaseFlow(PurchaseHost host, int requestCode, String sku, String developerPayload, PurchaseCallback callback)
	{
		// Invoked immediately on the caller's thread, so callback must be non-null.
		callback.onFailure(-1);
	}

	@Override
	public int getResponseCodeFromIntent(Intent intent)
	{
		return 0;
	}

	@Override
	public String getResponseDescription(int responseCode)
	{
		return "Store API not available.";
	}

	@Override
	public Purchase handlePurchaseResult(int resultCode, Intent data)
	{
		return null;
	}

	@Override
	public void queryInventoryAsync(ReadyCallback callback)
	{
	}

	@Override
	public void consume(Purchase purchase)
	{
	}

	@Override
	public SkuDetails getSkuDetails(String sku)
	{
		return null;
	}

	@Override
	public Purchase[] getAllPurchases()
	{
		return new Purchase[0];
	}
}
