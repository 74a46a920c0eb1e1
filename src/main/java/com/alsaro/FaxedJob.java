/*
 * Holds an immutable snapshot of a fax job as the server reports it, with display text and action
 * flags worked out once at construction. FaxedJobAPI is the JSON shape: fromJson parses into it,
 * and the private constructor copies its raw fields. That constructor then computes the status,
 * display text, page and cost numbers, file summary, and retry and cancel flags. toJson goes back
 * through FaxedJobAPI, which copies only the raw fields, so derived values are recomputed after
 * each round trip. A placeholder job can also be built from setup data, and equality and hashing
 * compare the JSON text.
 */
package com.alsaro;

import android.text.format.DateUtils;

import com.alsaro.faxfile.R;
import com.alsaro.util.AppUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

class FaxedJob {
    final String
        jobId,
        recipient,
        details,
        cost,
        paid,
        pages,
        callLog,
        callerId,
        receivedBy;

    public String
        jobRef,
        summary = "";

    final int
        sentPages,
        callCount,
        callSeconds,
        costValue,
        pageCount;

    public boolean
        isSent,
        isBilling,
        isRetrying,
        canCancel,
        canRetry,
        hasCaller;

    final boolean
        inSetup,
        inBilling,
        complete;

    final String
        displayStatus;

    final private String
        displayOverride,
        rawStatus;

    final Status
        status;

    final Date
        started,
        created,
        updated;

    final FaxedFile
        files[];
    
    /**
     * Field names match the JSON keys that Gson reads and writes; FaxedJob's derived fields have
     * no place here.
     */
    static class FaxedJobAPI implements Serializable {
        String
                jobid,
                recipient,
                status,
                display,
                details,
                cost,
                paid,
                pages,
                calllog,
                callerid,
                receivedby;

        int
                sentpages,
                callcount,
                callsec;

        Date
                created,
                updated,
                started;

        boolean
                insetup,
                inbilling,
                complete;

        FaxedFile
                filelist[];

        public FaxedJobAPI(FaxedJob job) {
            jobid = job.jobId;
            created = job.created;
            updated = job.updated;
            started = job.started;
            recipient = job.recipient;
            status = job.rawStatus;
            display = job.displayOverride;
            insetup = job.inSetup;
            inbilling = job.inBilling;
            complete = job.complete;
            details = job.details;
            cost = job.cost;
            paid = job.paid;
            pages = job.pages;
            callsec = job.callSeconds;
            sentpages = job.sentPages;
            callcount = job.callCount;
            calllog = job.callLog;
            callerid = job.callerId;
            receivedby = job.receivedBy;
            filelist = job.files;
        }

        /**
         * Placeholder for a job still in setup: status SETUP with display "loading...", one
         * FaxedFile per setup file, the target's phone as recipient, and every other field left at
         * its default.
         */
        public FaxedJobAPI(String jobId, FaxableJob setup, FaxableRecipient target) {
            ArrayList<FaxedFile> files = new ArrayList<>(setup.fileList.size());
            for(FaxableFile setupFile : setup.fileList){
                files.add(new FaxedFile(setupFile));
            }

            jobid = jobId;
            // The placeholder is dated one day ahead, so it sorts after real jobs by date.
            updated = created = new Date(new Date().getTime() + DateUtils.DAY_IN_MILLIS);
            recipient = target.phone;
            status = "SETUP";
            display = "loading...";
            insetup = true;
            filelist = files.toArray(new FaxedFile[0]);
        }
    }
    enum Status {
        SENT,
        FAILED,
        CANCEL,
        SETUP,
        QUEUED,
        PARTREADY,
        SENDING,
        REATTEMPT,
        INVALIDRECIPIENT,
        BLOCKEDRECIPIENT,
        INVALIDFILE,
        FILENOTFOUND,
        BILLING,
        CUSTOM
    };

