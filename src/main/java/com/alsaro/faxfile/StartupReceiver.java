/*
 * Starts JobService for every broadcast this receiver gets, whatever the intent's action; the
 * intent's contents are never read.
 */
package com.alsaro.faxfile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alsaro.faxfile.activity.JobService;

public class StartupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceLauncher = new Intent(context, JobService.class);
        context.startService(serviceLauncher);
    }
}
