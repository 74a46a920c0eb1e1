/*
 * Holds app-wide state as a lazily created singleton. It reads and writes the default
 * SharedPreferences under short keys and tracks update, notice, message, user-rating and Google
 * sign-in state. It also wires up billing, cloud messaging and network monitoring. Subclasses
 * supply activities, region, notices and variant. getInstance builds the object through
 * BaseApplication, loads cached server options, then runs init to request the cloud messaging
 * token. The typed setters return true only when they really write, and callers use that flag to
 * decide whether to push settings with ServerRequest.updateSettings.
 */
package com.alsaro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.alsaro.billing.AmazonBillingProvider;
import com.alsaro.billing.GooglePlayBilling;
import com.alsaro.billing.StoreBase;
import com.alsaro.billing.UnavailableBilling;
import com.alsaro.billing.PurchaseHost;
import com.alsaro.prefs.AppPreferenceStore;
import com.alsaro.prefs.StringSetting;
import com.alsaro.data.ClientData;
import com.alsaro.data.MessageData;
import com.alsaro.net.NetworkInfo2;
import com.alsaro.net.ServerRequest;
import com.alsaro.util.AppUtil;
import com.alsaro.util.BackgroundTask;
import com.alsaro.util.CancellableRegistry;
import com.alsaro.util.ProgressTracker;
import com.alsaro.util.RestartHelper;
import com.alsaro.view.Toaster;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class AppState {
    /**
     * Set once by getInstance; the static helpers here reach all state through it.
     */
    protected static AppState instance;
    /**
     * Static, so one provider serves the whole process; getBillingProvider supplies a fallback
     * while it is null.
     */
    protected static StoreBase billingProvider;
    /**
     * Default license list; showLicenses prints it after whatever getExtraLicenses returns.
     */
    private LicenseEntry[] licenses = new LicenseEntry[]{new LicenseEntry("Android source code", "Copyright 2006 The Android Open Source Project\n\nLicensed under the Apache License, Version 2.0 (the \"License\"); you may not use this file except in compliance with the License. You may obtain a copy of the License at\n\n    http://www.apache.org/licenses/LICENSE-2.0\n\n Unless required by applicable law or agreed to in writing, software distributed under the License is distributed on an \"AS IS\" BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. See the License for the specific language governing permissions and limitations under the License.")};
    /**
     * Backed by a ConcurrentHashMap, so the set can change while another thread iterates a copy of
     * it.
     */
    private Set<NetworkListener> networkListeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
    public final DebugCheck debugCheck;
    /**
     * Turned off for good by buildGoogleSignInOptions the first time it runs with no pending store
     * id.
     */
    protected boolean useGoogleAccount = true;
    /**
     * Fixed in the constructor from the installer; initBilling uses it to pick which billing
     * provider to create.
     */
    public final boolean isAmazon;
    public boolean newSession = true;
    public RestartHelper restartHelper = new RestartHelper();
    /**
     * Holds the cloud messaging token; loadCachedOptions adds a listener so a changed token
     * triggers a settings upload.
     */
    public final StringSetting cloudNotifyIdStore = new StringSetting(new AppPreferenceStore("cloudnotifyid"));
    public Date lastCheck = new Date(0);
    public final StringSetting actionListStore = new StringSetting(new AppPreferenceStore("actionListId"));
    /** Gets the data of every cloud message after BaseNotify has handled it; the app may replace it. */
    public CloudMessageListener cloudMessageListener = data -> AppLogger.logDebug(AppState.class, "cloud message: " + data.keySet());
    private String pendingStoreId = null;
    /**
     * Replaced as a whole by parseServerOptions, never edited in place; its keys are lowercase.
     */
    private HashMap<String, String> serverOptions = new HashMap<>();
    public ProgressTracker progress = new ProgressTracker();
    /**
     * Hashes of the latest values passed to addToHistory, at most 9, oldest first; guarded by its
     * own monitor.
     */
    private final ArrayList<Integer> history = new ArrayList<>();
    /**
     * Live readings written by the wifi and cell callbacks; also the lock object for those writes
     * and for the copies made by getNetworkInfo.
     */
    private final NetworkInfo2 networkInfo = new NetworkInfo2();
    public final OptionStore store = new OptionStore();

    /**
     * Supplies the debug flag that adds the .d or DEV suffix to version strings.
     */
    public static abstract class DebugCheck {
        public abstract boolean isDebugBuild();
    }

    public static class OptionStore extends CancellableRegistry {
        public OptionStore() {
        }

        public void loadOptions(Map<String, String> props) {
            super.cancelAll();
        }
    }

    /**
     * Title and body pair; showLicenses prints each one as the title, a blank line, the text, then
     * two blank lines.
     */
    static class LicenseEntry {
        final String title;
        final String text;

        LicenseEntry(String title, String text) {
            this.title = title;
            this.text = text;
        }
    }

    /**
     * Receives the connected flag computed by isNetworkConnected.
     */
    public interface NetworkListener {
        void onNetworkChanged(boolean connected);
    }

    public interface CloudMessageListener {
        void onMessage(Map<String, String> data);
    }

    public abstract String getAppCode();

    public abstract Class getHelpActivity();

    public abstract Class getRegisterActivity();

    public abstract Class getUpgradeForcedActivity();

    /**
     * Region code; openTerms and openPrivacy call toLowerCase on it, so a null region throws
     * there.
     */
    public abstract String getRegion();

    public abstract Class getUpgradeOptionalActivity();

    /**
     * Notices for the current version; hasNewNotices treats null or an empty array as having no
     * notices.
     */
    public abstract String[] getNoticeList();

    public abstract Class getSupportActivity();

    public abstract Class getMessagesActivity();

    public abstract Class getWhatsNewActivity();

    public abstract String getAppVariant();

    public abstract Class getAboutActivity();

    public abstract Class getFaqActivity();

    protected AppState(DebugCheck debugCheck) {
        // Connectivity receiver that is created but neither kept nor registered
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean connected = AppState.this.isNetworkConnected();
                // Iterates a copy so a listener can add or remove listeners during its own
                // callback.
                for (NetworkListener nl : new HashSet<>(AppState.this.networkListeners)) {
                    nl.onNetworkChanged(connected);
                }
            }
        };
        this.debugCheck = debugCheck;
        boolean amazon = false;
        PackageManager pm = BaseApplication.getInstance().getPackageManager();
        if (pm != null) {
            // The installer package name is checked first: any installer whose name starts with
            // com.amazon sets isAmazon.
            String source = pm.getInstallerPackageName(BaseApplication.getInstance().getPackageName());
            if (source != null) {
                if (source.startsWith("com.amazon")) {
                    amazon = true;
                }
            } else if (pm.getClass().getSimpleName().equals("AmazonPackageManagerImpl")) {
                amazon = true;
            }
        }
        this.isAmazon = amazon;
    }

    protected void loadCachedOptions() {
        // Restores the last options string saved by saveServerOptions, so options exist before the
        // server replies again.
        parseServerOptions(getString("_bcsvropt"));
        // When the stored token changes, settings are pushed with a null callback;
        // fetchCloudNotifyId is what normally writes that token.
        this.cloudNotifyIdStore.addListener(() -> ServerRequest.updateSettings(null));
    }

    /**
     * Returns null when no window manager is available; otherwise fills metrics from the default
     * display.
     */
    public static DisplayMetrics getDisplayMetrics() {
        WindowManager windowManager = (WindowManager) BaseApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return null;
        }
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }

    public void updateWifiInfo(Context ctx) {
        // Wifi and cell fields are written under the same lock that getNetworkInfo copies under,
        // so a snapshot never mixes a half-applied update.
        synchronized (this.networkInfo) {
            this.networkInfo.fillWifi(ctx);
        }
    }

    /**
     * Called from the phone state listener with each new signal reading.
     */
    public void onSignalStrength(SignalStrength signalStrength) {
        synchronized (this.networkInfo) {
            this.networkInfo.fillCell(signalStrength);
        }
    }

    /**
     * Builds a new NetworkInfo2 from the live one while holding the lock, so the source can't
     * change mid-read.
     */
    public NetworkInfo2 getNetworkInfo() {
        NetworkInfo2 ni;
        synchronized (this.networkInfo) {
            ni = new NetworkInfo2(this.networkInfo);
        }
        return ni;
    }

    public void onOptionsLoaded() {
    }

    /**
     * Creates the object lazily, checking twice with the class lock held. Cached server options
     * load before init, so anything init triggers can already read them.
     */
    public static AppState getInstance() {
        if (instance == null) {
            synchronized (AppState.class) {
                if (instance == null) {
                    instance = BaseApplication.getInstance().getAppState();
                    instance.loadCachedOptions();
                    instance.init();
                }
            }
        }
        return instance;
    }

    /**
     * Stored under bcni; a blank hash removes the key, because setStringIfChanged turns blank into
     * null.
     */
    public void setMessagesHash(String hash) {
        setStringIfChanged("bcni", hash);
    }

    public void resetOnboarding() {
    }

    /**
     * Returns a Date built from a fixed millisecond value; the catch path returns null, which
     * getBuildDateString turns into an empty string.
     */
    public static Date getBuildDate() {
        try {
            return new Date(1586980183734L);
        } catch (Exception e) {
            AppLogger.logDebug(AppUtil.class, "Missing ASLIB_BUILD_TIMESTAMP: " + e.getMessage());
            return null;
        }
    }

    /**
     * Formats as year-month-day hour:minute through AppUtil.formatDate.
     */
    public static String getBuildDateString() {
        Date date = getBuildDate();
        return date == null ? "" : AppUtil.formatDate(date, "yyyy-MM-dd HH:mm");
    }

    /**
     * Forwards to the shared ProgressTracker; the call creates the singleton first if needed.
     */
    public static void removeAction(String message) {
        getInstance().progress.removeAction(message);
    }

    public static void addAction(String message) {
        getInstance().progress.addAction(message);
    }

    /**
     * Compares the current thread with the main looper's thread; any exception during the check
     * yields false.
     */
    public static boolean isMainThread() {
        boolean mainThread = false;
        try {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                mainThread = true;
            }
        } catch (Exception e) {
        }
        return mainThread;
    }

    /**
     * An override that doesn't call super skips the startup request for the cloud messaging token.
     */
    protected void init() {
        fetchCloudNotifyId();
    }

    /**
     * Each call fetches the app's default SharedPreferences, where every key in this class lives.
     */
    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance());
    }

    public SharedPreferences.Editor getEditor() {
        return getPreferences().edit();
    }

    /**
     * Blank values are ignored, so the last known server version stays.
     */
    public void setServerVersion(String textValue) {
        setNonEmpty("sver", textValue);
    }

    /**
     * Returns 0 when the package info can't be read; hasNewNotices and the per-version update key
     * both depend on this value.
     */
    public int getVersionCode() {
        int versionCode = 0;
        try {
            PackageInfo info = BaseApplication.getInstance().getPackageManager().getPackageInfo(BaseApplication.getInstance().getPackageName(), 0);
            versionCode = info.versionCode;
            return versionCode;
        } catch (Exception e) {
            return versionCode;
        }
    }

    /**
     * Example: versionName 2.1 and versionCode 42 give 2.1.42, or 2.1.42.d on a debug build; any
     * failure gives an empty string.
     */
    public String getVersionName() {
        try {
            PackageInfo info = BaseApplication.getInstance().getPackageManager().getPackageInfo(BaseApplication.getInstance().getPackageName(), 0);
            return info.versionName + "." + info.versionCode + (this.debugCheck.isDebugBuild() ? ".d" : "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same lookup without the code: 2.1, or 2.1 DEV on a debug build.
     */
    public String getVersionDisplayName() {
        try {
            PackageInfo info = BaseApplication.getInstance().getPackageManager().getPackageInfo(BaseApplication.getInstance().getPackageName(), 0);
            return info.versionName + (this.debugCheck.isDebugBuild() ? " DEV" : "");
        } catch (Exception e) {
            return "";
        }
    }

    public String getVersionWithBuild() {
        try {
            PackageInfo info = BaseApplication.getInstance().getPackageManager().getPackageInfo(BaseApplication.getInstance().getPackageName(), 0);
            return info.versionName + "." + info.versionCode + "." + 73 + (this.debugCheck.isDebugBuild() ? ".d" : "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Gives an empty string, not null, when no session id is stored.
     */
    public String getSid() {
        return getStringOrDefault("sid", "");
    }

    /**
     * Passes the sid to AppUtil.ellipsize with length 8 and an empty marker.
     */
    public String getSidShort() {
        return AppUtil.ellipsize(getSid(), 8, "");
    }

    public String getMessagesHash() {
        return getString("bcni");
    }

    public String getUserRateId() {
        return getString("userrateid");
    }

    public String getUserRateRedirect() {
        return getString("userrateredirect");
    }

    public String getUserRateResponse() {
        return getString("userrateresponse");
    }

    public boolean isUserRateWanted() {
        return getBooleanOrFalse("userratewanted");
    }

    public String getStoreId() {
        return getString("_stid");
    }

    /**
     * Both writes run before the check, so a change to either the id or the name fires
     * onStoreChanged exactly once.
     */
    public void setStore(String id, String name) {
        boolean idChanged = setStringIfChanged("_stid", id);
        boolean nameChanged = setStringIfChanged("_stnm", name);
        if (idChanged || nameChanged) {
            onStoreChanged();
        }
    }

    protected void onStoreChanged() {
    }

    /**
     * False when there is no connectivity service or no active network; true only if the active
     * network reports it is connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) BaseApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public NotificationHelper getNotificationHelper() {
        return new NotificationHelper(BaseApplication.getInstance());
    }

    public LicenseEntry[] getLicenses() {
        return this.licenses;
    }

    public LicenseEntry[] getExtraLicenses() {
        return new LicenseEntry[0];
    }

    /**
     * Extra licenses come first, then the default list, all joined into one message dialog.
     */
    public void showLicenses(Activity parent) {
        StringBuilder sb = new StringBuilder();
        for (LicenseEntry le : getExtraLicenses()) {
            sb.append(le.title);
            sb.append("\n\n");
            sb.append(le.text);
            sb.append("\n\n\n");
        }
        for (LicenseEntry le : getLicenses()) {
            sb.append(le.title);
            sb.append("\n\n");
            sb.append(le.text);
            sb.append("\n\n\n");
        }
        Toaster.showMessage(parent, "Open Source Licenses", "OK", sb.toString(), true);
    }

    public int getDialogTheme() {
        // API 21+ gets the Material light alert theme. Older versions use the Holo light theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return android.R.style.Theme_Material_Light_Dialog_Alert;
        }
        return AlertDialog.THEME_HOLO_LIGHT;
    }

    /**
     * Web form of the store page; getMarketUrl gives the market scheme, which the store app
     * handles.
     */
    public String getPlayStoreUrl() {
        return "https://play.google.com/store/apps/details?id=" + BaseApplication.getInstance().getPackageName();
    }

    public String getMarketUrl() {
        return "market://details?id=" + BaseApplication.getInstance().getPackageName();
    }

    /**
     * Lowercasing with Locale.US keeps the page name stable under locales such as Turkish, where
     * default lowercasing changes the letter I.
     */
    public void openTerms(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appmaker.example/mobile_" + getInstance().getRegion().toLowerCase(Locale.US) + "_terms.html")));
    }

    public void openPrivacy(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appmaker.example/mobile_" + getInstance().getRegion().toLowerCase(Locale.US) + "_privacy.html")));
    }

    /**
     * Reads the platform ANDROID_ID; the annotation only silences the lint warning about hardware
     * identifiers.
     */
    @SuppressLint("HardwareIds")
    public String getAndroidId() {
        return Settings.Secure.getString(BaseApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Creates a random UUID on first use and stores it under did. Holding this object's lock stops
     * two threads from each creating a different id. Because apply updates the in-memory
     * preferences at once, the next call reads the stored id.
     */
    public String getDeviceId() {
        synchronized (this) {
            String id = getString("did");
            if (!AppUtil.hasText(id)) {
                id = UUID.randomUUID().toString();
                setStringIfChanged("did", id);
            }
            return id;
        }
    }

    /**
     * Returns a new ClientData on each call.
     */
    public ClientData getClientData() {
        return ClientData.create();
    }

    /**
     * Clears the stored response and redirect; settings are uploaded only if either one was set.
     */
    public void resetUserRate() {
        updateUserRate(null, null);
    }

    /**
     * Marks pending messages that are unread, not cleared and not already new as new again. An id
     * with no stored JSON is skipped. Returns true if at least one save changed the stored data.
     */
    public boolean markUnreadMessages() {
        boolean changed = false;
        for (String id : getPendingMessageIds()) {
            MessageData msg = getMessage(id);
            if (msg == null)
                continue;
            if (msg.state != MessageData.LocalState.newmessage && msg.readAt == null && msg.clearAt == null) {
                MessageData newMsg = msg.withState(MessageData.LocalState.newmessage);
                if (!AppUtil.objectsEqual(msg, newMsg)) {
                    changed |= saveMessage(newMsg);
                }
            }
        }
        return changed;
    }

    /**
     * Moves pending messages that are new or alerted to skipped; messages in other states are left
     * alone.
     */
    public void skipPendingMessages() {
        for (String id : getPendingMessageIds()) {
            MessageData msg = getMessage(id);
            if (msg == null)
                continue;
            if (msg.state == MessageData.LocalState.newmessage || msg.state == MessageData.LocalState.alerted) {
                saveMessage(msg.withState(MessageData.LocalState.skipped));
            }
        }
    }

    /**
     * Moves only new messages to alerted, so each message is alerted once until markUnreadMessages
     * makes it new again.
     */
    public void markNewMessagesAlerted() {
        for (String id : getPendingMessageIds()) {
            MessageData msg = getMessage(id);
            if (msg == null)
                continue;
            if (msg.state == MessageData.LocalState.newmessage) {
                saveMessage(msg.withState(MessageData.LocalState.alerted));
            }
        }
    }

    /**
     * -1 marks a missing value, so a stored time of exactly -1 ms reads back as null.
     */
    public Date getDate(String key) {
        long l = getPreferences().getLong(key, -1);
        return l == -1 ? null : new Date(l);
    }

    /**
     * Returns false when AppUtil.compareDates reports the stored and new dates equal; a null date
     * removes the key.
     */
    public boolean setDate(String key, Date date) {
        if (AppUtil.compareDates(getDate(key), date) == 0) {
            return false;
        }
        SharedPreferences.Editor editor = getEditor();
        if (date == null) {
            editor.remove(key);
        } else {
            editor.putLong(key, date.getTime());
        }
        editor.apply();
        return true;
    }

    /**
     * The key includes the version code, e.g. _upst42, so an update state saved by one version is
     * not seen after an upgrade.
     */
    public String getUpdateState() {
        return getString("_upst" + getVersionCode());
    }

    public void setUpdateState(String value) {
        setStringIfChanged("_upst" + getVersionCode(), value);
    }

    public boolean isUpdateRequired() {
        return AppUtil.objectsEqual(getUpdateState(), "required");
    }

    public boolean isUpdateAvailable() {
        return AppUtil.objectsEqual(getUpdateState(), "available");
    }

    public void openPromoLink(Context context) {
    }

    /**
     * Each registration has its own try block, so a wifi failure still lets the cell listener
     * register; both failures are only logged.
     */
    protected void registerNetworkReceivers() {
        try {
            // Registered twice below, once for signal-strength changes and once for network-state
            // changes; each broadcast hands the wifi refresh to a BackgroundTask instead of doing
            // it in onReceive.
            BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {
                    new BackgroundTask() {
                        @Override
                        public void run() {
                            AppState.getInstance().updateWifiInfo(context);
                        }
                    };
                }
            };
            BaseApplication.getInstance().registerReceiver(wifiReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
            BaseApplication.getInstance().registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        } catch (Exception e) {
            AppLogger.logError(this, "Exception registering for wifi status: " + e.getMessage(), e);
        }
        try {
            PhoneStateListener phoneListener = new PhoneStateListener() {
                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    super.onSignalStrengthsChanged(signalStrength);
                    // Goes through getInstance rather than this object, so readings land in the
                    // singleton's NetworkInfo2.
                    AppState.getInstance().onSignalStrength(signalStrength);
                }
            };
            TelephonyManager tm = (TelephonyManager) BaseApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // Only signal strength changes reach onSignalStrength.
                tm.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
        } catch (Exception e2) {
            AppLogger.logError(this, "Exception listening to cell state: " + e2.getMessage(), e2);
        }
    }

    /**
     * The key is used only on the Google Play path. Once the provider is set, the inventory
     * query's callback calls onBillingReady with a null host. An exception at any step is logged,
     * and billing stays as far as it got.
     */
    protected void initBilling(String key) {
        try {
            if (this.isAmazon) {
                setBillingProvider(new AmazonBillingProvider(BaseApplication.getInstance()));
                // Reads back, through getBillingProvider, the provider that was just set.
                getBillingProvider().queryInventoryAsync(() -> onBillingReady(null));
                return;
            }
            GooglePlayBilling billingManager = new GooglePlayBilling();
            // Setup starts before the manager becomes the shared provider and before the inventory
            // query is queued.
            billingManager.startSetup(BaseApplication.getInstance(), key);
            setBillingProvider(billingManager);
            billingManager.queryInventoryAsync(() -> {
                AppState.this.onBillingReady(null);
            });
        } catch (Exception e) {
            AppLogger.logError(this, "Failed to initialize billing", e);
        }
    }

    protected void onBillingReady(PurchaseHost host) {
    }

    public void fetchCloudNotifyId() {
        // FirebaseInitProvider makes the default app before this on a device; a host that starts
        // no providers first (Robolectric) gets it here. An existing app is returned as it is.
        FirebaseApp.initializeApp(BaseApplication.getInstance());
        // The token arrives on a single-thread executor made for this call; writing it to
        // cloudNotifyIdStore fires the listener added in loadCachedOptions.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(Executors.newSingleThreadExecutor(), result -> {
            String token = result.getToken();
            cloudNotifyIdStore.updateString(token);
        });
    }

    /**
     * Handles only message, by fetching messages; any other action is logged at debug level.
     */
    public void handleAction(String action) {
        if (action.equals("message")) {
            ServerRequest.fetchMessages(null);
        } else {
            AppLogger.logDebug(this, "Unknown action " + action);
        }
    }

    public ServerRequest newTracker(String description) {
        return new ServerRequest(description);
    }

    /**
     * A blank name, phone, email or address removes that key. The notify flag is removed first and
     * set again only when notifyChange has text. Exactly true stores true, other text such as yes
     * stores false, and a blank value leaves no flag.
     */
    public void saveUserDetails(String name, String phone, String email, String address, String notifyChange) {
        setStringIfChanged("username", name);
        setStringIfChanged("userphone", phone);
        setStringIfChanged("useremail", email);
        setStringIfChanged("useraddress", address);
        removeKey("usernotify");
        if (AppUtil.hasText(notifyChange)) {
            setBooleanIfChanged("usernotify", AppUtil.objectsEqual(notifyChange, "true"));
        }
    }

    /**
     * Defaults to false when never set.
     */
    public boolean isGoogleSignInAsked() {
        return getBoolean("_googlesigninasked", false);
    }

    public void setGoogleSignInAsked(boolean signInAsked) {
        setBooleanIfChanged("_googlesigninasked", signInAsked);
    }

    public String getGoogleId() {
        return getStringOrDefault("ggid", "");
    }

    public String getGoogleName() {
        return getStringOrDefault("ggnm", "");
    }

    public String getGoogleEmail() {
        return getStringOrDefault("ggem", "");
    }

    /**
     * Email and profile are always requested. The id token and id are requested only while
     * useGoogleAccount is true and a pending store id exists. The first call with no pending id
     * turns useGoogleAccount off, so later calls skip the token even after an id is set.
     */
    public GoogleSignInOptions buildGoogleSignInOptions() {
        GoogleSignInOptions.Builder gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        gso.requestEmail();
        gso.requestProfile();
        if (this.useGoogleAccount) {
            String storeId = getInstance().getPendingStoreId();
            if (storeId == null) {
                this.useGoogleAccount = false;
            } else {
                gso.requestIdToken(storeId);
                gso.requestId();
            }
        }
        return gso.build();
    }

    /**
     * Each field goes through setNonEmpty, so a blank value keeps the old one; a null photo
     * becomes an empty string and is likewise not stored.
     */
    public void saveGoogleAccountFields(String id, String name, String email, Uri photo) {
        setNonEmpty("ggid", id);
        setNonEmpty("ggnm", name);
        setNonEmpty("ggem", email);
        setNonEmpty("ggph", photo != null ? photo.toString() : "");
    }

    /**
     * Returns false and writes nothing for a blank id or for the id already stored; otherwise
     * saves the fields and returns true.
     */
    public boolean saveGoogleAccount(GoogleSignInAccount account) {
        String id = account.getId();
        String name = account.getDisplayName();
        String email = account.getEmail();
        Uri photo = account.getPhotoUrl();
        if (AppUtil.isBlank(id)) {
            return false;
        }
        if (AppUtil.objectsEqual(id, getGoogleId())) {
            return false;
        }
        saveGoogleAccountFields(id, name, email, photo);
        return true;
    }

    /**
     * Passing null to setStringIfChanged removes each key, and the asked flag goes back to false.
     */
    public void clearGoogleAccount() {
        setStringIfChanged("ggid", null);
        setStringIfChanged("ggnm", null);
        setStringIfChanged("ggem", null);
        setStringIfChanged("ggph", null);
        setGoogleSignInAsked(false);
    }

    /**
     * Returns false whenever a Google id is already saved, without asking Play services.
     */
    public boolean isPlayServicesAvailable(Context context) {
        if (AppUtil.hasText(getGoogleId())) {
            return false;
        }
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * A blank id is ignored. An id different from the stored one replaces it and clears the old
     * response and redirect through updateUserRate.
     */
    public void setUserRateWanted(String id, boolean wanted) {
        if (AppUtil.isBlank(id)) {
            return;
        }
        setBooleanIfChanged("userratewanted", wanted);
        if (!AppUtil.objectsEqual(id, getString("userrateid"))) {
            setStringIfChanged("userrateid", id);
            updateUserRate(null, null);
        }
    }

    /**
     * Writes -1 only when no response is stored, so an existing answer is kept.
     */
    public void disableUserRate() {
        setIfEmpty("userrateresponse", "-1");
    }

    /**
     * The non-short-circuit | makes both writes run even when the first one changed; settings are
     * uploaded once if either did.
     */
    public void updateUserRate(String response, String redirect) {
        if (setStringIfChanged("userrateresponse", response) | setStringIfChanged("userrateredirect", redirect)) {
            ServerRequest.updateSettings(reply -> {
            });
        }
    }

    /**
     * Stored as a JSON array under bcng; an absent or unparsable value gives a new empty list.
     */
    public ArrayList<String> getPendingMessageIds() {
        return getStringListOrDefault("bcng", new ArrayList<>());
    }

    public void setPendingMessageIds(List<String> ids) {
        setStringList("bcng", ids);
    }

    public boolean saveLastNoticeVersion() {
        return setIntIfChanged("_lnbi", getVersionCode());
    }

    /**
     * On first run the stored value is 0, so the current version is saved and no notices show.
     * Example: stored 40, current 42 and a non-empty notice list give true without saving, and the
     * caller must then call saveLastNoticeVersion. A null or empty list saves 42 and returns
     * false; stored 42 or higher returns false.
     */
    public boolean hasNewNotices() {
        int version = getVersionCode();
        int lastSaved = getInt("_lnbi", 0);
        if (lastSaved == 0) {
            setIntIfChanged("_lnbi", version);
            return false;
        } else if (lastSaved >= version) {
            return false;
        } else {
            String[] notices = getNoticeList();
            if (notices == null) {
                saveLastNoticeVersion();
                return false;
            } else if (Arrays.asList(notices).size() == 0) {
                saveLastNoticeVersion();
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * A required update always asks for a check. An available one asks at most once per
     * getUpdateInterval, and a missing saved time counts as due. With the time saved at T and a
     * one-week interval, a call at T plus 8 days returns true and saves now; a call at T plus 2
     * days returns false.
     */
    public boolean shouldCheckUpdate() {
        if (isUpdateRequired()) {
            return true;
        }
        if (isUpdateAvailable()) {
            Date saved = getDate("_updt");
            if (saved == null) {
                saveUpdateTime();
                return true;
            } else if (saved.getTime() + getUpdateInterval() < new Date().getTime()) {
                saveUpdateTime();
                return true;
            } else {
                return false;
            }
        }
        return AppUtil.objectsEqual(getUpdateState(), "available");
    }

    /**
     * Stores the current time under _updt, which shouldCheckUpdate compares against.
     */
    public boolean saveUpdateTime() {
        return setDate("_updt", new Date());
    }

    public void setSid(String sid) {
        String oldSid = getSid();
        // setNonEmpty ignores blank input, so this cannot clear the sid. onSidChanged fires only
        // when the stored value really changes.
        setNonEmpty("sid", sid);
        String newSid = getSid();
        if (!AppUtil.objectsEqual(oldSid, newSid)) {
            onSidChanged(oldSid, newSid);
        }
    }

    /**
     * By default pushes settings with no callback.
     */
    protected void onSidChanged(String oldSid, String newSid) {
        ServerRequest.updateSettings(null);
    }

    public static StoreBase getBillingProvider() {
        // With no provider set, a fresh UnavailableBilling is returned on each call. It is not
        // stored.
        StoreBase provider = billingProvider;
        return provider == null ? new UnavailableBilling() : provider;
    }

    public static void setBillingProvider(StoreBase provider) {
        billingProvider = provider;
    }

    /**
     * One week by default; shouldCheckUpdate uses it to space out checks while an update is only
     * available.
     */
    public long getUpdateInterval() {
        return DateUtils.WEEK_IN_MILLIS;
    }

    /**
     * Each message is its own JSON string under bcnh_ plus its id; returns true only if the stored
     * JSON changed.
     */
    public boolean saveMessage(MessageData message) {
        return setStringIfChanged("bcnh_" + message.msgId, message.toJson());
    }

    /**
     * Null when nothing is stored for that id; parsing is done by MessageData.fromJson.
     */
    public MessageData getMessage(String id) {
        String json = getString("bcnh_" + id);
        if (json == null) {
            return null;
        }
        return MessageData.fromJson(json);
    }

    /**
     * Reading with both defaults detects a missing key: when it is absent the two reads return
     * true and false, so they can't both equal value and the key is written. Example: absent key
     * and value false writes false and returns true; stored false and value false returns false.
     */
    public boolean setBooleanIfChanged(String key, boolean value) {
        if (getBoolean(key, true) == value && getBoolean(key, false) == value) {
            return false;
        }
        SharedPreferences.Editor edit = getEditor();
        edit.putBoolean(key, value);
        edit.apply();
        return true;
    }

    public int getDefaultMinVersion() {
        return 0;
    }

    /**
     * Falls back to getDefaultMinVersion, which returns 0 here.
     */
    public int getMinVersion() {
        return getDefaultMinVersion();
    }

    /**
     * Blank input becomes null, which removes the key. The comparison with the stored value uses
     * AppUtil.equalsOptionalCase with false as its flag; a match writes nothing and returns false.
     */
    public boolean setStringIfChanged(String key, String value) {
        if (!AppUtil.hasText(value)) {
            value = null;
        }
        if (AppUtil.equalsOptionalCase(getString(key), value, false)) {
            return false;
        }
        SharedPreferences.Editor edit = getEditor();
        if (value == null) {
            edit.remove(key);
        } else {
            edit.putString(key, value);
        }
        edit.apply();
        return true;
    }

    /**
     * Compares with the stored set through AppUtil.objectsEqual and writes only when they differ.
     */
    public boolean setStringSet(String key, Set<String> values) {
        if (AppUtil.objectsEqual(getStringSet(key), values)) {
            return false;
        }
        SharedPreferences.Editor editor = getEditor();
        editor.putStringSet(key, values);
        editor.apply();
        return true;
    }

    public void setStringList(String key, List<String> list) {
        setJsonArray(key, new JSONArray(list));
    }

    /**
     * A null array passes null to putString, which SharedPreferences treats as removing the key.
     * Unlike the IfChanged setters, it always writes and returns nothing.
     */
    public void setJsonArray(String key, JSONArray array) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(key, array == null ? null : array.toString());
        editor.apply();
    }

    /**
     * Returns whether the key existed before the removal.
     */
    public boolean removeKey(String key) {
        if (!getPreferences().contains(key)) {
            return false;
        }
        getEditor().remove(key).apply();
        return true;
    }

    /**
     * The contains check makes a first write of 0 still happen, since getInt returns the default 0
     * for a missing key.
     */
    public boolean setIntIfChanged(String key, int value) {
        if (getPreferences().contains(key) && value == getInt(key, 0)) {
            return false;
        }
        SharedPreferences.Editor edit = getEditor();
        edit.putInt(key, value);
        edit.apply();
        return true;
    }

    public int getInt(String key, int def) {
        return getPreferences().getInt(key, def);
    }

    public long getLong(String key, long def) {
        return getPreferences().getLong(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return getPreferences().getBoolean(key, def);
    }

    public boolean getBooleanOrFalse(String key) {
        return getBoolean(key, false);
    }

    public String getString(String key) {
        return getPreferences().getString(key, null);
    }

    public String getStringOrDefault(String key, String def) {
        return getPreferences().getString(key, def);
    }

    public Set<String> getStringSet(String key) {
        return getPreferences().getStringSet(key, null);
    }

    public Set<String> getStringSetOrDefault(String key, Set<String> def) {
        return getPreferences().getStringSet(key, def);
    }

    public Set<String> emptyStringSet() {
        return new HashSet<>();
    }

    /**
     * Null both for a missing key and for text that is not a valid JSON array.
     */
    public JSONArray getJsonArray(String key) {
        String value = getPreferences().getString(key, null);
        if (value == null) {
            return null;
        }
        try {
            return new JSONArray(value);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * If getString throws for any element, the whole result is null rather than a partial list.
     */
    public ArrayList<String> getStringList(String key) {
        JSONArray jsonArray = getJsonArray(key);
        if (jsonArray == null) {
            return null;
        }
        try {
            ArrayList<String> result = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.getString(i));
            }
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    public ArrayList<String> getStringListOrDefault(String key, ArrayList<String> defaultList) {
        ArrayList<String> v = getStringList(key);
        return v == null ? defaultList : v;
    }

    /**
     * Blank input is ignored and keeps the current options. The string is parsed only when it
     * differs from the stored copy, so onOptionsLoaded fires only for new options.
     */
    public void saveServerOptions(String raw) {
        if (AppUtil.isBlank(raw)) {
            return;
        }
        if (setStringIfChanged("_bcsvropt", raw)) {
            parseServerOptions(raw);
        }
    }

    /**
     * Splits on | into name=value pairs, cutting at the first =. Names are lowercased with
     * Locale.US and passed through AppUtil.trimNullSafe; entries without = or with a blank name
     * are dropped. Example: Mode=on|url=a=b|flag maps mode to on and url to a=b. The new map
     * replaces the old one whole, then onOptionsLoaded runs.
     */
    private void parseServerOptions(String raw) {
        if (!AppUtil.isBlank(raw)) {
            HashMap<String, String> options = new HashMap<>();
            for (String opt : raw.split("\\|")) {
                String[] parts = opt.split("=", 2);
                if (parts.length == 2) {
                    String name = AppUtil.trimNullSafe(parts[0].toLowerCase(Locale.US));
                    if (!AppUtil.isBlank(name)) {
                        options.put(name, AppUtil.trimNullSafe(parts[1]));
                    }
                }
            }
            this.serverOptions = options;
            onOptionsLoaded();
        }
    }

    /**
     * The lookup is exact, so callers must pass the lowercase name that parseServerOptions stored.
     */
    public String getServerOption(String key) {
        return this.serverOptions.get(key);
    }

    /**
     * Stores only the AppUtil.stringHash of the value; null is ignored. Example: the tenth add
     * makes the size 10, so the oldest hash is dropped.
     */
    public void addToHistory(String value) {
        if (value == null) {
            return;
        }
        int hash = AppUtil.stringHash(value);
        synchronized (this.history) {
            this.history.add(hash);
            // keep only the most recent entries
            if (this.history.size() > 9) {
                this.history.remove(0);
            }
        }
    }

    public boolean hasPreference(String key) {
        return getPreferences().contains(key);
    }

    /**
     * Blank text leaves the flag alone; other text is turned into a boolean by
     * AppUtil.parseBoolean and stored if it differs.
     */
    public boolean setIfValid(String key, String value) {
        if (AppUtil.isBlank(value)) {
            return false;
        }
        return setBooleanIfChanged(key, AppUtil.parseBoolean(value));
    }

    /**
     * Writes only when the stored value is blank or missing.
     */
    public boolean setIfEmpty(String key, String value) {
        if (AppUtil.isBlank(getString(key))) {
            return setStringIfChanged(key, value);
        }
        return false;
    }

    /**
     * Blank input is ignored, so this never removes a key.
     */
    public boolean setNonEmpty(String key, String value) {
        if (AppUtil.hasText(value)) {
            return setStringIfChanged(key, value);
        }
        return false;
    }

    /**
     * buildGoogleSignInOptions passes this to requestIdToken; while it is null, that method turns
     * off useGoogleAccount.
     */
    public String getPendingStoreId() {
        return this.pendingStoreId;
    }

    public void setPendingStoreId(String pendingStoreId) {
        this.pendingStoreId = pendingStoreId;
    }
}
