/*
 * Keeps the app's history of faxed jobs in one shared instance, as a map from job id to FaxedJob.
 * The map is read lazily from a saved JSON string list. Each change writes every job back as JSON
 * and calls the registered listeners. replaceJobs merges or replaces jobs from a refresh while
 * skipping ids removed locally. It also reports files missing for jobs still in setup and shows or
 * dismisses the billing notification. Other members answer queries over the stored jobs, such as
 * the shortest poll delay, jobs waiting for credits and recent duplicates.
 */
package com.alsaro;

import android.text.format.DateUtils;

import com.alsaro.util.MainThreadTask;
import com.alsaro.util.AppUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

class FaxHistory {
    public static FaxHistory instance = new FaxHistory();

    private boolean loaded = false;
    /**
     * load, removeJob and replaceJobs swap in a fresh copy of this map, while saveJob puts into it
     * directly.
     */
    private HashMap<String, FaxedJob> jobsById = new HashMap<>();
    /**
     * Removal times are held in memory only. replaceJobs checks ids here and never adds those jobs
     * back.
     */
    private HashMap<String, Date> removedAt = new HashMap<>();
    private ArrayList<JobChangeListener> listeners = new ArrayList<>();

    private FaxHistory() {

    }

    private void load() {
        if(loaded) return;

        // The flag is set before reading, so a failed or empty read is never retried.
        loaded = true;

        List<String> jobJson = FaxApp.getInstance().getStringList("faxedJobList");
        if(jobJson == null) return;

        // This starts from the current map, and saved entries with the same id overwrite its
        // entries. A bad JSON entry is logged once and skipped.
        HashMap<String, FaxedJob> newList = new HashMap<>(jobsById);
        for(String json : jobJson) {
            try {
                FaxedJob job = FaxedJob.fromJson(json);
                newList.put(job.jobId, job);
            }
            catch(Exception ex) {
                AppLogger.logErrorOnce(this, "Failed to load FaxedJob from saved json", ex);
            }
        }

        jobsById = newList;
    }

    private void notifyListeners() {
        for(JobChangeListener listener : listeners) {
            new MainThreadTask() {
                @Override
                public void run() {
                    listener.onJobChanged();
                }
            };
        }
    }

    private void save() {
        ArrayList<String> state = new ArrayList<>();
        // Values come out in HashMap order, so the saved list has no defined order. load rebuilds
        // the map by id.
        for(FaxedJob job : jobsById.values()) {
            state.add(job.toJson());
        }

        FaxApp.getInstance().setStringList("faxedJobList", state);
        notifyListeners();
    }

    public FaxedJob getJob(String jobId) {
        load();
        return jobsById.get(jobId);
    }

    /**
     * Smallest positive poll delay in seconds across jobs, or 0 when none is positive; e.g. values
     * 0, 15 and 10 give 10.
     */
    public int getShortestPollDelay() {
        int earliest = 0;

        for(FaxedJob job : jobsById.values()) {
            int delaySeconds = job.getPollDelaySeconds();
            if(delaySeconds <= 0) continue;

            if(earliest == 0) earliest = delaySeconds;
            else earliest = Math.min(earliest, delaySeconds);
        }

        return earliest;
    }

    public List<FaxedJob> getPendingBillingJobs() {
        ArrayList<FaxedJob> pendingJobs = new ArrayList<>();

        for(FaxedJob job : jobsById.values()) {
            // A job must have both BILLING status and the isBilling flag. It is held back while
            // promptQuietUntil for its id compares later than now.
            if(job.status != FaxedJob.Status.BILLING) continue;
            if(!job.isBilling) continue;

            Date holdUntil = FaxApp.getInstance().promptQuietUntil.get(job.jobId);
            if(AppUtil.compareDates(holdUntil, new Date()) > 0) continue;

            pendingJobs.add(job);
        }

        return pendingJobs;
    }

    public ArrayList<FaxedJob> getAllJobs() {
        load();
        return new ArrayList<>(jobsById.values());
    }

