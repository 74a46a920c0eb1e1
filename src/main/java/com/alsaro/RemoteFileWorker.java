/*
 * Uploads a local file to the server in chunks as background work, one chunk per run, keyed by the
 * file's hashid. enqueueTransfer starts the chain. Each doWork run calls runTransferStep, which
 * either sends the next chunk of the first pending byte range or, when nothing is pending, asks
 * the server for the file's status. The RemoteFile entry in RemoteFileCache is the shared state:
 * each step writes back the ranges still owed, and the next run reads them. A PARTIAL step queues
 * the next run, a FAILED step schedules a delayed retry, and COMPLETE ends the chain and refreshes
 * job status.
 */
package com.alsaro;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.alsaro.net.ApiResponse;
import com.alsaro.util.AppUtil;

import java.util.concurrent.TimeUnit;

public class RemoteFileWorker extends Worker
{
    public RemoteFileWorker(Context context, WorkerParameters workerParams)
    {
        super(context, workerParams);
    }

    /**
     * Queues the first run under a unique name equal to hashid, waiting for a connected network.
     * KEEP leaves any run already queued for the same file in place, so a second call does not
     * start a second upload.
     */
    static void enqueueTransfer(String hashid)
    {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data inputData = new Data.Builder()
                .putString("hashid", hashid)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RemoteFileWorker.class)
                .setConstraints(constraints)
                .setInputData(inputData)
                .build();

