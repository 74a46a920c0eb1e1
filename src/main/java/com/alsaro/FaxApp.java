package com.alsaro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

import com.alsaro.billing.PurchaseHost;
import com.alsaro.faxfile.DialingRule;
import com.alsaro.faxfile.FaxRecipientInfo;
import com.alsaro.faxfile.R;
import com.alsaro.data.ClientData;
import com.alsaro.net.ServerRequest;
import com.alsaro.prefs.AppPreferenceStore;
import com.alsaro.prefs.StringSetting;
import com.alsaro.util.AppUtil;
import com.alsaro.util.MainThreadTask;

import java.io.File;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The fax app's state: the job being set up, the sender, credits, price list, purchases and the
 * screens the library menus open. Server hosts, the billing key and the store's product ids are
 * settings: a preference of that name, else the system property "faxfile." + name, else empty.
 */
public class FaxApp extends AppState {

    /**
     * Process-wide switches. The constructor fills in debug from the manifest's debuggable flag.
     * When hosts are read, useDevServers picks the "devservers" setting over "servers".
     */
    public static class Flags {
        public boolean debug;
        public boolean useDevServers;
    }

    public static final Flags defaultFlags = new Flags();

    /** Watches for the return from the store after the FaxCover install prompt. */
    public static StoreReturnListener storeReturnListener;

    private static final Set<BaseActivity> creditListeners = new CopyOnWriteArraySet<>();

    private static final String SERVER_PATH = "/transferFaxFile";

    /**
     * Takes the value isAmazon has when this object is built.
     */
    public final boolean isAmazon2 = isAmazon;
    public boolean simpleScanEnabled = false;
    /** Order ids the server verified in this process. */
    public final Set<String> synchronizedIds = Collections.synchronizedSet(new HashSet<>());
    /** Job id to the time before which its deferred-fax prompt stays quiet. */
    public final Map<String, Date> promptQuietUntil = new ConcurrentHashMap<>();
    public final SetupEditor currentFaxJob = new SetupEditor(new AppPreferenceStore("currentfaxjob"));
    public final StringSetting usernamePref = new StringSetting(new AppPreferenceStore("fromname"));
    public final StringSetting fromFaxPref = new StringSetting(new AppPreferenceStore("fromfax"));

    public final RecentPhones recentPhones = new RecentPhones();

    private List<DialingRule> priceList = null;
    private static ArrayList<FaxRecipientInfo> cachedJobs = null;
    private static ArrayList<FaxRecipientInfo> cachedGroups = null;

    /** Numbers faxed to, newest first, each with the time it was last used; 20 are kept. */
    public static class RecentPhones {
        /**
         * Entries are stored as "phone\tepochMillis". Example: recordUse("5551234", 1000 ms) drops
         * any entry starting "5551234\t" and puts "5551234\t1000" first. Matching up to the tab
         * means "555" never removes "5551234". Past 20 entries the oldest are cut. Synchronized so
         * two calls on the same RecentPhones cannot read and write the list over each other.
         */
        public synchronized void recordUse(String phone, Instant when) {
            ArrayList<String> entries = getInstance().getStringListOrDefault("recentphones", new ArrayList<>());
            entries.removeIf(entry -> entry.startsWith(phone + "\t"));
            entries.add(0, phone + "\t" + when.toEpochMilli());
            while (entries.size() > 20) {
                entries.remove(entries.size() - 1);
            }
            getInstance().setStringList("recentphones", entries);
        }
    }