    public void removeJob(String jobId) {
        HashMap<String, FaxedJob> newList = new HashMap<>(jobsById);

        // The removal time is recorded and the job is hidden on the server even when the id isn't
        // in the local map, so a later refresh won't bring it back.
        removedAt.put(jobId, new Date());
        PriceList.hideJob(jobId, response -> {
            // Nothing to do to clientside
        });

        if(newList.remove(jobId) == null) return;

        jobsById = newList;
        save();
    }

    public void saveJob(FaxedJob job) {
        load();
        // The write and the listener calls are skipped when an equal job is already stored.
        if(AppUtil.objectsEqual(jobsById.get(job.jobId), job)) return;

        jobsById.put(job.jobId, job);
        save();
    }

    /**
     * replaceAll true replaces the whole history with the given jobs; false merges them over the
     * current entries. Locally removed jobs are skipped either way.
     */
    public void replaceJobs(List<FaxedJob> jobs, boolean replaceAll) {
        load();

        // Check for missing files
        for(FaxedJob job : jobs) {
            // Only SETUP jobs are checked. Each file whose hash has no StoredFile is reported lost
            // by its setupid, and the reply is ignored.
            if(job.status != FaxedJob.Status.SETUP) continue;

            for(FaxedFile file : job.files) {
                if (StoredFile.fromHash(file.hashid) == null) {
                    PriceList.markJobFileLost(file.setupid, "client file missing", response -> { });
                }
            }
        }

        // For example, current {a, b} with incoming {b', c} gives {a, b', c} when replaceAll is
        // false, and {b', c} when it is true.
        HashMap<String, FaxedJob> newList = replaceAll ? new HashMap<>() : new HashMap<>(jobsById);
        for(FaxedJob job : jobs) {
            if(removedAt.containsKey(job.jobId)) {
                // We've locally deleted this job some time after the last refresh
                // Silently ignore it so it doesn't reappear
                continue;
            }

            newList.put(job.jobId, job);
        }

        // An unchanged history returns before save, so neither the listeners nor the notification
        // are touched.
        if(jobsById.equals(newList)) return;

        jobsById = newList;
        save();

        // An ongoing notice tells the user of a job waiting for credits, and goes once none waits.
        List<FaxedJob> billing = getPendingBillingJobs();
        // Only the first pending job's id is passed, and HashMap order decides which job that is.
        if (billing.isEmpty()) new BillingNotification().dismiss();
        else new BillingNotification().show(billing.get(0).jobId);
    }

    public interface JobChangeListener {
        void onJobChanged();
    }

    public void removeListener(JobChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Both phone numbers go through normalizePhone before comparing. Any exception, such as a job
     * with a null created date, is logged once and the answer is false.
     */
    public boolean hasDuplicateJob(FaxableJob setup) {
        try {
            List<FaxedJob> allJobs = getAllJobs();

            // Check for jobs with a) the same file, b) to the same person, c) in last hour
            for (FaxedJob job : allJobs) {
                // Jobs created more than an hour ago are not treated as duplicates.
                if (job.created.getTime() + DateUtils.HOUR_IN_MILLIS < new Date().getTime()) continue;

                for (FaxableFile file : setup.fileList) {
                    if (!job.hasFile(file.hashid)) continue;

                    for (FaxableRecipient recipient : setup.recipientList) {
                        if (AppUtil.objectsEqual(
                            AppUtil.normalizePhone(job.recipient),
                            AppUtil.normalizePhone(recipient.phone)
                        )) {
                            return true;
                        }
                    }
                }
            }
        }
        catch(Exception ex) {
            AppLogger.logErrorOnce(this, "Exception while checking fax history for duplicate jobs", ex);
        }

        return false;
    }

    /**
     * Returns the same listener so the caller can keep it for removeListener.
     */
    public JobChangeListener addListener(JobChangeListener listener) {
        listeners.add(listener);

        return listener;
    }
}