        WorkManager.getInstance(AppApplication.getInstance()).enqueueUniqueWork(hashid, ExistingWorkPolicy.KEEP, request);
    }

    /**
     * Queues the next step under the same unique name and replaces any pending one. The input
     * carries no errorcount, so the failure count starts again from zero after a step that made
     * progress.
     */
    static void restartTransfer(String hashid)
    {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data inputData = new Data.Builder()
                .putString("hashid", hashid)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RemoteFileWorker.class)
                .setConstraints(constraints)
                .setInputData(inputData)
                .build();

        WorkManager.getInstance(AppApplication.getInstance()).enqueueUniqueWork(hashid, ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * Does one unit of work and reports the outcome. Progress is stored back into RemoteFileCache
     * before returning, so the next run continues from there.
     */
    private TransferStatus runTransferStep(String hashid)
    {
        RemoteFile remote = RemoteFileCache.instance.getFile(hashid);
        // A file no longer in the cache has nothing left to send, so the chain ends.
        if(remote == null)
            return TransferStatus.COMPLETE;

        StoredFile stored = remote.getFileInfo();
        if(stored == null)
        {
            AppLogger.logError(this, "local file no longer exists: " + remote.hashId);
            return TransferStatus.COMPLETE;
        }

        // Sends at most 1,000,000 bytes from the start of the first pending range. For example, a
        // first range starting at 0 with length 2,500,000 sends bytes 0 to 999,999, while a range
        // of length 400,000 is sent whole.
        if(!remote.complete && remote.ranges.length != 0)
        {
            long off = remote.ranges[0].start;
            long len = Math.min(1000000, remote.ranges[0].length());
            byte[] data = stored.readBytes(off, len);
            if(data == null)
            {
                // Marking the entry complete makes later runs skip uploading and only query the
                // server status.
                RemoteFileCache.instance.updateFile(remote.markComplete());
                AppLogger.logError(this, "failed to read local file (" + off + ", len " + len + ", hashid " + stored.hashId + ") ");
                return TransferStatus.FAILED;
            }

            AppLogger.logDebug(this, "Transfer Data " + hashid + " " + off + " " + data.length);
            ApiResponse responseTransfer = PriceList.sendTransferData(remote.hashId, stored.fileSize, off, data);
            // The ranges are left unchanged, so the retry resends the same chunk.
            if(!responseTransfer.success)
            {
                return TransferStatus.FAILED;
            }

            RemoteFileStatus remoteStatus = RemoteFileStatus.fromJson(responseTransfer.getFirstValue("filestatus"));
            // With no usable status in the reply, only the bytes just sent are dropped from the
            // local ranges. In the example above, the range becomes 1,000,000 to 2,500,000.
            if(remoteStatus == null)
            {
                RemoteFileCache.instance.updateFile(remote.removeRange(off, off + data.length));
                return TransferStatus.PARTIAL;
            }

            if(remoteStatus.isReady())
            {
                RemoteFileCache.instance.updateFile(remote.clearRanges());
                return TransferStatus.COMPLETE;
            }
            else
            {
                // The server's transfer list replaces the local ranges, so the server decides
                // which bytes are still owed.
                RemoteFileCache.instance.updateFile(remote.replaceRanges(remoteStatus.transferList));
                return TransferStatus.PARTIAL;
            }
        }

        // Reached when the entry is complete or has no ranges left.
        return fetchServerStatus(remote, stored);
    }

    /**
     * Each handled case returns success, so WorkManager does not apply its own retry. Continuation
     * and retries are done by queuing new requests instead.
     */
    @Override
    public Result doWork()
    {
        String hashid = getInputData().getString("hashid");
        // Without a hashid there is no transfer to run.
        if(!AppUtil.hasText(hashid))
            return Result.success();

        TransferStatus status = runTransferStep(hashid);
        switch(status)
        {
            case PARTIAL:
                restartTransfer(hashid);
                return Result.success();

            case COMPLETE:
                AppLogger.logDebug(this, "Transfer Complete " + hashid);

                PriceList.fetchJobStatus(false, (response) -> {});
                return Result.success();
            case FAILED:
            {
                AppLogger.logDebug(this, "Transfer Failed " + hashid);

                // Only requests made by scheduleRetry carry errorcount. Counts 0 to 4 retry after
                // 1 minute and counts 5 to 9 after 15 minutes, so a file gets ten retries in all.
                // At 10 the chain stops with no further request.
                int errorCount = getInputData().getInt("errorcount", 0);
                if(errorCount < 5)
                    scheduleRetry(hashid, 1, errorCount + 1);
                else if(errorCount < 10)
                    scheduleRetry(hashid, 15, errorCount + 1);

                return Result.success();
            }
            default:
                return Result.failure();
        }
    }

    /**
     * Uses the same unique name and REPLACE policy as restartTransfer, but adds an initial delay
     * and the incremented errorcount that doWork reads on the next failure.
     */
    static void scheduleRetry(String hashid, int delayMinutes, int errorCount)
    {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data inputData = new Data.Builder()
                .putString("hashid", hashid)
                .putInt("errorcount", errorCount)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RemoteFileWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
                .setInputData(inputData)
                .build();

        WorkManager.getInstance(AppApplication.getInstance()).enqueueUniqueWork(hashid, ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * Asks the server for the file's status without sending data. Only the parsed filestatus
     * decides the result, and a reply without one counts as a failure, so it is retried.
     */
    private TransferStatus fetchServerStatus(RemoteFile remote, StoredFile stored)
    {
        ApiResponse responseTransfer = PriceList.getTransferStatus(remote.hashId, stored.fileSize);
        RemoteFileStatus remoteStatus = RemoteFileStatus.fromJson(responseTransfer.getFirstValue("filestatus"));
        if(remoteStatus == null)
        {
            AppLogger.logError(this, "invalid server response: " + responseTransfer.message + ", " + remote.hashId + ", " + responseTransfer.getFirstValue("filestatus"));
            return TransferStatus.FAILED;
        }

        if(remoteStatus.isReady())
        {
            RemoteFileCache.instance.updateFile(remote.clearRanges());
            return TransferStatus.COMPLETE;
        }
        else
        {
            RemoteFileCache.instance.updateFile(remote.replaceRanges(remoteStatus.transferList));
            return TransferStatus.PARTIAL;
        }
    }

    /**
     * Outcome of one step. PARTIAL queues the next step at once, COMPLETE ends the chain, and
     * FAILED schedules a delayed retry.
     */
    private enum TransferStatus
    {
        PARTIAL,
        COMPLETE,
        FAILED,
    }
}