    public FaxApp() {
        // The check reads defaultFlags.debug on every call, so the assignment below applies from
        // then on. A check made while the super constructor runs sees the earlier value.
        super(new DebugCheck() {
            @Override
            public boolean isDebugBuild() {
                return defaultFlags.debug;
            }
        });
        defaultFlags.debug = (BaseApplication.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static FaxApp getInstance() {
        return (FaxApp) AppState.getInstance();
    }

    @Override
    protected void init() {
        // Any "serversecure" value other than exactly "false", including an unset one, selects
        // secure servers.
        ServerRequest.setServers(!"false".equals(getSetting("serversecure")), getServerHosts(), SERVER_PATH);
        initBilling(getSetting("billingkey"));
        super.init();
        // Uploads follow the current job from the start, so its files are sent however they came.
        RemoteFileCache.instance.refresh();
    }

    private String getSetting(String name) {
        // Lookup order is the stored preference, then the system property "faxfile." + name, then
        // "".
        return getStringOrDefault(name, System.getProperty("faxfile." + name, ""));
    }

    private String[] getServerHosts() {
        String hosts = getSetting(defaultFlags.useDevServers ? "devservers" : "servers").trim();
        // The whole value is trimmed and spaces around commas are dropped. Example: " a , b" gives
        // ["a", "b"]. An empty setting gives no hosts rather than one empty host.
        return hosts.isEmpty() ? new String[0] : hosts.split("\\s*,\\s*");
    }

    /** Sends every request to one host: the first of the configured (or dev) hosts. */
    public void transferFaxFileSingleHost() {
        String[] hosts = getServerHosts();
        // With no hosts configured, the servers set earlier stay as they are.
        if (hosts.length > 0) {
            ServerRequest.setServer(!"false".equals(getSetting("serversecure")), hosts[0], SERVER_PATH);
        }
    }

    /** Purchases the store still holds (not yet consumed or recorded) are checked once it is ready. */
    @Override
    protected void onBillingReady(PurchaseHost host) {
        AppApplication.getInstance2().validatePurchases(host);
    }

    @Override
    public ServerRequest newTracker(String description) {
        return new PriceList(description);
    }

    @Override
    public ClientData getClientData() {
        return new AppClientData();
    }

    @Override
    public String getAppCode() {
        return BaseApplication.getInstance().getPackageName();
    }

    @Override
    public String getRegion() {
        return "FaxFile";
    }

    @Override
    public String getAppVariant() {
        return BaseApplication.getInstance().getString(R.string.app_name);
    }

    @Override
    public String[] getNoticeList() {
        return BaseApplication.getInstance().getResources().getStringArray(R.array.whats_new_notices);
    }

    @Override
    public Class getAboutActivity() {
        return ScreenAbout.class;
    }

    @Override
    public Class getFaqActivity() {
        return ScreenFAQ.class;
    }

    @Override
    public Class getHelpActivity() {
        return ScreenHelp.class;
    }

    @Override
    public Class getMessagesActivity() {
        return ScreenMessages.class;
    }

    @Override
    public Class getRegisterActivity() {
        return ScreenRegister.class;
    }

    @Override
    public Class getSupportActivity() {
        return ScreenSupport.class;
    }

    @Override
    public Class getUpgradeForcedActivity() {
        return ScreenUpgradeForced.class;
    }

    @Override
    public Class getUpgradeOptionalActivity() {
        return ScreenUpgradeOptional.class;
    }

    @Override
    public Class getWhatsNewActivity() {
        return ScreenWhatsNew.class;
    }

    /** The About screen's promo link: the Fax Receive app in the store, else its web page. */
    @Override
    public void openPromoLink(Context context) {
        try {
            // Only an installed store app handles the market: scheme. Without one, the web URL
            // opens in whatever handles it.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alsaro.faxreceive")));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.alsaro.faxreceive")));
        }
    }

    /** The sign-in menu item shows while no Google account is stored and Play services are there. */
    public boolean canShowGoogleLogin(Activity activity) {
        return isPlayServicesAvailable(activity);
    }

    /** Logging out clears the stored account, so the sign-in prompt may show again. */
    public void setGoogleLoggedIn(boolean loggedIn) {
        if (!loggedIn) {
            clearGoogleAccount();
        }
    }

    public void setupAccount(BaseActivity activity) {
        activity.startActivity(new Intent(activity, getRegisterActivity()));
    }

    public boolean isFirstRun() {
        return !getBooleanOrFalse("welcomedone");
    }

    public void markWelcomeDone() {
        setBooleanIfChanged("welcomedone", true);
    }

    public File getIncomingDir() {
        return makeDir(new File(BaseApplication.getInstance().getCacheDir(), "incoming"));
    }

    public File getOutboundDir() {
        return makeDir(new File(BaseApplication.getInstance().getFilesDir(), "outbound"));
    }

    private static File makeDir(File dir) {
        // The mkdirs result is ignored because it is false for a directory that already exists;
        // isDirectory decides. Callers get null when the directory cannot be made.
        dir.mkdirs();
        return dir.isDirectory() ? dir : null;
    }

    // credits

    public static void addCreditListener(BaseActivity activity) {
        // creditListeners is copy-on-write, so the notification loop iterates a snapshot. Adding
        // or removing during it does not disturb the loop.
        creditListeners.add(activity);
    }

    public static void removeCreditListener(BaseActivity activity) {
        creditListeners.remove(activity);
    }

    public int getCredits() {
        return getInt("credits", 0);
    }

    /** A reply without a credits value leaves the balance as it is. */
    public void setCredits(String credits) {
        if (AppUtil.isBlank(credits)) {
            return;
        }
        // An unparseable value falls back to the current balance, so nothing changes and no
        // listener hears of it. Listeners are called only when the stored value changed, and
        // always on the main thread.
        if (setIntIfChanged("credits", AppUtil.toIntOrDefault(credits.trim(), getCredits()))) {
            MainThreadTask.runOnMainThread(() -> {
                for (BaseActivity activity : creditListeners) {
                    activity.onCreditsChanged();
                }
            });
        }
    }

    // purchases

    /** The store's product ids of the credit packs (consumed once bought): a setting, none unless set. */
    public List<String> getCreditSkus() {
        return getSettingList("creditskus");
    }

    /** The credit products plus the permanent ones, offered until a permanent one is bought. */
    public List<String> getCreditIds() {
        // getSettingList returns a fresh list on each call, so appending the permanent ids here
        // never alters the credit id list.
        List<String> ids = getCreditSkus();
        ids.addAll(getSettingList("permanentskus"));
        return ids;
    }

    private List<String> getSettingList(String name) {
        String value = getSetting(name).trim();
        // Wrapped in an ArrayList because Arrays.asList is fixed-size and getCreditIds appends to
        // the result.
        return value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split("\\s*,\\s*")));
    }

