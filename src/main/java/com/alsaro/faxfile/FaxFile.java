/*
 * Sets up process-wide state when the application starts: it keeps a weak reference to the
 * application context for static lookup, configures the server list, starts a startup task, and
 * registers listeners for wifi and cell signal changes. onCreate sets the context reference and
 * the server configuration before it starts the startup task and registers the listeners.
 */
package com.alsaro.faxfile;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.alsaro.faxfile.util.ServerConfig;

import java.lang.ref.WeakReference;

public class FaxFile extends Application {
    /**
     * This holds null until onCreate runs, so getAppContext returns null before then, and being
     * weak it does not by itself keep the context alive.
     */
    private static WeakReference appContextRef = new WeakReference(null);

    private void registerReceivers() {
        // One receiver instance handles both wifi signal and wifi state changes
        WifiStateReceiver wifiReceiver = new WifiStateReceiver(this);
        registerReceiver(wifiReceiver, new IntentFilter(
                WifiManager.RSSI_CHANGED_ACTION));
        registerReceiver(wifiReceiver, new IntentFilter(
                WifiManager.NETWORK_STATE_CHANGED_ACTION));
        PhoneStateListener phoneListener = new CellStateListener(this);
        // A failure to register the cell listener is logged and swallowed, so the wifi receivers
        // registered above stay active.
        try {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(
                    phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        } catch (Exception e) {
            Logger.error(this, "Failed to listen to cell state", e);
        }
    }

    private void startBackgroundTasks() {
        new StartupTask(this, null).start();
    }

    public static Context getAppContext() {
        return (Context) appContextRef.get();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContextRef = new WeakReference(getApplicationContext());
        ServerConfig.init(true, new String[] { "host.example",
                "host1.example", "host2.example",
                "host3.example", "host4.example" },
                "/transferFaxFile");
        startBackgroundTasks();
        registerReceivers();
    }
}
