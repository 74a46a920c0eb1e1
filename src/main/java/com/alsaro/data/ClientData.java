/*
 * Collects user profile values, rating state, device details, options and an action list into one
 * record of string fields that is converted to and from JSON with the Gson instance from AppUtil.
 * loadFromSettings fills an instance from the AppState singleton and the running device and
 * returns it, ready for toJson. In the other direction, fromJson yields a new instance, and
 * saveToSettings copies its values back into AppState and then runs each listed action.
 */
package com.alsaro.data;

import android.os.Build;
import android.util.DisplayMetrics;

import com.alsaro.AppLogger;
import com.alsaro.AppState;
import com.alsaro.util.AppUtil;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

public class ClientData implements Serializable {

    // User info
    public String userName;
    public String userEmail;
    public String userPhone;
    public String userSubscribe;
    public String userAddress;

    // mobile device info
    public String deviceAPI;
    public String deviceModel;
    public String deviceOS;
    public String deviceLanguage;
    public String deviceTimezoneName;
    public String deviceTimezoneOffset;
    public String deviceWidth;
    public String deviceHeight;
    public String deviceDPI;
    public String deviceToken;

    // user rating info
    public String rateId;
    public String rateWanted;
    public String rateResponse;
    public String rateRedirect;

    // misc settings
    public String options;

    // server actions
    public String actionListId;
    public String actionList;

    /**
     * The constructor is protected, so code outside the package and its subclasses gets instances
     * through create.
     */
    protected ClientData() {
    }

    public static ClientData create() {
        return new ClientData();
    }

    /**
     * The receiver is not changed: Gson builds a fresh instance, so callers must use the return
     * value, which is null after a parse exception has been logged with the raw json.
     */
    public ClientData fromJson(String json) {
        try {
            return AppUtil.createGson().fromJson(json, ClientData.class);
        }
        catch (Exception e) {
            AppLogger.logError(ClientData.class, "Unable to parse ClientData json: " + json, e);
            return null;
        }
    }

    /**
     * Values go through AppState setters that skip blank input, so an empty field in the reply
     * leaves the stored value as it was rather than clearing it. The action list id is stored
     * before any action runs.
     */
    public void saveToSettings() {
        AppState appState = AppState.getInstance();
        appState.setNonEmpty("username", this.userName);
        appState.setNonEmpty("useremail", this.userEmail);
        appState.setNonEmpty("userphone", this.userPhone);
        appState.setNonEmpty("useraddress", this.userAddress);
        appState.setIfValid("usernotify", this.userSubscribe);
        appState.setUserRateWanted(this.rateId, AppUtil.parseBoolean(this.rateWanted));
        appState.saveServerOptions(this.options);
        appState.actionListStore.setNonEmpty(this.actionListId);
        // A null or empty actionList skips the loop; otherwise each comma-separated entry goes to
        // handleAction in order, so "a,b" calls handleAction("a") then handleAction("b"), and
        // "a,,b" also passes an empty string between them.
        if (AppUtil.hasText(this.actionList)) {
            AppLogger.logInfo(this, "actions " + this.actionListId + ": " + this.actionList);
            for (String action : this.actionList.split(",")) {
                appState.handleAction(action);
            }
        }
    }

    public String toJson() {
        return AppUtil.createGson().toJson(this);
    }


    public ClientData loadFromSettings() {
        AppState appState = AppState.getInstance();
        this.userName = appState.getString("username");
        this.userEmail = appState.getString("useremail");
        this.userPhone = appState.getString("userphone");
        this.userAddress = appState.getString("useraddress");
        // Three outcomes: null when usernotify has never been stored, otherwise "YES" or "NO" from
        // the stored boolean.
        this.userSubscribe = appState.hasPreference("usernotify") ? (appState.getBooleanOrFalse("usernotify") ? "YES" : "NO") : null;
        this.rateId = appState.getUserRateId();
        this.rateRedirect = appState.getUserRateRedirect();
        this.rateResponse = appState.getUserRateResponse();

        this.deviceAPI = "2";
        this.deviceModel = Build.MODEL;
        this.deviceOS = Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
        this.deviceLanguage = Locale.getDefault().getLanguage();
        this.deviceTimezoneName = TimeZone.getDefault().getDisplayName(Locale.ENGLISH);
        // The raw offset in milliseconds is divided by 3,600,000 to give hours as a double, so
        // UTC-5 gives "-5.0" and UTC+5:30 gives "5.5"; daylight saving is not part of the raw
        // offset.
        this.deviceTimezoneOffset = "" + (TimeZone.getDefault().getRawOffset() / (1000.0 * 60.0 * 60.0));

        // With no display metrics, the width, height and DPI fields keep their previous values,
        // which are null on a fresh instance.
        DisplayMetrics metrics = AppState.getDisplayMetrics();
        if (metrics != null) {
            this.deviceWidth = "" + metrics.widthPixels;
            this.deviceHeight = "" + metrics.heightPixels;
            this.deviceDPI = "" + metrics.densityDpi;
        }
        this.deviceToken = appState.cloudNotifyIdStore.getString();
        // Returning this allows ClientData.create().loadFromSettings().toJson().
        return this;
    }
}
