package com.alsaro;

import com.alsaro.prefs.ObservableSetting;
import com.alsaro.prefs.PreferenceStore;
import com.alsaro.util.AppUtil;

/**
 * Holds the fax job being edited and keeps it in sync with its saved preference.
 */
class SetupEditor extends ObservableSetting {

    private FaxSetup currentJob = null;
    public SetupEditor(PreferenceStore savedFax) {
        super(savedFax);
    }

    public boolean updateJob(FaxSetup newJob) {
        // Only logs; currentJob must already be set, for example by getJob, or this dereferences
        // null.
        if (newJob.files.isEmpty() && newJob.recipients.isEmpty()
            && (!currentJob.files.isEmpty() || !currentJob.recipients.isEmpty())) {
            AppLogger.logInfo(this, "faxjob: cleared");
        }

        currentJob = newJob;

        // Listeners are told only when the stored string matches the new job's serialized form.
        if (store.matchesString(newJob.serialize())) {
            notifyListeners();
            return true;
        } else {
            return false;
        }
    }

    public FaxSetup getJob() {
        // Loaded once from the store; later calls return the cached job.
        if (currentJob == null) {
            currentJob = FaxSetup.parse(store.getString());
            // A saved job that cannot be parsed, or was created 24 hours or more ago (86,400,000
            // ms), is replaced by an empty one.
            if (currentJob == null || !currentJob.created.after(AppUtil.dateAfterMillis(-24*60*60*1000))) {
                // start over after 24 hours
                store.getBoolean();
                currentJob = new FaxSetup();
            }
        }
        return currentJob;
    }
}