    public boolean isCreditSku(String sku) {
        return getCreditSkus().contains(sku);
    }

    public boolean hasPermPurchase() {
        return getBooleanOrFalse("permpurchase");
    }

    public void setPermPurchase(boolean purchased) {
        setBooleanIfChanged("permpurchase", purchased);
    }

    /** Base64 SHA-1 of the app's signing certificate, or "" if it cannot be read. */
    public String getSignature() {
        try {
            Context context = BaseApplication.getInstance();
            // Only the first signature is hashed. Any failure, including a missing package entry,
            // ends in "".
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(info.signatures[0].toByteArray());
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    // price list

    public synchronized List<DialingRule> getPriceList() {
        // Read from the stored JSON once per process. A null result or a parse failure caches an
        // empty list, which is not re-read until savePriceList replaces it. The cached list itself
        // is returned, so every caller shares it.
        if (priceList == null) {
            DialingRule[] saved = null;
            try {
                saved = AppUtil.createGson().fromJson(getString("pricelist"), DialingRule[].class);
            } catch (Exception e) {
                AppLogger.logError(this, "Unable to read the saved price list", e);
            }
            priceList = saved == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(saved));
        }
        return priceList;
    }

    public synchronized void savePriceList(ArrayList<DialingRule> rules) {
        // Copied so that later changes to the caller's list do not reach the cache.
        priceList = new ArrayList<>(rules);
        setStringIfChanged("pricelist", AppUtil.createGson().toJson(rules));
    }

    /** Valid when a list is held and its hash is the one the server last reported. */
    public boolean isPriceListValid() {
        String hash = getString("pricelisthash");
        // Needs a non-empty list and both stored hashes present and equal.
        return !getPriceList().isEmpty() && AppUtil.hasText(hash) && hash.equals(getString("savedpricelisthash"));
    }

    public void setPriceListHash(String hash) {
        setStringIfChanged("pricelisthash", hash);
    }

    /** Most replies carry no hash; those leave the saved one alone. */
    public void setSavedPriceListHash(String hash) {
        setNonEmpty("savedpricelisthash", hash);
    }

    public void setPriceMessages(ArrayList<PriceMessage> messages) {
        ArrayList<String> json = new ArrayList<>();
        for (PriceMessage message : messages) {
            json.add(message.toJson());
        }
        setStringList("pricemessages", json);
    }

    /** The price message with this code, or null. */
    public PriceMessage getPriceMessage(String msgcode) {
        // Each message is parsed on every call. Entries that parse to null are skipped, and the
        // first matching code wins.
        for (String json : getStringListOrDefault("pricemessages", new ArrayList<>())) {
            PriceMessage message = PriceMessage.fromJson(json);
            if (message != null && AppUtil.objectsEqual(message.msgcode, msgcode)) {
                return message;
            }
        }
        return null;
    }

    // billing history shown at once while a fresh one loads

    public static ArrayList<FaxRecipientInfo> getCachedJobs() {
        return cachedJobs;
    }

    public static void setCachedJobs(ArrayList<FaxRecipientInfo> jobs) {
        cachedJobs = jobs;
    }

    public static ArrayList<FaxRecipientInfo> getCachedGroups() {
        return cachedGroups;
    }

    public static void setCachedGroups(ArrayList<FaxRecipientInfo> groups) {
        cachedGroups = groups;
    }

    // sent jobs

    /** Records one placeholder job per recipient until the server's job list replaces them. */
    public void storeFaxedJobs(FaxableJob job) {
        for (FaxableRecipient recipient : job.recipientList) {
            // One history entry per recipient, keyed setupid + "-" + phone. Example: setup 42 to
            // 5551234 becomes "42-5551234", so the same number listed twice in a job gives both
            // entries one key.
            FaxHistory.instance.saveJob(new FaxedJob(job.setupid + "-" + recipient.phone, job, recipient));
        }
    }
}