    /**
     * A blank raw status gives an empty string even when an override is present. Otherwise a
     * non-empty override wins, known statuses map to fixed text, and unknown ones are shown as
     * they are.
     */
    private String getDisplayStatus(){
        if(AppUtil.isBlank(rawStatus)){
            return "";
        }
        if(AppUtil.hasText(displayOverride)){
            return displayOverride;
        }
        switch(rawStatus){
            case "SENT":
                return "DELIVERED";
            case "FAILED":
                return "FAX FAILED";
            case "CANCEL":
                return "CANCELED";
            case "PARTREADY":
            case "SENDING":
                return "sending...";
            case "REATTEMPT":
                return "auto retrying...";
            case "INVALIDFILE":
                return "INVALID FILE";
            case "FILENOTFOUND":
                return "FILE NOT FOUND";
            case "INVALIDRECIPIENT":
                return "INVALID FAX NUMBER";
            case "BLOCKEDRECIPIENT":
                return "BLOCKED FAX NUMBER";
            case "QUEUED":
                return "converting...";
            case "SETUP":
                return "loading...";
            case "BILLING":
                return "Insufficient Credits";
        }
        return rawStatus;
    }
    /**
     * Blank and unrecognised statuses both map to CUSTOM.
     */
    private Status parseStatus(){
        if(AppUtil.isBlank(rawStatus)){
            return Status.CUSTOM;
        }
        switch(rawStatus){
            case "SENT":
                return Status.SENT;
            case "FAILED":
                return Status.FAILED;
            case "CANCEL":
                return Status.CANCEL;
            case "SETUP":
                return Status.SETUP;
            case "QUEUED":
                return Status.QUEUED;
            case "PARTREADY":
                return Status.PARTREADY;
            case "SENDING":
                return Status.SENDING;
            case "REATTEMPT":
                return Status.REATTEMPT;
            case "INVALIDRECIPIENT":
                return Status.INVALIDRECIPIENT;
            case "BLOCKEDRECIPIENT":
                return Status.BLOCKEDRECIPIENT;
            case "INVALIDFILE":
                return Status.INVALIDFILE;
            case "FILENOTFOUND":
                return Status.FILENOTFOUND;
            case "BILLING":
                return Status.BILLING;
            default:
                return Status.CUSTOM;
        }
    }
    /**
     * True for statuses still in progress, including BILLING; CUSTOM and every finished status are
     * inactive.
     */
    public boolean isActive(){
        switch(parseStatus()) {
            case SETUP:
            case QUEUED:
            case PARTREADY:
            case SENDING:
            case REATTEMPT:
            case BILLING:
                return true;
            default:
                return false;
        }
    }
    public FaxedJob(String jobId, FaxableJob setup, FaxableRecipient target){
        this(new FaxedJobAPI(jobId, setup, target));
    }
    /**
     * Raw fields must be assigned before the derived ones below, since parseStatus and
     * getDisplayStatus read rawStatus and displayOverride.
     */
    private FaxedJob(FaxedJobAPI job){
        jobId = job.jobid;
        created = job.created;
        updated = job.updated;
        started = job.started;
        recipient = job.recipient;
        rawStatus = job.status;
        displayOverride = job.display;
        inSetup = job.insetup;
        inBilling = job.inbilling;
        complete = job.complete;
        details = job.details;
        cost = job.cost;
        paid = job.paid;
        pages = job.pages;
        callSeconds = job.callsec;
        sentPages = job.sentpages;
        callCount = job.callcount;
        callLog = job.calllog;
        callerId = job.callerid;
        receivedBy = job.receivedby;
        files = job.filelist;

        // calc vars
        status = parseStatus();
        displayStatus = getDisplayStatus();
        // pages and cost arrive as strings and are converted here with AppUtil.toInt.
        pageCount = AppUtil.toInt(pages);
        costValue = AppUtil.toInt(cost);
        jobRef = jobId;

        // update vars
        isBilling = status == Status.BILLING;

        // Builds one summary line per file, joined by newlines, and adds a page count only when
        // filepages is above 0. For example, "a.pdf" with 1 page and "b.pdf" with 0 pages give
        // "a.pdf (" plus the single-page string plus ")", then a newline and "b.pdf".
        for (FaxedFile file : files) {
            if (AppUtil.hasText(summary)) {
                summary += "\n";
            }
            summary += file.filename;
            if (file.filepages > 0) {
                summary += " (";
                if (file.filepages == 1) {
                    summary += BaseApplication.getInstance().getString(R.string.pages_single_page);
                } else {
                    summary += BaseApplication.getInstance().getString(R.string.pages_with_amount, file.filepages);
                }
                summary += ")";
            }
        }
        isBilling = status == Status.BILLING;
        // A SENT job counts as sent only when it reported at least one page.
        isSent = status == Status.SENT && pageCount > 0;
        hasCaller = AppUtil.hasText(callerId);
        if (isSent) {
            if (AppUtil.hasText(receivedBy)) {
            }
        }
        // Early states, CUSTOM included, allow cancel only. SENDING also allows retry once a call
        // has been made. REATTEMPT allows both and marks the job as retrying. Finished states and
        // BILLING allow neither.
        switch(status){
            case CUSTOM:
            case SETUP:
            case QUEUED:
            case PARTREADY:
                isRetrying = false;
                canCancel = true;
                canRetry = false;
                break;
            case SENDING:
                if(callCount == 0){
                    isRetrying = false;
                    canCancel = true;
                    canRetry = false;
                }else{
                    isRetrying = false;
                    canCancel = true;
                    canRetry = true;
                }
                break;
            case REATTEMPT:
                isRetrying = true;
                canCancel = true;
                canRetry = true;
                break;
            case CANCEL:
            case SENT:
            case FAILED:
            case BLOCKEDRECIPIENT:
            case FILENOTFOUND:
            case INVALIDFILE:
            case INVALIDRECIPIENT:
            case BILLING:
            default:
                isRetrying = true;
                canCancel = false;
                canRetry = false;
                break;
        }
        // no retry messages unless we know there were issues
        isRetrying = isRetrying && callCount > 0;

    }
    /**
     * Derived fields are recomputed by the private constructor from the parsed raw fields.
     */
    public static FaxedJob fromJson(String json){
        FaxedJobAPI jsonClass = AppUtil.createGson().fromJson(json, FaxedJobAPI.class);
        return new FaxedJob(jsonClass);
    }
    public String toJson(){
        return AppUtil.createGson().toJson(new FaxedJobAPI(this));
    }
    /**
     * Compares hashid against each file; false when no file matches.
     */
    public boolean hasFile(String hashId){
        for(FaxedFile file : this.files){
            if(AppUtil.objectsEqual(file.hashid, hashId)){
                return true;
            }
        }
        return false;
    }
    /**
     * Seconds to wait before polling the job status again; finished states give 0.
     */
    public int getPollDelaySeconds(){
        // 3 s while queued or part-ready, 10 s in setup, 15 s while sending, 30 s between retry
        // attempts, and 60 s for BILLING and the invalid, blocked or missing cases; CUSTOM also
        // gives 0.
        switch(status){
            case QUEUED:
            case PARTREADY:
                return 3;
            case SETUP:
                return 10;
            case SENDING:
                return 15;
            case REATTEMPT:
                return 30;
            case BILLING:
            case INVALIDFILE:
            case INVALIDRECIPIENT:
            case BLOCKEDRECIPIENT:
            case FILENOTFOUND:
                return 60;
            default:
                return 0;
        }
    }
    @Override
    public boolean equals(Object another){
        try{
            FaxedJob o = (FaxedJob)another;
            // Two jobs are equal when their JSON matches; a null or non-job argument returns
            // false. hashCode follows the same JSON.
            return this.toJson().equals(o.toJson());
        }catch (Exception ignored){}
        return false;
    }
    @Override
    public int hashCode(){
        return this.toJson().hashCode();
    }
}
