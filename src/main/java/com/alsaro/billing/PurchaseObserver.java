package com.alsaro.billing;

/**
 * Told about each purchase whose signature verified.
 */
public interface PurchaseObserver
{
	/**
	 * Receives just the sku of the purchase, not its JSON or signature.
	 */
	void onPurchase(String sku);
}
