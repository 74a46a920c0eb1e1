/*
 * Reloads the shared AppPrefs instance when a package-change broadcast names a package starting
 * with the faxcover prefix. Any exception while reading the intent is logged, not thrown.
 */
package com.alsaro.faxfile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alsaro.faxfile.AppPrefs;

public class PackageChangeReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String pkg = intent.getData().getEncodedSchemeSpecificPart();
    	if (pkg.startsWith("com.alsaro.faxcover.")) {
    		if (AppPrefs.instance != null) {
    			AppPrefs.instance.reload();
    		}
    	}
		} catch (Exception e) {
			AppPrefs.logError("PackageChangeReceiver", "Error processing package change", e);
		}
  }
	
}
