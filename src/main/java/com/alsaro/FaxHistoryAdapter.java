/*
 * Feeds the fax history list, with one row per FaxedJob, newest first. Each row shows the
 * recipient, the file names, the status text and a status area that depends on the job's status.
 * updateJobs sorts a copy of the given jobs and works out per-file upload percentages from
 * RemoteFileCache for SETUP and CUSTOM jobs. It redraws only when the jobs or percentages changed.
 * HistoryViewHolder rebuilds its row's child views on every bind from the job and the shared
 * percentage map, and reports clicks to the JobClickListener. removeJob drops a row and the stored
 * job, falling back to a full resync if that throws.
 */
package com.alsaro;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alsaro.faxfile.R;
import com.alsaro.faxfile.DialingRule;
import com.alsaro.util.AppUtil;
import com.alsaro.view.AutoResizeTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

class FaxHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These are the current rows in display order. Positions given to getJob, removeJob and
     * onBindViewHolder index into this list.
     */
    private ArrayList<FaxedJob> jobs = new ArrayList<>();
    /**
     * Upload percentage per file hash, rebuilt in updateJobs and handed to every bind.
     */
    private HashMap<String, Integer> fileProgress = new HashMap<>();
    final LayoutInflater inflater;
    private final JobClickListener clickListener;

    public FaxHistoryAdapter(Context context, JobClickListener clickListener) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
    }

    public FaxedJob getJob(int position) {
        // Any position outside 0 to size - 1 gives null rather than throwing.
        if(position < 0 || position >= jobs.size()) return null;

        return jobs.get(position);
    }

    public void removeJob(int position) {
        try {
            // A bad position throws before FaxHistory is touched. Any throw here makes the catch
            // reload all jobs from FaxHistory, so the rows match the stored history.
            FaxedJob job = jobs.remove(position);
            notifyItemRemoved(position);
            FaxHistory.instance.removeJob(job.jobId);
        }
        catch(Exception ex) {
            // Sync the cached jobList
            updateJobs(FaxHistory.instance.getAllJobs());
        }
    }

    @Override
    public int getItemCount() {
        return jobs.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        try {
            ((HistoryViewHolder)holder).bind(jobs.get(position), fileProgress);
        }
        catch(Exception ex) { }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is one view type, so viewType is not used.
        return new HistoryViewHolder(inflater, parent, clickListener);
    }

    interface JobClickListener {
        void onJobClick(FaxedJob job);
    }

    public void updateJobs(List<FaxedJob> jobs) {
        ArrayList<FaxedJob> newList = new ArrayList<>(jobs);

        // Rows sort by created date, newest first. Equal dates fall back to descending jobId, e.g.
        // ids "a" and "b" on the same date order as b, then a.
        Collections.sort(newList, (l, r) -> {
            int byDate = l.created.compareTo(r.created);
            if(byDate != 0) return -byDate;

            return -l.jobId.compareTo(r.jobId);
        });

        HashMap<String, Integer> fileProgress = new HashMap<>();
        for(FaxedJob job : newList) {
            // Only jobs still uploading files get a bar; other statuses never read fileProgress.
            if(job.status != FaxedJob.Status.SETUP && job.status != FaxedJob.Status.CUSTOM) continue;

            for(FaxedFile file : job.files) {
                try {
                    RemoteFile remote = RemoteFileCache.instance.getFile(file.hashid);
                    if(remote == null) continue;

                    // Widened to long before multiplying so large files don't overflow int; e.g.
                    // 250,000 sent of 1,000,000 bytes gives 25. A zero filesize throws and that
                    // file simply gets no entry.
                    int progress = (int)(remote.getSentBytes() * 100L / file.filesize);
                    fileProgress.put(file.hashid, progress);
                }
                catch(Exception ex) { }
            }
        }

        // Comparing lists uses FaxedJob.equals. When both the jobs and the percentages match, no
        // notify is sent and the rows keep their views.
        if(newList.equals(this.jobs) && fileProgress.equals(this.fileProgress)) {
            // Do nothing
        }
        else {
            this.jobs = newList;
            this.fileProgress = fileProgress;
            // The whole list is redrawn, not just the changed rows.
            notifyDataSetChanged();
        }
    }

    /**
     * Holds one row's fixed views and the last bound job, which onItemClick passes to the
     * listener.
     */
    private static class HistoryViewHolder extends RecyclerView.ViewHolder {
        private final JobClickListener clickListener;
        private final View background;
        private final TextView recipientView;
        private final TextView statusView;
        private final LinearLayout filenameList;
        private final LinearLayout fileStatusList;
        /**
         * Every added child gets this height, read once per holder from the textmedium dimension.
         */
        private final int rowHeight;
        private final String dateFormat;
        /**
         * This stays null until the first bind, so a click before then is ignored.
         */
        private FaxedJob job;

        public HistoryViewHolder(LayoutInflater inflater, ViewGroup parent, JobClickListener clickListener) {
            super(inflater.inflate(R.layout.fax_history_item, parent, false));

            this.clickListener = clickListener;
            this.background = itemView.findViewById(R.id.background);
            this.recipientView = itemView.findViewById(R.id.recipient);
            this.statusView = itemView.findViewById(R.id.status);
            this.filenameList = itemView.findViewById(R.id.filenamelist);
            this.fileStatusList = itemView.findViewById(R.id.filestatuslist);
            this.rowHeight = AppApplication.getInstance2().getResources().getDimensionPixelSize(R.dimen.textmedium);
            this.dateFormat = AppApplication.getInstance2().getResources().getString(R.string.fax_status_date_format);

            itemView.setOnClickListener(v -> onItemClick());
        }

        private void onItemClick() {
            if (clickListener == null || job == null) return;

            clickListener.onJobClick(job);
        }

        public void bind(FaxedJob job, HashMap<String, Integer> fileProgress) {
            this.job = job;

            // Recycled rows keep children from earlier binds, so both lists are cleared before new
            // views are added.
            this.filenameList.removeAllViews();
            this.fileStatusList.removeAllViews();

            // The price list is fetched on each bind and used only to format the recipient.
            List<DialingRule> priceList = FaxApp.getInstance().getPriceList();
            // Every child added in this bind shares this one LayoutParams instance.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, this.rowHeight
            );
            // The date is computed for every job but shown only for SENT jobs with pages.
            String formattedDate = AppUtil.formatDate(this.job.updated, this.dateFormat);

            this.recipientView.setText(DialingRule.formatForDisplay(this.job.recipient, priceList));

            for(FaxedFile file : this.job.files) {
                AutoResizeTextView filenameView = new AutoResizeTextView(this.filenameList.getContext());
                filenameView.setSingleLine();
                filenameView.setText(file.filename);
                filenameView.setLayoutParams(params);
                this.filenameList.addView(filenameView);
            }

            this.statusView.setText(this.job.displayStatus);
            // Only BILLING makes the background visible, so each bind hides it first and a
            // recycled row never keeps it.
            this.background.setVisibility(View.INVISIBLE);
            // Any status without a case adds nothing, leaving the status area empty after the
            // clear above.
            switch(this.job.status) {
                case SETUP:
                // Each file gets one horizontal bar, in the same order as the file names. A file
                // without an entry shows 0.
                case CUSTOM: // Show progress bar
                    for(FaxedFile file : this.job.files) {
                        ProgressBar progressBar = new ProgressBar(this.fileStatusList.getContext(), null, android.R.attr.progressBarStyleHorizontal);
                        progressBar.setLayoutParams(params);

                        Integer percent = fileProgress.get(file.hashid);
                        progressBar.setProgress(percent == null ? 0 : percent);
                        this.fileStatusList.addView(progressBar);
                    }
                    break;
                case BILLING:
                    this.background.setVisibility(View.VISIBLE);

                    AutoResizeTextView creditsView = new AutoResizeTextView(this.fileStatusList.getContext());
                    creditsView.setSingleLine();
                    creditsView.setGravity(Gravity.CENTER);
                    // Fills the need_x_credits string with the job's costValue.
                    creditsView.setText(AppApplication.getInstance2().getString(R.string.need_x_credits, this.job.costValue));
                    creditsView.setLayoutParams(params);

                    this.fileStatusList.addView(creditsView);
                    break;
                case QUEUED: // Show progress bar
                case SENDING:
                case REATTEMPT:
                    // These statuses show one small spinner for the whole job, not one per file.
                    ProgressBar progressBar = new ProgressBar(this.fileStatusList.getContext(), null, android.R.attr.progressBarStyleSmall);
                    progressBar.setLayoutParams(params);
                    this.fileStatusList.addView(progressBar);
                    break;
                case SENT: // Show pages if > 0
                    // A pages value of 0 or less shows nothing. For example, 1 shows the
                    // single-page string, and 3 shows pages_with_amount filled with 3.
                    int pages = AppUtil.toInt(this.job.pages);
                    if(pages > 0) {
                        AutoResizeTextView pageView = new AutoResizeTextView(this.fileStatusList.getContext());
                        pageView.setSingleLine();
                        pageView.setGravity(Gravity.CENTER);
                        if(pages == 1) {
                            pageView.setText(AppApplication.getInstance2().getString(R.string.pages_single_page));
                        }
                        else {
                            pageView.setText(AppApplication.getInstance2().getString(R.string.pages_with_amount, pages));
                        }
                        pageView.setLayoutParams(params);
                        this.fileStatusList.addView(pageView);

                        // The date line appears only together with a page count.
                        AutoResizeTextView dateView = new AutoResizeTextView(this.fileStatusList.getContext());
                        dateView.setSingleLine();
                        dateView.setGravity(Gravity.CENTER);
                        dateView.setText(formattedDate);
                        dateView.setLayoutParams(params);
                        this.fileStatusList.addView(dateView);
                    }
                    break;
            }
        }
    }
}
