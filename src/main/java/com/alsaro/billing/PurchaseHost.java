package com.alsaro.billing;

import android.content.Intent;

import com.alsaro.AppLogger;
import com.alsaro.AppState;
import com.alsaro.ParentScreen;

/**
 * A screen that can buy through the app's store: startPurchase launches the store's buy flow, and
 * its activity result ends in onPurchaseSucceeded or onPurchaseFailed.
 */
public abstract class PurchaseHost extends ParentScreen {

    /**
     * Request code of the store's buy screen.
     */
    static final int PURCHASE_REQUEST = 10001;

    /**
     * The payload carries the user id as its second tab-separated field, where purchase
     * validation looks for it.
     */
    public void startPurchase(final String sku) {
        final StoreBase store = AppState.getBillingProvider();
        // For sku "a" and sid "b" the payload is "a", a tab, then "b".
        final String payload = sku + "\t" + AppState.getInstance().getSid();
        store.launchPurchaseFlow(this, PURCHASE_REQUEST, sku, payload, new PurchaseCallback() {
            @Override
            public void onSuccess() {
                // the buy screen is up; the outcome arrives in onActivityResult
            }

            @Override
            public void onFailure(final int reason) {
                // Posted to the UI thread because onPurchaseFailed shows a toast.
                runOnUiThread(() -> onPurchaseFailed(reason, sku));
            }
        });
    }

    public void onPurchaseSucceeded(Purchase purchase, Purchase[] allPurchases) {
    }

    public void onPurchaseFailed(int responseCode, String purchaseData) {
        showToast(AppState.getBillingProvider().getResponseDescription(responseCode));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first so ParentScreen still sees every result; only PURCHASE_REQUEST is
        // handled here.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PURCHASE_REQUEST)
            return;

        final StoreBase store = AppState.getBillingProvider();
        final Purchase purchase = store.handlePurchaseResult(resultCode, data);
        // A null purchase covers every outcome but success; the response code then comes from the
        // intent.
        if (purchase != null) {
            onPurchaseSucceeded(purchase, store.getAllPurchases());
            return;
        }
        AppLogger.logInfo(this, "purchase not completed");
        onPurchaseFailed(store.getResponseCodeFromIntent(data),
                data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA"));
    }
}
