/*
 * Receives a purchase launch's outcome: success, or failure with a response code.
 */
package com.alsaro.billing;

public interface PurchaseCallback
{
	public abstract void onSuccess();
	public abstract void onFailure(int reason);
}
