/*
 * Background step of buying credits: run waits until the constructor has set its fields, fills the
 * caller's empty list from buildSkuList, then hands off to DismissAndShowRunnable, which reads the
 * same dialog, owner and list.
 */
package com.alsaro;

import android.app.Activity;

import com.alsaro.billing.StoreBase;
import com.alsaro.util.BackgroundTask;
import com.alsaro.view.LoadingDialog;

import java.util.ArrayList;

class LoadSkuOptionsTask extends BackgroundTask {
    final BaseActivity owner;
    final ArrayList skus;
    final StoreBase billing;
    final LoadingDialog dialog;

    LoadSkuOptionsTask(BaseActivity owner, Activity activity, ArrayList skus, StoreBase billing, LoadingDialog dialog) {
        super(activity);
        // Fields are set under the lock, and notifyAll wakes run.
        synchronized (this) {
            this.owner=owner;
            this.skus=skus;
            this.billing=billing;
            this.dialog=dialog;
            notifyAll();
        }
    }

    @Override
    public synchronized void run() {
        // The thread starts in super(), before the fields above are set: wait for them.
        while (dialog == null) {
            try { wait(); } catch (InterruptedException e) { return; }
        }
        skus.addAll(owner.buildSkuList(billing));
        new DismissAndShowRunnable(this);
    }
}
