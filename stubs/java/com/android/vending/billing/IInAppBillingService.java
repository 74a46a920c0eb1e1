// Stand-in for the Google Play in-app billing v3 AIDL interface
// (com.android.vending.billing.IInAppBillingService), which is not published as a library.
// Only the members the app calls. With no Play Store it answers unpaid: billing unavailable,
// no products, no purchases. Only a test may put another service in place (Stub.setServiceForTest).
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub {
        // v3 response codes
        static final int BILLING_UNAVAILABLE = 3;
        static final int ITEM_UNAVAILABLE = 4;
        static final int ITEM_NOT_OWNED = 8;

        /** The answer of a device without the Play Store. */
        static final IInAppBillingService UNAVAILABLE = new IInAppBillingService() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return BILLING_UNAVAILABLE;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                Bundle reply = response(0);
                reply.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                return reply;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                return response(ITEM_UNAVAILABLE);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle reply = response(0);
                reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                return reply;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return ITEM_NOT_OWNED;
            }
        };

        private static volatile IInAppBillingService service = UNAVAILABLE;

        static Bundle response(int code) {
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", code);
            return reply;
        }

        /**
         * This stub ignores the binder and returns the set service even for null, unlike the
         * AIDL-generated Stub, which returns null for a null binder and otherwise wraps the
         * binder.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return service;
        }

        /** For tests only: the service asInterface hands out; null restores the unpaid answer. */
        public static void setServiceForTest(IInAppBillingService testService) {
            service = testService == null ? UNAVAILABLE : testService;
        }
    }
}
