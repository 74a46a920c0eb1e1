/*
 * Runs app-wide startup and upkeep: the first getAppState call schedules a settings refresh and
 * then a price-list fetch, cleanCacheDir prunes week-old files, and validatePurchases reconciles
 * store purchases with the server. Purchase validation runs on the main thread in two stages.
 * First, processPurchases recovers a user id from purchase payloads and may set it as the pin.
 * Then processNextPurchase walks the purchase list one entry at a time, verifying each with the
 * server and consuming consumables. The static processingPurchaseIds set and the instance fields
 * lastValidatedAt and validatedPurchases are shared between calls so the same orders are not
 * handled again and again.
 */
package com.alsaro;

import android.content.Context;
import android.os.Handler;

import androidx.multidex.MultiDex;
import androidx.work.Configuration;

import com.alsaro.net.ServerRequest;
import com.alsaro.util.AppUtil;
import com.alsaro.util.BoolCallback;
import com.alsaro.util.MainThreadTask;
import com.alsaro.view.LoadingDialog;
import com.alsaro.view.Toaster;
import com.alsaro.billing.Purchase;
import com.alsaro.billing.PurchaseHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AppApplication extends BaseApplication implements Configuration.Provider {
    /**
     * Order ids already taken up by processPurchases. The set is static and synchronized, so it
     * lasts for the life of the process. An id is removed from it only when an Amazon order check
     * fails.
     */
    private static Set<String> processingPurchaseIds = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Starts true so the missing-user-id page is sent at most once per process; processPurchases
     * sets it to false after the first send.
     */
    private static boolean warnedMissingUserId = true;
    /**
     * Guards getAppState so that loadSavedSettings is posted only on the first call.
     */
    private boolean initialized = false;

    public static AppApplication getInstance2() {
        return ((AppApplication)getInstance());
    }


    /**
     * Marks a pending "loading saved settings" action in AppState and refreshes settings from the
     * server. Only when that response arrives does it clear the action and ask for the price list.
     */
    private void loadSavedSettings(){
        AppState.addAction("loading saved settings");
        ServerRequest.updateSettings(response -> {
            AppState.removeAction("loading saved settings");
            // Number checks and costs need the price list: fetched once the device has its sid,
            // unless the kept one is current.
            PriceList.fetchPriceList(false, prices -> AppLogger.logInfo(this, "price list: " + prices.message));
        });
    }

    @Override
    public AppState getAppState() {
        if(!initialized){
            initialized = true;
            // Posted rather than called directly, so the settings request starts after the current
            // message on this thread's looper has finished, not inside getAppState.
            new Handler().post(this::loadSavedSettings);
        }
        return new FaxApp();
    }

    /** WorkManager (the uploads of RemoteFileWorker) starts on demand with this configuration. */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Deletes files last modified more than seven days ago from the app cache, the external cache,
     * and the incoming and outbound directories. Only the direct entries of each directory are
     * examined, and a null directory or a null listing is skipped.
     */
    void cleanCacheDir(){
        ArrayList<File> dirs = new ArrayList<>();
        dirs.add(getCacheDir());
        dirs.add(getExternalCacheDir());
        dirs.add(FaxApp.getInstance().getIncomingDir());
        dirs.add(FaxApp.getInstance().getOutboundDir());
        for(File cacheDir : dirs){
            if(cacheDir == null)continue;
            // Each directory has its own try, so a failure in one is logged and the remaining
            // directories are still cleaned.
            try{
                File[] files = cacheDir.listFiles();
                if(files == null)continue;
                // 7 * 24 * 1000 * 60 * 60 = 604,800,000 ms, one week, which still fits in an int
                // before it is subtracted from the current time.
                long minDate = new Date().getTime() - 7 * 24 * 1000 * 60 * 60;
                for(File badfile : files){
                    if(badfile.lastModified() < minDate){
                        AppLogger.logInfo(this, "del cache file " + badfile.getName() + " (" + badfile.length() + " bytes)");
                        //noinspection ResultOfMethodCallIgnored
                        badfile.delete();
                    }
                }
            }catch (Exception e){
                AppLogger.logError(this, "failed to cleanCacheDir", e);
            }
        }
    }

    /**
     * Time and contents of the last purchase list that validatePurchases took up. Starting at the
     * epoch means the first call is never skipped.
     */
    private Date lastValidatedAt = new Date(0);
    private ArrayList<Purchase> validatedPurchases = new ArrayList<>();

    /**
     * Performs billing api and processing tasks.
     * @param host may be null
     */
    public void validatePurchases(final PurchaseHost host){
        final Object owner = host == null ? AppApplication.class : host;
        MainThreadTask.runOnMainThread(() -> {
            try {
                Purchase[] purchaseList = AppState.getBillingProvider().getAllPurchases();
                ArrayList<Purchase> allPurchases = new ArrayList<>(Arrays.asList(purchaseList));
                if (allPurchases.isEmpty()) {
                    return;
                }

                // A call made within 10 seconds of the previous one with an equal purchase list is
                // dropped. For example, two calls 4 s apart with the same purchases do the work
                // only once, while a changed list or an 11 s gap runs it again.
                long age = new Date().getTime() - lastValidatedAt.getTime();
                if (age < 10 * 1000 && allPurchases.equals(validatedPurchases)) {
                    return;
                }
                lastValidatedAt = new Date();
                // Copied because processNextPurchase removes entries from allPurchases as it goes
                // and would otherwise empty the remembered list.
                validatedPurchases = new ArrayList<>(allPurchases);

                // A "validating" dialog is shown only when a host is given, and it is dismissed
                // only once the whole purchase chain has finished.
                final LoadingDialog dialog = host != null ? new LoadingDialog(host, "validating") : null;

                // processPurchases gets its own copy. Its boolean result is stored as the
                // permanent-purchase state before each purchase is verified in turn.
                processPurchases(new ArrayList<>(allPurchases), false, state -> {
                    FaxApp.getInstance().setPermPurchase(state);
                    processNextPurchase(owner, allPurchases, processed -> {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    });
                });
            }catch (Exception e){
                AppLogger.logError(AppApplication.class, "exception while processing existing purchases", e);
            }
        });
    }

    /** Loads the user id from the purchases before the purchases themselves are processed. */
    private static void processPurchases(ArrayList<Purchase> purchases, boolean hasRecoveredOldId, BoolCallback callback) {
        // save user id from valid purchases before processing sub sequent transactions.
        FaxApp appState = FaxApp.getInstance();
        // Holds the lowest valid user id found across the purchases, compared with compareStrings;
        // it stays empty when none is found.
        String mostRecentUserId = "";
        // Becomes true once any non-null, non-credit purchase is examined, whether or not its
        // payload held a user id. It is the result passed to the callback when no user id is set.
        boolean hasPurchaseError = false;
        for (Purchase purchase : purchases) {
            if (purchase == null) {
                continue;
            }
            if (appState.isCreditSku(purchase.getSku())) {
                continue;
            }
            // Each order id is parsed only once per process. Repeats skip the payload parsing but
            // still set hasPurchaseError.
            if (!processingPurchaseIds.contains(purchase.getOrderId())) {
                processingPurchaseIds.add(purchase.getOrderId());
                // On Amazon, the first new order is checked with the server and the method
                // returns, so later purchases are left unexamined and no pin is set. A failed
                // check frees the order id so a later call can try it again.
                if(FaxApp.getInstance().isAmazon2){
                    PriceList.checkOrder(purchase, response -> {
                        if(!response.success){
                            // mark payment failed
                            processingPurchaseIds.remove(purchase.getOrderId());
                        }
                        callback.onStateChanged(true);
                    });
                    return;
                }
                String orderString = purchase.getPayload();
                // The payload is tab-separated: with two or more fields the second is the user id,
                // and with one field the whole payload is used. For example, "x\tabcdefgh-1234"
                // gives "abcdefgh-1234", which passes the check of length at least 10 with '-' at
                // index 8.
                String[] numbers = orderString.split("\t");
                String userId;
                if(numbers.length >= 2){
                    userId = numbers[1];
                }else if(numbers.length == 1){
                    userId = numbers[0];
                }else{
                    userId = "";
                }
                if(!AppUtil.isBlank(userId) && userId.length() >= 10 && userId.charAt(8) == '-'){
                    // A payload naming the current sid ends the scan at once with true, and no pin
                    // is set.
                    if(AppUtil.objectsEqual(userId, appState.getSid())){
                        // the purchase belongs to the current user
                        callback.onStateChanged(true);
                        return;
                    }
                    if(AppUtil.isBlank(mostRecentUserId)){
                        mostRecentUserId = userId;
                    }
                    // keep the lowest user id
                    if(AppUtil.compareStrings(userId, mostRecentUserId) < 0){
                        mostRecentUserId = userId;
                    }
                }else if(AppApplication.warnedMissingUserId){
                    AppApplication.warnedMissingUserId = false;
                    PriceList.sendPage("purchase missing userid");
                }
            }
            hasPurchaseError = true;
        }
        // When a user id was recovered, it is set as the pin and settings are refreshed before the
        // callback reports true.
        if(AppUtil.hasText(mostRecentUserId)) {
            AppLogger.logInfo(BaseApplication.getInstance(), "userid loaded: was " + appState.getSid());
            PriceList.setPin(mostRecentUserId, response -> {
                ServerRequest.updateSettings(result -> callback.onStateChanged(true));
            });
            return;
        }
        callback.onStateChanged(hasPurchaseError);
    }
    /**
     * Takes purchases off the head of the list one per step, calling itself again from each server
     * response, so verifications never overlap; the callback gets true once the list is empty.
     * Null entries and order ids already in synchronizedIds are skipped without a server call.
     */
    private static void processNextPurchase(final Object owner, final ArrayList<Purchase> list, final BoolCallback callback) {
        if (list.isEmpty()) {
            callback.onStateChanged(true);
            return;
        }
        final Purchase purchase = list.remove(0);
        if (purchase == null) {
            AppLogger.logError(owner, "attempted to process a null purchase");
            processNextPurchase(owner, list, callback);
            return;
        }
        final FaxApp appState = FaxApp.getInstance();
        if (appState.synchronizedIds.contains(purchase.getOrderId())) {
            // skip duplicate
            processNextPurchase(owner, list, callback);
            return;
        }
        AppLogger.logInfo(owner, "processing purchase: " + purchase.getSku() + " " + purchase.getOrderId());
        PriceList.verifyPurchase(purchase.getPurchaseData(), purchase.getSignature(), response -> {
            if (response.success == false) {
                AppLogger.logInfo(owner, "purchase failed: " + purchase.getSku() + " " + response.message);
                Toaster.show(response.message, false);
            }else{
                AppLogger.logInfo(owner, "purchase complete: " + purchase.getSku());
                // Recorded only after a successful verification, so a failed purchase is tried
                // again on a later validatePurchases call.
                appState.synchronizedIds.add(purchase.getOrderId());
                // A response carrying the duplicate value means the server already had the order,
                // so no thank-you toast is shown.
                if (!response.hasValue("duplicate")) {
                    Toaster.show(
                            "Purchase Complete. Thank you!"
                                    + "\n\nBalance: "
                                    + appState.getCredits() + " credits.");
                }
                // Amazon purchases and credit SKUs are consumed; other SKUs are left unconsumed.
                if (FaxApp.getInstance().isAmazon2 || FaxApp.getInstance().getCreditSkus().contains(purchase.getSku())) {
                    AppState.getBillingProvider().consume(purchase);
                }
            }
            // process the next purchase in the queue
            processNextPurchase(owner, list, callback);
        });
    }
}
