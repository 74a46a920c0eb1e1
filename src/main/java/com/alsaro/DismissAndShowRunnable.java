/*
 * Final step of loading credit options: closes the loading dialog and shows the picker with the
 * list the background task filled.
 */
package com.alsaro;

import com.alsaro.util.MainThreadTask;

class DismissAndShowRunnable extends MainThreadTask {
    final LoadSkuOptionsTask loadTask;
    DismissAndShowRunnable(LoadSkuOptionsTask loadTask) {
        this.loadTask=loadTask;
    }
    @Override
    public void run() {
        loadTask.dialog.dismiss();
        loadTask.owner.showBuyCreditsDialog(loadTask.skus);
    }
}
