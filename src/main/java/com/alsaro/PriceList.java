/*
 * Sends the app's server commands and shapes their replies. Each static helper builds a request
 * through FaxApp.newTracker with a command name and parameters, then usually sends it
 * asynchronously to a ResultCallback. Several helpers rework the reply first. cancelJob maps
 * result text to messages, fetchJobStatus parses jobs into FaxHistory and keeps the returned
 * jobStatusId for the next request, fetchPriceList stores tab-separated dialing rules in FaxApp,
 * and fetchBillingHistory fills a caller-supplied list. One static fair read-write lock ties
 * setPin to postToHosts: posts through PriceList instances share the read lock, while setPin holds
 * the write lock and so waits for those posts and holds off new ones.
 */
package com.alsaro;

import com.alsaro.billing.Purchase;
import com.alsaro.faxfile.DialingRule;
import com.alsaro.faxfile.FaxRecipientInfo;
import com.alsaro.net.ApiResponse;
import com.alsaro.net.ResponseHandler;
import com.alsaro.net.ResultCallback;
import com.alsaro.net.ServerRequest;
import com.alsaro.util.AppUtil;
import com.alsaro.util.BackgroundTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PriceList extends ServerRequest {

    // job status id returned by the server, sent with the next job status request
    private static String jobStatusId = null;

    // time of the last job status request
    private static Date lastJobStatusTime = new Date(0);

    /**
     * Fair ordering lets a waiting writer (setPin) get in even while reads keep arriving. The lock
     * is static, so every instance shares it.
     */
    private static final ReentrantReadWriteLock accessLock = new ReentrantReadWriteLock(true);

    public PriceList(String mode) {
        super(mode);
    }

    @Override
    protected boolean isSuccessResponse(String responseCode) {
        // Any code the superclass accepts stays accepted; the switch only adds more.
        if (super.isSuccessResponse(responseCode)) {
            return true;
        }

        // these values are to be considered successful responses from the server
        switch (responseCode) {
            // Success here only marks a reply the client recognizes. "transfer failed" and
            // "canceled" pass as well, and the meaning is left to the fields that follow.
            case "registered":
            case "saved":
            case "loaded":
            case "pricesfetched":
            case "transfer successful":
            case "transfer packet":
            case "transfer idle":
            case "transfer failed":
            case "job scheduled":
            case "job pending":
            case "canceled":
            case "query complete":
            case "billing":
                return true;

            default:
                return false;
        }
    }

    @Override
    protected void applySettings(ApiResponse response) {
        // After the superclass step, the session id, credits and price-list hash from the reply
        // are copied into FaxApp.
        super.applySettings(response);
        FaxApp app = FaxApp.getInstance();
        app.setSid(response.getFirstValue("sid"));
        app.setCredits(response.getFirstValue("credits"));
        app.setSavedPriceListHash(response.getFirstValue("pricelisthash"));
    }

    @Override
    public int postToHosts() {
        // Many posts can hold the read lock at once, but none can start while setPin holds the
        // write lock.
        accessLock.readLock().lock();
        try {
            return super.postToHosts();
        } finally {
            accessLock.readLock().unlock();
        }
    }

    /**
     * Sends the app signature and the purchase's order id; the handler gets the raw response.
     */
    public static void checkOrder(Purchase purchase, ResultCallback handler) {
        FaxApp app = FaxApp.getInstance();
        ServerRequest checker = app.newTracker("checkOrderSID");
        checker.addParam("sig", app.getSignature());
        checker.addParam("orderid", purchase.getOrderId());
        checker.sendAsync(handler);
    }

    public static void sendPage(String text) {
        ServerRequest request = FaxApp.getInstance().newTracker("sendpage");
        request.addParam("text", text);
        // Fire and forget: the empty callback drops the reply.
        request.sendAsync(response -> {});
    }

    /**
     * Sends the dial prefix as "code"; the reply is passed on as is.
     */
    public static void requestCountry(String dialPrefix, ResultCallback callback) {
        ServerRequest request = FaxApp.getInstance().newTracker("requestcountry");
        request.addParam("code", dialPrefix);
        request.sendAsync(callback);
    }

    public static void queryCredits(ResultCallback callback) {
        ServerRequest query = FaxApp.getInstance().newTracker("query");
        query.addParam("request", "credits");
        query.sendAsync(callback);
    }

    /**
     * The source is "amazon" or "google" depending on FaxApp's isAmazon2 flag. Both branches hand
     * the same response to the callback; only the log line differs.
     */
    public static void verifyPurchase(String data, String sig, ResultCallback callback) {
        ServerRequest purchaseData = FaxApp.getInstance().newTracker("purchase data");
        purchaseData.addParam("data", data);
        purchaseData.addParam("sig", sig);
        purchaseData.addParam("source", FaxApp.getInstance().isAmazon2 ? "amazon" : "google");
        purchaseData.sendAsync(response -> {
            if (!response.success) {
                String message = response.message;
                AppLogger.logError(PriceList.class, "Server rejected purchase data: " + message);
                callback.onResponse(response);
            } else {
                AppLogger.logInfo(PriceList.class, "server validated credits purchased.");
                callback.onResponse(response);
            }
        });
    }

    /**
     * Rewrites message and success from the prefix of the "result" value. For example, "canceled
     * ..." becomes a success, while "invalid jobid" and "cancel failed" both give the same failure
     * text.
     */
    public static void cancelJob(String jobId, ResultCallback callback) {
        ServerRequest cancel = FaxApp.getInstance().newTracker("canceljob");
        cancel.addParam("jobid", jobId);
        cancel.sendAsync(response -> {
            try {
                String result = response.getFirstValue("result");
                if (result == null) {
                    response.message = "No response from server. Please try again.";
                    response.success = false;
                } else if (result.startsWith("canceled")) {
                    response.message = "The job has been canceled";
                    response.success = true;
                } else if (result.startsWith("invalid jobid")) {
                    response.message = "The job can no longer be canceled.";
                    response.success = false;
                } else if (result.startsWith("cancel failed")) {
                    response.message = "The job can no longer be canceled.";
                    response.success = false;
                } else {
                    response.message = "Unexpected response from server: " + result;
                    response.success = false;
                }
            } finally {
                // The finally block makes sure the callback runs even if reading the result
                // throws.
                callback.onResponse(response);
            }
        });
    }

    /**
     * The job is sent as JSON along with a fixed v value of 2.
     */
    public static void scheduleFaxJob(FaxableJob setup, ResultCallback callback) {
        ServerRequest request = FaxApp.getInstance().newTracker("scheduleFaxJob");
        request.addParam("faxablejob", setup.toJson());
        request.addParam("v", "2");
        request.sendAsync(callback);
    }

    public static void markJobFileLost(String setupId, String notes, ResultCallback callback) {
        ServerRequest request = FaxApp.getInstance().newTracker("markJobFileLost");
        request.addParam("setupid", setupId);
        request.addParam("notes", notes);
        request.sendAsync(callback);
    }

    /**
     * Fetches the job list incrementally: the saved jobStatusId is sent and replaced by the one in
     * a successful reply. refresh clears it first, so the request carries none.
     */
    public static void fetchJobStatus(boolean refresh, ResultCallback callback) {
        if (refresh) {
            jobStatusId = null;
        }

        // save the time of the last request for the job status data
        lastJobStatusTime = new Date();

        ServerRequest request = FaxApp.getInstance().newTracker("getJobStatusList");
        request.addParam("jobstatusid", jobStatusId);
        request.sendAsync(response -> {
            if (!response.success) {
                callback.onResponse(response);
                return;
            }

            // A reply with a jobstatusid but no jobstatus lines is a list with no jobs in it.
            String firstJobJson = response.getFirstValue("jobstatus");
            // A reply counts as failed only when both jobstatus and jobstatusid are missing.
            if (firstJobJson == null && response.getFirstValue("jobstatusid") == null) {
                response.success = false;
                response.message = "No response from server.";
                callback.onResponse(response);
                return;
            }

            // extract jobs into a list
            ArrayList<FaxedJob> jobs = new ArrayList<>();
            // getValues is called only when at least one entry exists. Otherwise an empty list
            // still reaches replaceJobs.
            List<String> jobJsonList = firstJobJson == null ? new ArrayList<>() : response.getValues("jobstatus");
            for (String jobJson : jobJsonList) {
                // A bad JSON entry is logged once and skipped, so the other jobs are still kept.
                try {
                    FaxedJob job = FaxedJob.fromJson(jobJson);
                    jobs.add(job);
                } catch (Exception ex) {
                    AppLogger.logErrorOnce(PriceList.class, "Failed to parse FaxedJob json (" + jobJsonList.size() + " jobs)", ex);
                }
            }

            boolean isComplete = AppUtil.parseBoolean(response.getFirstValue("iscomplete"));
            FaxHistory.instance.replaceJobs(jobs, isComplete);
            // The new id is stored only after a successful reply, so a failed request keeps the
            // previous id for the next call.
            jobStatusId = response.getFirstValue("jobstatusid");

            response.success = true;
            callback.onResponse(response);
        });
    }

    public static void setPin(String pin, ResultCallback callback) {
        // Runs on a background task because taking the write lock may block until all current
        // posts finish. The lock is held while sendSucceeded runs.
        BackgroundTask.runAsync(() -> {
            accessLock.writeLock().lock();
            try {
                ServerRequest setsid = FaxApp.getInstance().newTracker("setsid");
                setsid.addParam("pin", pin);
                setsid.sendSucceeded(new ResponseHandler() {
                    @Override
                    public void onResult(boolean success, String message, ApiResponse response) {
                        // Only the ApiResponse is forwarded; the separate success and message
                        // arguments are ignored.
                        callback.onResponse(response);
                    }
                });
            } finally {
                accessLock.writeLock().unlock();
            }
        });
    }

    public static void fetchPriceList(boolean forceRefresh, ResultCallback callback) {
        FaxApp app = FaxApp.getInstance();

        // While the cached list is valid and no refresh is forced, a made-up success response is
        // returned and no request is sent.
        if (!forceRefresh && app.isPriceListValid()) {
            ApiResponse result = new ApiResponse();
            result.success = true;
            result.message = "Using cached prices";
            callback.onResponse(result);
            return;
        }

        ServerRequest requestPriceList = app.newTracker("pricelist");
        requestPriceList.sendAsync(response -> {
            String priceCountStr = response.getFirstValue("price count");
            // Without "price count" the reply is passed on unchanged and the cached prices and
            // hashes are left alone.
            if (priceCountStr == null) {
                callback.onResponse(response);
                return;
            }

            ArrayList<DialingRule> rules = new ArrayList<>();
            int priceCount = AppUtil.toInt(priceCountStr);
            // Entries price0 to price(count-1) are read, and any missing index is skipped.
            for (int n = 0; n < priceCount; n++) {
                String item = response.getFirstValue("price" + n);
                if (item == null) {
                    continue;
                }

                // Fields come in a fixed order, and any missing trailing field becomes "". split
                // also drops trailing empty strings, which is why each step checks for an empty
                // list. For example, "44\t\tGB\tUnited Kingdom" gives prefix 44, missingDigits "",
                // iso GB and that country name, with the last four fields set to "".
                String[] parts = item.split("\t");
                List<String> fields = new ArrayList<>(Arrays.asList(parts));
                DialingRule rule = new DialingRule();
                rule.dialPrefix = fields.isEmpty() ? "" : fields.remove(0);
                rule.missingDigits = fields.isEmpty() ? "" : fields.remove(0);
                rule.countryIso = fields.isEmpty() ? "" : fields.remove(0);
                rule.countryName = fields.isEmpty() ? "" : fields.remove(0);
                rule.numberFormat = fields.isEmpty() ? "" : fields.remove(0);
                rule.cellPrefixes = fields.isEmpty() ? "" : fields.remove(0);
                rule.trunkPrefix = fields.isEmpty() ? "" : fields.remove(0);
                rule.priceMessageKey = fields.isEmpty() ? "" : fields.remove(0);
                rules.add(rule);
            }

            ArrayList<PriceMessage> priceMessages = new ArrayList<>();
            List<String> priceMessageJsonList = response.getValues("priceMessage");
            if (priceMessageJsonList != null) {
                for (String json : priceMessageJsonList) {
                    PriceMessage pm = PriceMessage.fromJson(json);
                    if (pm == null) {
                        continue;
                    }
                    priceMessages.add(pm);
                }
            }

            FaxApp app1 = FaxApp.getInstance();
            // Both the current and the saved hash are set to the reply's value before the rules
            // and messages are stored.
            app1.setPriceListHash(response.getFirstValue("pricelisthash"));
            app1.setSavedPriceListHash(response.getFirstValue("pricelisthash"));
            app1.savePriceList(rules);
            app1.setPriceMessages(priceMessages);

            callback.onResponse(response);
        });
    }

    public static ApiResponse getTransferStatus(String hashId, long totalSize) {
        ServerRequest request = FaxApp.getInstance().newTracker("transferstatus");
        request.addParam("hashid", hashId);
        request.addLongParam("filesize", totalSize);
        // Unlike the async helpers, this runs execute with no handler and returns the response
        // directly to the caller.
        return request.execute((ResponseHandler) null);
    }

    /**
     * Sends one chunk of a file of totalSize bytes: data.length bytes starting at offset. For
     * example, 4096 bytes at offset 8192 give datastart 8192 and datasize 4096.
     */
    public static ApiResponse sendTransferData(String hashId, long totalSize, long offset, byte[] data) {
        ServerRequest request = FaxApp.getInstance().newTracker("transferdata");
        request.addParam("hashid", hashId);
        request.addLongParam("filesize", totalSize);
        request.addBinaryParam("filedata", data);
        request.addLongParam("datastart", offset);
        request.addLongParam("datasize", data.length);
        return request.execute((ResponseHandler) null);
    }

    public static void restartJob(String jobGroupId, ResultCallback callback) {
        ServerRequest restart = FaxApp.getInstance().newTracker("restartjob");
        restart.addParam("grpid", jobGroupId);
        restart.sendAsync(response -> {
            // a failed restart is handed back; otherwise the full job list is queried again
            if (!response.success) {
                callback.onResponse(response);
                return;
            }
            // The callback is passed on, so on success it gets the fresh list's response instead
            // of the restart reply.
            fetchJobStatus(true, callback);
        });
    }

    public static void hideJob(String jobId, ResultCallback callback) {
        ServerRequest request = FaxApp.getInstance().newTracker("hideJob");
        request.addParam("jobid", jobId);
        request.sendAsync(callback);
    }

    // true if the job list was requested within the last 15 seconds
    public static boolean isWithinFetchWindow() {
        // If the last request was at time t, this is true until t + 15,000 ms.
        return new Date().getTime() < (lastJobStatusTime.getTime() + 15 * 1000);
    }

    // true if the job list hasn't been requested in 90 seconds
    public static boolean isJobListStale() {
        // If the last request was at time t, this turns true only after t + 90,000 ms.
        return new Date().getTime() > (lastJobStatusTime.getTime() + 90 * 1000);
    }

    /**
     * Bills are appended to the caller's list, which is not cleared first, so repeated calls add
     * to what is already there.
     */
    public static void fetchBillingHistory(ArrayList<FaxRecipientInfo> bills,
                           boolean deposits, boolean withdrawals, int max, int maxDays,
                           final ResultCallback callback) {
        // build list of requested bill types:
        String types = "";
        // The types are joined with no separator: both flags give "creditsdebits", and neither
        // gives "".
        if (deposits) {
            types = types + "credits";
        }
        if (withdrawals) {
            types = types + "debits";
        }

        ServerRequest request = FaxApp.getInstance().newTracker("query");
        request.addParam("request", "billing");
        // max and maxDays are sent as decimal strings.
        request.addParam("limit", "" + max);
        request.addParam("maxdays", "" + maxDays);
        request.addParam("types", types);
        request.sendAsync(response -> {
            String billCount = response.getFirstValue("bill count");
            // Without "bill count" the call fails and the list is left unchanged.
            if (billCount == null) {
                response.success = false;
                callback.onResponse(response);
                return;
            }

            int count = AppUtil.toInt(billCount);
            for (int n = 0; n < count; n++) {
                String billStr = response.getFirstValue("bill" + n);
                if (billStr == null) {
                    continue;
                }

                String[] fields = billStr.split("\t");
                FaxRecipientInfo bill = new FaxRecipientInfo();
                // The bill is added to the list before its fields are filled, so every entry that
                // is present yields one bill, even a short one.
                bills.add(bill);

                // tab separated fields; the first one is the bill type
                int i = 0;
                // recipientName holds the bill type ("debit" or "credit"), which decides how the
                // rest of the fields are read.
                bill.recipientName = fields.length > i ? fields[i++] : "";
                bill.recipientFax = fields.length > i ? fields[i++] : "";
                bill.recipientCompany = fields.length > i ? fields[i++] : "";

                if (bill.recipientName.equals("debit")) {
                    // For debits the fields are cost, then the fax number (kept in recipientEmail),
                    // date/time, then the page count (kept in recipientPhone); cost and date/time
                    // are read but not kept.
                    String cost = fields.length > i ? fields[i++] : "";
                    bill.recipientEmail = fields.length > i ? fields[i++] : "";
                    String datetime = fields.length > i ? fields[i++] : "";
                    bill.recipientPhone = fields.length > i ? fields[i++] : "";
                } else if (bill.recipientName.equals("credit")) {
                    // For credits, the notes field is read but not kept.
                    String notes = fields.length > i ? fields[i++] : "";
                }
            }

            // Success is reported whenever a bill count was present, even if no bill line could be
            // read.
            response.message = "History fetched";
            response.success = true;
            callback.onResponse(response);
        });
    }
}
