/*
 * Connects the app to Google Play's in-app billing service and keeps a local record of owned
 * purchases and item details. startSetup binds to the service, and onServiceConnected marks it
 * connected and runs the ReadyCallbacks queued by runWhenReady. queryInventoryAsync and
 * launchPurchaseFlow use that queue to wait for the connection. Inventory queries page through
 * owned items, check each signature against the public key, store passing items by SKU, then fetch
 * SKU details into a cache. A purchase launches the buy intent, and its activity result comes back
 * through handlePurchaseResult. All service state is guarded by the monitor of
 * ReadyCallback.class, a class-wide lock.
 */
package com.alsaro.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.alsaro.AppLogger;
import com.alsaro.AppState;
import com.alsaro.util.AppUtil;
import com.alsaro.util.BackgroundTask;
import com.android.vending.billing.IInAppBillingService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GooglePlayBilling extends StoreBase
{
	/**
	 * Item type passed to every service call and to each Purchase and SkuDetails built here;
	 * kInAppVersion appears only in log text, while the service calls pass the literal 3.
	 */
	private static final String kInAppType = "inapp";
	private static final String kInAppVersion = "3";
	
	/**
	 * Indexed directly by response code. String.split drops the trailing empty piece, leaving 8
	 * entries for codes 0 to 7; for example, 7 gives "Duplicate Purchase".
	 */
	private static final String[] responseMessages
	=	("Unexpected response from Google Play Store/Play Store Request Canceled/Google Play Store is not " +
		 "responding/Google Play Store currently unavailable/Selected item is no longer available/Invalid " +
		 "application signature/Play Store Request Failed/Duplicate Purchase/").split("/");
	
	/**
	 * A non-null value means setup has begun and makes a second startSetup fail; it is reset to
	 * null when binding fails so setup can be retried.
	 */
	private ServiceConnection serviceConnection = null;
	/**
	 * A weak reference, so keeping this billing object does not keep the Context alive; it is
	 * empty until startSetup.
	 */
	WeakReference<Context> context = new WeakReference<Context>(null);
	/**
	 * Set in onServiceConnected and left in place on disconnect, so users check connected, through
	 * isInAppSupported, before calling it.
	 */
	private IInAppBillingService billingService = null;

	/**
	 * Read and written under the ReadyCallback.class lock. inAppSupported caches only a positive
	 * isBillingSupported answer and is cleared on disconnect.
	 */
	private boolean connected = false;
	private boolean inAppSupported = false;
	private String packageName = null;
	
	/**
	 * Callbacks queued by runWhenReady before the service connects; onServiceConnected runs them
	 * in insertion order.
	 */
	private List<ReadyCallback> readyCallbacks = new ArrayList<ReadyCallback>();
	/**
	 * Each observer gets the SKU of every purchase that handlePurchaseResult verifies.
	 */
	private List<PurchaseObserver> purchaseObservers = new ArrayList<PurchaseObserver>();
	
	/**
	 * Concurrent maps let getAllPurchases and getSkuDetails read without the lock while query
	 * threads write. Both are keyed by SKU, so a later entry for the same SKU replaces the earlier
	 * one.
	 */
	private Map<String, Purchase> ownedPurchases = new ConcurrentHashMap<String, Purchase>();
	private Map<String, SkuDetails> skuDetailsCache = new ConcurrentHashMap<String, SkuDetails>();

	/**
	 * Passed to SignatureVerifier for every purchase; startSetup sets it.
	 */
	private String publicKey = null;

	/**
	 * Pages through owned in-app items, then subscriptions, and records each item whose signature
	 * verifies. It returns false on any service error, missing field or exception, and otherwise
	 * reports whether every signature passed.
	 */
	private boolean queryPurchases()
	{
		AppLogger.logDebug(this, "Querying purchases for " + packageName);

		try
		{
			// The lock is held across every remote paging call, so purchases, consumes and SKU
			// queries on other threads wait. The nested isInAppSupported re-enters the same
			// monitor, which Java allows.
			synchronized (ReadyCallback.class)
			{
				if (!isInAppSupported())
					return false;
				
				boolean errors = false;
				String nextPageToken = null;
				boolean goAgain = true;
				while (goAgain)
				{
					//issue request to Google
					AppLogger.logDebug(this, "Calling getPurchases(INAPP) with continuation token: " + nextPageToken);
					Bundle ownedItems = billingService.getPurchases(3, packageName, kInAppType, nextPageToken);
	
					//check response
					int response = getResponseCode(ownedItems);
					AppLogger.logDebug(this, "Owned items response: " + response);
					// Any non-zero page response abandons the whole query; items recorded from
					// earlier pages stay in ownedPurchases.
					if (response != 0)
					{
						AppLogger.logError(this, "getPurchases(INAPP) failed: " + getResponseDescription(response));
						return false;
					}
					if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
							||  !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
							||  !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST"))
					{
						AppLogger.logError(this, "Bundle returned from getPurchases() doesn't contain required fields.");
						return false;
					}

					//each item is in a separate array entry within these lists
					ArrayList<String> purchases = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
	
					// The two lists are parallel: entry ii of each describes one item. A shorter
					// signature list throws, and the outer catch turns that into false.
					if (purchases != null && signatures != null)
						for (int ii = 0; ii < purchases.size(); ++ii)
						{
							String purchase = purchases.get(ii);
							String signature = signatures.get(ii);
							// A failed verification only flags the result, so the remaining items
							// are still checked and recorded.
							if (verifyAndAddPurchase(purchase, signature) == null)
								errors = true;
						}
	
					// if a continuation token is present, call getPurchases again
					// and pass in the token to retrieve more items
					nextPageToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
					// For example, a first page returning token "abc" leads to a second call
					// carrying "abc"; a page whose token fails AppUtil.hasText ends the loop.
					goAgain = AppUtil.hasText(nextPageToken);
				}
				
				// The token is reset so the subscription pass starts from its first page instead
				// of continuing the in-app pagination.
				nextPageToken = null;
				goAgain = true;
				while (goAgain)
				{
					//issue request to Google
					AppLogger.logDebug(this, "Calling getPurchases(SUBS) with continuation token: " + nextPageToken);
					Bundle ownedItems = billingService.getPurchases(3, packageName, "subs", nextPageToken);

					//check response
					int response = getResponseCode(ownedItems);
					AppLogger.logDebug(this, "Owned subs response: " + response);
					if (response != 0)
					{
						AppLogger.logError(this, "getPurchases(SUBS) failed: " + getResponseDescription(response));
						return false;
					}
					if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
							||  !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
							||  !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST"))
					{
						AppLogger.logError(this, "Bundle returned from getPurchases() doesn't contain required fields.");
						return false;
					}

					//each item is in a separate array entry within these lists
					ArrayList<String> purchases = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

					if (purchases != null && signatures != null)
						for (int ii = 0; ii < purchases.size(); ++ii)
						{
							String purchase = purchases.get(ii);
							String signature = signatures.get(ii);
							if (verifyAndAddPurchase(purchase, signature) == null)
								errors = true;
						}

					// if a continuation token is present, call getPurchases again
					// and pass in the token to retrieve more items
					nextPageToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
					goAgain = AppUtil.hasText(nextPageToken);
				}
				
				// True only when both passes finished and every item's signature verified.
				return !errors;
			}
		}
		catch (Exception e)
		{
			AppLogger.logError(this, "Exception while querying purchases.", e);
			return false;
		}
	}

	/**
	 * Collects owned SKUs plus the entries of AppState's emptyStringSet and requests their details
	 * through querySkuDetailsList, returning false at the first failed request.
	 */
	private boolean querySkuDetails()
	{
		AppLogger.logDebug(this, "Querying default SKU details.");

		ArrayList<String> skuList = new ArrayList<String>();
		skuList.addAll(ownedPurchases.keySet());
		skuList.addAll(AppState.getInstance().emptyStringSet());
		
		// With no SKUs, it reports success without contacting the service.
		if (skuList.size() == 0)
		{
			AppLogger.logDebug(this, "getSkuDetails: nothing to do because there are no SKUs.");
			return true;
		}
		
		// each request covers up to 20 SKUs starting at the current index
		for (int ii = 0; ii < skuList.size(); ii++)
		{
			int end = Math.min(skuList.size(), ii + 20);
			ArrayList<String> subList = new ArrayList<String>(skuList.subList(ii, end));
			boolean success = this.querySkuDetailsList(subList);
			if (!success)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Purchases are queried first so their SKUs are already in ownedPurchases when the details
	 * request builds its list.
	 */
	private boolean queryInventory()
	{
		boolean success = queryPurchases();
		// querySkuDetails sits on the left of && so it runs even after queryPurchases failed; in
		// the reverse order, a false success would short-circuit it.
		success = querySkuDetails() && success;

		return success;
	}
		
	/**
	 * Under the lock, the callback is either queued, when the service is not yet connected, or run
	 * at once on the calling thread. This leaves no gap between checking connected and
	 * onServiceConnected draining the queue.
	 */
	public void runWhenReady(ReadyCallback callback)
	{
		synchronized (ReadyCallback.class)
		{
			if (!connected)
			{
				readyCallbacks.add(callback);
				return;
			}
			if (callback != null)
				callback.onReady();
		}
	}

	/**
	 * Returns true once the bind request is accepted; readiness arrives later through
	 * onServiceConnected. It returns false on a repeat call, when no service resolves, or when
	 * binding is refused.
	 */
	public boolean startSetup(Context context, String publicKey)
	{
		if (serviceConnection != null)
		{
			AppLogger.logError(this, "duplicate billing initialization");
			return false;
		}
		
		this.publicKey = publicKey;
		AppLogger.logDebug(this, "Starting in-app billing setup.");
		this.context = new WeakReference<Context>(context);
		packageName = context.getPackageName();

		serviceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				AppLogger.logInfo(this, "Billing service connected.");
				// Taking the lock makes the connect flag, the service handle and the queued
				// callbacks change together with respect to every other locked method.
				synchronized (ReadyCallback.class)
				{
					connected = true;
					billingService = IInAppBillingService.Stub.asInterface(service);
					// Callbacks run while the lock is held: one that calls back into this class
					// re-enters freely, while other threads block until all have run.
					for (ReadyCallback callback : readyCallbacks)
						callback.onReady();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				AppLogger.logInfo(this, "Billing service disconnected.");
				synchronized (ReadyCallback.class)
				{
					// Clearing inAppSupported forces a fresh isBillingSupported check after the
					// service reconnects.
					connected = false;
					inAppSupported = false;
				}
			}
		};
		
		// The intent is limited to the Play Store package, and the package manager is asked first,
		// so a device without that service gets false instead of a bind attempt.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> intentServices = null;
		if (pm != null)
			intentServices = pm.queryIntentServices(serviceIntent, 0);
		
		if (intentServices != null && intentServices.size() > 0)
		{
			if (intentServices.size() > 1)
				AppLogger.logInfo(this, "Multiple billing services found (" + intentServices.size()
						+ "): " + Arrays.toString(intentServices.toArray()));
			
			// On refusal, serviceConnection is reset so a later startSetup is not rejected as a
			// duplicate.
			if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE))
			{
				AppLogger.logError(this, "failed to bind to billing service");
				serviceConnection = null;
				return false;
			}
			return true;
		}
		
		AppLogger.logError(this, "no billing services available");
		return false;
	}

	/**
	 * Returns false while disconnected and returns a cached true without a remote call. Otherwise
	 * it copies the service handle under the lock and asks isBillingSupported. A non-zero answer
	 * is not cached, so every later call asks again; debugOnce is used for that repeated log.
	 */
	public boolean isInAppSupported()
	{
		IInAppBillingService service;
		synchronized (ReadyCallback.class)
		{
			if (!connected)
			{
				return false;
			}
			else if (this.inAppSupported)
				return true;
			
			service = this.billingService;
		}
		
		try
		{
			AppLogger.logDebug(this, "Checking for in-app billing " + kInAppVersion + " support.");

			int response = service.isBillingSupported(3, packageName, kInAppType);

			if (response != 0)
			{
				AppLogger.debugOnce(this, "Billing v" + kInAppVersion + " support not available (" + response + ")");
				return false;
			}
			
			AppLogger.logDebug(this, "In-app billing version " + kInAppVersion + " supported for " + packageName);
			this.inAppSupported = true;

			return true;
		}
		catch (RemoteException e)
		{
			AppLogger.logError(this, "RemoteException while setting up in-app billing.", e);
			return false;
		}
	}
	
	/**
	 * Support is checked before the token. The result is false when there is no token, on a
	 * non-zero service response, or on any exception; consume discards the result.
	 */
	private boolean consumePurchase(Purchase purchase)
	{
		try
		{
			String purchaseToken = purchase.getPurchaseToken();
			String sku = purchase.getSku();

			synchronized (ReadyCallback.class)
			{
				AppLogger.logInfo(this, "Trying to consume " + sku);

				if (!isInAppSupported())
				{
					AppLogger.logError(this, "Attempted to consume " + sku + " while billing service was NOT ready.");
					return false;
				}
				
				IInAppBillingService service = this.billingService;

				// A null or empty token fails without any remote call.
				if (purchaseToken == null || purchaseToken.equals(""))
				{
					AppLogger.logError(this, "Can't consume " + sku + ". No token.");
					return false;
				}
	
				AppLogger.logInfo(this, "Consuming sku: " + sku + ", token: " + purchaseToken);
				int response = service.consumePurchase(3, packageName, purchaseToken);
				if (response == 0)
				{
					AppLogger.logDebug(this, "Successfully consumed sku: " + sku);
					return true;
				}
				else
				{
					AppLogger.logError(this, "Error consuming consuming sku " + sku + ". " + getResponseDescription(response));
					return false;
				}
			}
		}
		catch (Exception e)
		{
			AppLogger.logError(this, "consume failed", e);
			return false;
		}
	}

	/**
	 * Waits for the connection, then runs queryInventory on a new thread so the remote calls stay
	 * off the thread that delivered readiness. The callback runs on that new thread whether or not
	 * the query succeeded.
	 */
	@Override
	public void queryInventoryAsync(final ReadyCallback callback)
	{
		runWhenReady(new ReadyCallback()
		{
			@Override
			public void onReady()
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						queryInventory();
						if (callback != null)
							callback.onReady();
					}
				}).start();
			}
		});
	}

	@Override
	public Purchase[] getAllPurchases()
	{
		// Returns a new array holding the current values; later map changes do not show in it.
		return ownedPurchases.values().toArray(new Purchase[ownedPurchases.size()]);
	}

	@Override
	public void consume(Purchase purchase)
	{
		consumePurchase(purchase);
	}

	@Override
	public SkuDetails getSkuDetails(String sku)
	{
		//sync not necessary if we're just accessing a concurrent map
		SkuDetails result = skuDetailsCache.get(sku);
		// A cache miss triggers a synchronous single-SKU query on the calling thread. When billing
		// is unsupported, null is returned without a query.
		if (result == null && isInAppSupported())
		{
			//query and try again
			boolean success = querySkuDetailsList(new ArrayList<String>(Collections.singletonList(sku)));
			if (success)
				result = skuDetailsCache.get(sku);
		}
		return result;
	}

	@Override
	public void launchPurchaseFlow(final PurchaseHost host, final int requestCode,
								final String sku, final String developerPayload, final PurchaseCallback callback)
	{
		// Defers until connected, then runs startPurchase inside a BackgroundTask built from host;
		// the callback reports whether the buy screen was launched.
		runWhenReady(new ReadyCallback()
		{
			@Override
			public void onReady()
			{
				new BackgroundTask(host)
				{
					@Override
					public void run()
					{
						startPurchase(host, requestCode, sku, developerPayload, callback);
					}
				};
			}
		});
	}

	@Override
	public int getResponseCodeFromIntent(Intent intent)
	{
		// A missing intent, missing extras or missing code all count as 0, meaning OK. A Long is
		// narrowed to int, so Long 1 gives 1. Any other type throws.
		if (intent == null)
		{
			AppLogger.logInfo(this, "Intent is null, assuming OK (because we lack real information)");
			return 0;
		}
		Bundle extras = intent.getExtras();
		if (extras == null)
		{
			AppLogger.logInfo(this, "Intent with null extras bundle, assuming OK (because we lack real information)");
			return 0;
		}
		Object responseCode = extras.get("RESPONSE_CODE");
		if (responseCode == null)
		{
			AppLogger.logInfo(this, "Intent with null response code, assuming OK (known issue)");
			return 0;
		}
		if (responseCode instanceof Integer)
			return (Integer)responseCode;
		if (responseCode instanceof Long)
			return (int)((long)(Long)responseCode);

		AppLogger.logError(this, "Unexpected type for intent response code: " + responseCode.getClass().getName());
		throw new RuntimeException("Unexpected type for intent response code: " + responseCode.getClass().getName());
	}

	@Override
	public String getResponseDescription(int responseCode)
	{
		try
		{
			// For example, 1 gives "Play Store Request Canceled", while 8 or -1 gives "8:Unknown"
			// or "-1:Unknown".
			if (responseCode < 0 || responseCode >= responseMessages.length)
				return "" + responseCode + ":Unknown";
			return responseMessages[responseCode];
		}
		catch (Exception e)
		{
			AppLogger.logError(StoreBase.class, "Failed to get response description for code " + responseCode, e);
			return "" + responseCode + ":Unknown";
		}
	}

	/**
	 * Checks run in order: missing data, cancel, non-OK result, non-zero response code, then
	 * signature. Each failure returns null. Any exception, including the one thrown for an
	 * unexpected code type, also gives null.
	 */
	@Override
	public Purchase handlePurchaseResult(int resultCode, Intent data)
	{
		AppLogger.logInfo(this, "Processing billing result " + resultCode);

		try
		{
			if (data == null)
			{
				AppLogger.logError(this, "Null data passed to onBillingResult");
				return null;
			}
	
			int responseCode = getResponseCodeFromIntent(data);
	
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
	
			if (resultCode == Activity.RESULT_CANCELED)
			{
				AppLogger.logInfo(this, "Purchase canceled - Response: " + getResponseDescription(responseCode));
				return null;
			}
			else if (resultCode != Activity.RESULT_OK)
			{
				AppLogger.logError(this, "Result code for purchase was not OK (" + resultCode + ", " + getResponseDescription(responseCode) + ": " + purchaseData);
				return null;
			}
			else if (responseCode != 0)
			{
				AppLogger.logInfo(this, "Purchase incomplete: " + getResponseDescription(responseCode));
				return null;
			}
			
			Purchase purchase = verifyAndAddPurchase(purchaseData, signature);
			if (purchase == null)
				return null;
			
			// Observers are notified only after the purchase has verified and been stored; the
			// list is walked without the lock.
			for (PurchaseObserver observer : purchaseObservers)
			{
				observer.onPurchase(purchase.getSku());
			}
			
			return purchase;
		}
		catch (Exception e)
		{
			AppLogger.logError(this, "Exception in onBillingResult", e);
			return null;
		}
	}

	/**
	 * The lock covers the support check, getBuyIntent and the launch. The success and failure
	 * callbacks run after it is released, except for the unsupported case. onSuccess means the buy
	 * screen was launched; the purchase itself arrives later through handlePurchaseResult with the
	 * same requestCode. Code 6 serves as the generic failure ("Play Store Request Failed").
	 */
	private boolean startPurchase(Activity activity, int requestCode, String sku, String developerPayload, PurchaseCallback callback)
	{
		int responseCode = -1;

		try
		{
			synchronized (ReadyCallback.class)
			{
				AppLogger.logInfo(this, "Trying to purchase " + sku);

				if (!isInAppSupported())
				{
					AppLogger.logError(this, "Attempted to purchase " + sku + " while billing service was NOT ready.");
					if (callback != null)
						callback.onFailure(6);
					return false;
				}
				
				IInAppBillingService service = this.billingService;

				Bundle buyIntentBundle = service.getBuyIntent(3, packageName, sku, kInAppType, developerPayload);
				responseCode = getResponseCode(buyIntentBundle);
				if (responseCode == 0)
				{
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					if (pendingIntent == null)
					{
						AppLogger.logError(this, "Wanted to buy " + sku + ", but pendingIntent from service is null.");
						// A missing intent is given code 6 so it flows into the failure branch
						// below.
						responseCode = 6;
					}
					else
					{
						AppLogger.logDebug(this, "Launching buy intent for " + sku + ". Request code: " + requestCode);
						// Launched with an empty fill-in Intent and zero flag values.
						activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
								requestCode, new Intent(), 0, 0,
								0);
					}
				}
			}

			if (responseCode == 0)
			{
				if (callback != null)
					callback.onSuccess();
				return true;
			}
			else
			{
				AppLogger.logError(this, "Unable to buy " + sku + ", Error response: "
						+ getResponseDescription(responseCode));
				if (callback != null)
					callback.onFailure(responseCode);
				return false;
			}
		}
		catch (Exception e)
		{
			AppLogger.logError(this, "Exception while purchasing: " + sku, e);
			if (callback != null)
				callback.onFailure(6);
			return false;
		}
	}

	/**
	 * Returns null when the signature fails or any step throws, such as building the Purchase from
	 * the data. On success the purchase is stored under its SKU, replacing any earlier one.
	 */
	private Purchase verifyAndAddPurchase(String purchaseData, String signature)
	{
		AppLogger.logDebug(this, "Adding purchase: " + purchaseData);
		AppLogger.logDebug(this, "Purchase sig: " + signature);

		try
		{
			if (!SignatureVerifier.verifySignature(publicKey, purchaseData, signature))
			{
				AppLogger.logError(this, "Purchase signature verification **FAILED**. Not adding purchased item.");
				AppLogger.logError(this, "   Purchase data: " + purchaseData);
				AppLogger.logError(this, "   Signature: " + signature);
				return null;
			}

			Purchase purchase = new Purchase(kInAppType, purchaseData, signature);
			AppLogger.logInfo(this, "Found owned sku " + purchase.getSku());

			// Record ownership and token
			ownedPurchases.put(purchase.getSku(), purchase);
			
			return purchase;
		}
		catch (Exception e)
		{
			AppLogger.logError(this, "Exception in addPurchase", e);
			return null;
		}
	}

	/**
	 * Only the remote call runs under the lock; parsing happens after the lock is released. The
	 * result is false when billing is unsupported, on a non-zero response, on a missing
	 * DETAILS_LIST or on an exception. Entries parsed before an exception stay cached.
	 */
	private boolean querySkuDetailsList(ArrayList<String> skuList)
	{
		AppLogger.logDebug(this, "Querying SKU list details.");

		try
		{
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

			Bundle skuDetails = null;
			synchronized (ReadyCallback.class)
			{
				if (!isInAppSupported())
					return false;

				skuDetails = billingService.getSkuDetails(3, packageName, kInAppType, querySkus);
			}
			
			int response = getResponseCode(skuDetails);
	
			if (response != 0)
			{
				AppLogger.logError(this, "getSkuDetails() failed: " + getResponseDescription(response) + ": " + querySkus.toString());
				return false;
			}
			if (!skuDetails.containsKey("DETAILS_LIST"))
			{
				AppLogger.logError(this, "getSkuDetails() returned a bundle without a detail list.");
				return false;
			}

			ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
			if (detailsList != null)
			{
				for (String detailsString : detailsList)
				{
					SkuDetails details = new SkuDetails(kInAppType, detailsString);
					AppLogger.logDebug(this, "Got sku details: " + details);
					this.skuDetailsCache.put(details.getSku(), details);
				}
			}
			return true;
		}
		catch (Exception e)
		{
			AppLogger.logError(this, "Exception while querying skus.", e);
			return false;
		}
	}

	// Reads the response code, which may arrive as Integer or Long
	private int getResponseCode(Bundle bundle)
	{
		// A bundle without the key counts as 0, meaning OK. The RuntimeException for an unknown
		// type is caught by each caller and becomes a failure.
		Object responseCode = bundle.get("RESPONSE_CODE");
		if (responseCode == null)
		{
			AppLogger.logInfo(this, "Bundle with null response code, assuming OK (known issue)");
			return 0;
		}
		if (responseCode instanceof Integer)
			return (Integer)responseCode;
		if (responseCode instanceof Long)
			return (int)((long)(Long)responseCode);

		AppLogger.logError(this, "Unexpected type for bundle response code: " + responseCode.getClass().getName());
		throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
	}
}
