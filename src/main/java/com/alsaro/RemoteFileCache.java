/*
 * Keeps one RemoteFile for each file hash used by the current fax job or by a history job in SETUP
 * status. Changes to the fax job or history call refresh, which rebuilds the map. refresh keeps
 * existing entries along with their range state and queues a transfer for each hash. updateFile
 * swaps in a changed entry, and any real change runs each listener's cancel on the main thread.
 */
package com.alsaro;

import com.alsaro.util.AppUtil;
import com.alsaro.util.Cancellable;
import com.alsaro.util.MainThreadTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the current RemoteFile per hash id; the map is swapped whole rather than edited, so
 * readers keep a consistent snapshot. Writers take turns, so no update is lost to another.
 */
class RemoteFileCache {
    /**
     * Built when the class is first used; the constructor reads FaxApp's instance, so the app must
     * be set up before this class loads.
     */
    public static RemoteFileCache instance = new RemoteFileCache();

    private HashMap<String, RemoteFile> files;
    private final List<Cancellable> listeners;

    private RemoteFileCache() {
        files = new HashMap<>();
        listeners = new CopyOnWriteArrayList<>();
        FaxApp.getInstance().currentFaxJob.addListener(this::refresh);
        FaxHistory.instance.addListener(this::refresh);
    }

    private HashSet<String> getCurrentJobHashIds() {
        // from the current fax job
        HashSet<String> ids = new HashSet<>();
        for (FaxableFile file : FaxApp.getInstance().currentFaxJob.getJob().fileList) {
            ids.add(file.hashid);
        }
        return ids;
    }

    private HashSet<String> getSetupJobHashIds() {
        HashSet<String> ids = new HashSet<>();
        for (FaxedJob job : FaxHistory.instance.getAllJobs()) {
            if (job.status != FaxedJob.Status.SETUP)
                continue;

            for (FaxedFile file : job.files) {
                if (AppUtil.hasText(file.hashid)) {
                    ids.add(file.hashid);
                }
            }
        }
        return ids;
    }

    private void notifyListeners() {
        for (Cancellable listener : listeners) {
            // Each listener's cancel serves as the change callback, run on the main thread.
            MainThreadTask.runOnMainThread(listener::cancel);
        }
    }

    public synchronized void refresh() {
        HashSet<String> neededIds = new HashSet<>();
        neededIds.addAll(getCurrentJobHashIds());
        neededIds.addAll(getSetupJobHashIds());
        AppLogger.logDebug(this, "Transfer Updating RemoteFiles");

        HashMap<String, RemoteFile> updatedFiles = new HashMap<>();
        // Example: the current job uses A and B, a SETUP job uses B and C, and the cache holds A
        // and D. The new map keeps A as it is, adds fresh B and C if StoredFile finds them, and
        // drops D.
        for (String id : neededIds) {
            RemoteFile existing = files.get(id);
            if (existing != null) {
                updatedFiles.put(existing.hashId, existing);
                AppLogger.logDebug(this, "Transfer Keeping file " + existing.hashId);
            } else {
                StoredFile info = StoredFile.fromHash(id);
                // Hashes with no stored file info are left out; a later refresh tries them again.
                if (info == null)
                    continue;
                RemoteFile remoteFile = RemoteFile.fromFileInfo(info);
                updatedFiles.put(remoteFile.hashId, remoteFile);
                AppLogger.logDebug(this, "Transfer Adding file " + remoteFile.hashId);
            }
        }
        replaceFiles(updatedFiles);

        // Every needed file is queued, including unchanged ones, even when replaceFiles saw no
        // change.
        for (RemoteFile file : updatedFiles.values()) {
            RemoteFileWorker.enqueueTransfer(file.hashId);
        }
    }

    public void removeListener(Cancellable c) {
        listeners.remove(c);
    }

    public synchronized void updateFile(RemoteFile file) {
        RemoteFile existing = files.get(file.hashId);
        if (AppUtil.objectsEqual(existing, file))
            // no change
            return;

        // Copies instead of editing, so a reader holding the old map never sees it change.
        HashMap<String, RemoteFile> updatedFiles = new HashMap<>(files);
        updatedFiles.put(file.hashId, file);
        replaceFiles(updatedFiles);
    }

    public RemoteFile getFile(String hashId) {
        // Unsynchronized read of the current map; returns null for a hash that no job needs.
        return files.get(hashId);
    }

    private void replaceFiles(HashMap<String, RemoteFile> newFiles) {
        // Equality uses RemoteFile.equals on hash, ranges and completeness, so an identical
        // rebuild does not wake listeners.
        if (files.equals(newFiles))
            // no change
            return;

        files = newFiles;
        notifyListeners();
    }

    public Cancellable addListener(Cancellable c) {
        listeners.add(c);
        return c;
    }
}
