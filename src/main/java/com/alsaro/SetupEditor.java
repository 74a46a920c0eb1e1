/*
 * Keeps the current FaxableJob in memory and mirrors it as JSON in a PreferenceStore. getJob loads
 * it lazily and starts a new job when the stored one is missing, unreadable or stale. updateJob
 * replaces it, saves it and notifies listeners only when the stored text changed.
 */
package com.alsaro;

import com.alsaro.prefs.ObservableSetting;
import com.alsaro.prefs.PreferenceStore;

class SetupEditor extends ObservableSetting {

    private FaxableJob currentJob = null;
    public SetupEditor(PreferenceStore store) {
        super(store);
    }

    /**
     * currentJob must already be loaded, for example through getJob, because the "cleared" check
     * reads its lists.
     */
    public boolean updateJob(FaxableJob newJob) {
        if (newJob.fileList.isEmpty() && newJob.recipientList.isEmpty()
            && (!currentJob.fileList.isEmpty() || !currentJob.recipientList.isEmpty())) {
            AppLogger.logInfo(this, "faxjob: cleared");
        }

        currentJob = newJob;

        // Listeners are told only when the stored string changes to the new job's serialized form.
        if (store.updateString(newJob.toJson())) {
            notifyListeners();
            return true;
        } else {
            return false;
        }
    }

    public FaxableJob getJob() {
        if (currentJob == null) {
            currentJob = FaxableJob.fromJson(store.getString());
            // An unreadable or stale stored job is removed and replaced by an empty one.
            if (currentJob == null || currentJob.isStale()) {
                // start over after 24 hours
                store.remove();
                currentJob = new FaxableJob();
            }
        }
        return currentJob;
    }
}
