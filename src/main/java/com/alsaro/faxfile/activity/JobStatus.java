/*
 * Shows the fax history as one row per recipient and refreshes it on a timer whose delay depends
 * on each group's status and grows with repeated refreshes. startRefresh launches a LoadJobsTask,
 * guarded by the visible and refreshing flags. refreshAndCheckSetup rebuilds the list, steps
 * retryIndex along retryDelays and may start the review or rating prompts. scheduleRefresh posts a
 * RefreshRunnable on the handler created in onCreate, and scheduledRefreshTime keeps only the
 * earliest pending refresh. Between onResume and onPause a receiver listens for the refresh
 * broadcast sent by JobService.
 */
package com.alsaro.faxfile.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.alsaro.faxfile.AppPrefs;
import com.alsaro.faxfile.FaxHistoryEntry;
import com.alsaro.faxfile.R;
import com.alsaro.faxfile.base.BaseActivity;
import com.alsaro.faxfile.util.AutoResizeTextView;
import com.alsaro.faxfile.util.FaxNumberUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class JobStatus extends BaseActivity implements View.OnClickListener
{
    /**
     * Set true in onStart and false in onStop. startRefresh ignores requests while this is false.
     */
    private boolean visible = true;
    /**
     * The delay in seconds for the next refresh that scheduleRefresh should post. A value of 0
     * means nothing is posted.
     */
    private int refreshDelay = 0;
    /**
     * Records when the list was last rebuilt.
     */
    long lastRefreshMillis = 0;
    /**
     * Set under the activity's lock in startRefresh, so that only one LoadJobsTask is started
     * while it is true.
     */
    boolean refreshing = false;
    private Handler handler = null;
    /**
     * A cached copy of the preference menu state, so that the options menu is invalidated only
     * when that value changes.
     */
    private int menuState = 0;
    private Button startJobButton = null;
    /**
     * The time in ms of the earliest pending posted refresh, or 0 if none is recorded.
     */
    private long scheduledRefreshTime;
    private boolean ratingAsked = false;
    
    // extra refresh delay in seconds, indexed by the number of refreshes so far
    private static int[] retryDelays;
    static
    {
        // There are 27 entries, so index 26 (3600) is the cap. Callers clamp retryIndex into
        // 0..26. For example, retryIndex 5 adds 5 seconds, and retryIndex 40 is clamped to 26 and
        // adds 3600 seconds.
        retryDelays = new int[] {0, 0, 0, 0, 5, 5, 5, 10, 10, 10, 30, 30, 30, 30, 60, 60, 60, 300, 300, 300, 600, 600, 600, 1800, 1800, 1800, 3600};
    }
    
    /**
     * Registered in onResume and unregistered in onPause, so it hears the refresh status action
     * only while the screen is resumed.
     */
    private BroadcastReceiver statusReceiver = new StatusReceiver( this );
    /**
     * Raised by one after each refreshAndCheckSetup and reset to 0 by refreshNow, so refreshes
     * back off until the user asks for one.
     */
    private int retryIndex = 0;
    
    private void refreshJobs( boolean allowEmail, long scheduledTime )
    {
        try
        {
            // A scheduled time clears scheduledRefreshTime only when it matches the pending one. A
            // stale runnable that was superseded by an earlier post therefore does not wipe the
            // newer schedule.
            if (scheduledTime > 0)
            {
                if (scheduledRefreshTime == scheduledTime)
                {
                    scheduledRefreshTime = 0;
                }
            }
            startRefresh( allowEmail, null );
        }
        catch (Exception ex)
        {
            AppPrefs.logError( this.getClass().getName(), "failed to refreshJobList", ex );
        }
    }
    
    /**
     * The visible and refreshing checks and the set of refreshing happen under one lock, so two
     * callers cannot both start a task.
     */
    private void startRefresh( boolean allowEmail, String fileId )
    {
        try
        {
            synchronized (this)
            {
                if (!visible)
                {
                    return;
                }
                if (refreshing)
                {
                    return;
                }
                refreshing = true;
            }
            new LoadJobsTask( this, this, allowEmail, fileId ).start();
        }
        catch (Exception ex)
        {
            AppPrefs.logError( this.getClass().getName(), "failed to refreshJobList", ex );
        }
    }
    
    /**
     * Shows the store-rating dialog only after a "love" review, when no rating response is stored
     * yet and any rate-later date has passed. The finally block saves prefs only if
     * isInUserContext is still true. This covers the early returns and any exception before the
     * dialog is shown.
     */
    private void maybeAskForRating( boolean isInUserContext )
    {
        try
        {
            AppPrefs prefs = new AppPrefs( this );
            if (FaxNumberUtil.hasText( prefs.getRateResponse() ))
            {
                // rating question already answered
                return;
            }
            if (!prefs.getReview().equals( "love" ))
            {
                // only ask after a "love" review
                return;
            }
            // A future rate-later date also clears the ask-for-rating flag before returning.
            Date rateLaterDate = prefs.getRateLaterDate();
            if (rateLaterDate != null && rateLaterDate.getTime() > new Date().getTime())
            {
                // rate later date has not passed yet
                prefs.setAskForRating( false );
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            AlertDialog alert = builder.create();
            if (rateLaterDate == null)
            {
                // never asked before
                alert.setTitle( "Great! Would you be so kind as to rate us in the play store?" );
            }
            else
            {
                // has asked before and now the ask later date has passed
                alert.setTitle( "Ready to rate FaxFile in the play store?" );
            }
            // Each button listener receives isInUserContext, so the save is left to the chosen
            // response rather than done here.
            alert.setButton( DialogInterface.BUTTON_POSITIVE, "Rate Now", new RateNowListener( this, isInUserContext ) );
            alert.setButton( DialogInterface.BUTTON_NEUTRAL, "Ask Later", new AskLaterListener( this, isInUserContext ) );
            alert.setButton( DialogInterface.BUTTON_NEGATIVE, "No", new NoThanksListener( this, isInUserContext ) );
            alert.show();
            // skip the save below while the dialog is showing
            isInUserContext = false;
        }
        catch (Exception ex)
        {
            Log.e( "JobStatus", "exception while trying to ask for rating", ex );
        }
        finally
        {
            if (isInUserContext)
            {
                new AppPrefs( this ).save();
            }
        }
    }
    
    /**
     * Builds a four-choice review dialog with radio ids 1 to 4 and hands the selection to
     * ReviewSubmitListener on OK.
     */
    final void showReviewDialog()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            AlertDialog alert = builder.create();
            alert.setTitle( "What do you think of FaxFile?" );
            alert.setIcon( R.drawable.faxfile_icon );
            LinearLayout layout = new LinearLayout( this );
            layout.setBackgroundColor( Color.WHITE );
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            layoutParams.setMargins( 10, 5, 10, 5 );
            layout.setLayoutParams( layoutParams );
            RadioGroup radioGroup = new RadioGroup( this );
            radioGroup.addView( FaxNumberUtil.createRadioButton( this, 1, "Love it!" ) );
            radioGroup.addView( FaxNumberUtil.createRadioButton( this, 2, "Like it" ) );
            radioGroup.addView( FaxNumberUtil.createRadioButton( this, 3, "Needs work" ) );
            radioGroup.addView( FaxNumberUtil.createRadioButton( this, 4, "Hate it" ) );
            layout.addView( radioGroup );
            alert.setView( layout );
            alert.setButton( DialogInterface.BUTTON_POSITIVE, "OK", new ReviewSubmitListener( this, radioGroup ) );
            alert.setButton( DialogInterface.BUTTON_NEGATIVE, "Cancel", new ReviewCancelListener( this ) );
            alert.show();
            // An AlertDialog's buttons exist only once it has been shown, so OK is disabled after
            // show. The dialog and radio group are then passed to the checked-change listener.
            alert.getButton( DialogInterface.BUTTON_POSITIVE ).setEnabled( false );
            radioGroup.setOnCheckedChangeListener( new ReviewCheckedListener( this, alert, radioGroup ) );
        }
        catch (Exception ex)
        {
            Log.e( "JobStatus", "exception while trying to ask for review", ex );
        }
    }
    
    /**
     * Redraws every row from the stored fax history and then sets refreshDelay from the groups'
     * statuses. Each entry is grouped by recipient, or by job id when the recipient is empty.
     * Entries with neither are skipped.
     */
    @Override
    @SuppressLint( "NewApi" )
    public void rebuildJobList()
    {
        // 999999 is a sentinel meaning no group has asked for a refresh. If it survives the loop,
        // refreshDelay becomes 0 and no refresh is posted.
        int shortestDelay = 999999;
        final LinearLayout jobList = (LinearLayout) findViewById( R.id.statusList );
        final FrameLayout noJobs = (FrameLayout) findViewById( R.id.nojobs );
        jobList.removeAllViews();
        
        AppPrefs prefs = new AppPrefs( this );
        ArrayList contacts = prefs.getContacts();
        // invalidateOptionsMenu needs a newer API level than the lint check assumes, which is why
        // the method carries the NewApi suppression.
        if (prefs.getMenuState() != menuState)
        {
            menuState = prefs.getMenuState();
            invalidateOptionsMenu();
        }
        FaxHistoryEntry[] fileDetails = prefs.getFaxHistory();
        if (fileDetails.length == 0)
        {
            noJobs.setVisibility( View.VISIBLE );
        }
        else
        {
            noJobs.setVisibility( View.GONE );
        }
        HashMap<String, ArrayList<FaxHistoryEntry>> recipientMap = new HashMap<String, ArrayList<FaxHistoryEntry>>();
        for (FaxHistoryEntry item : fileDetails)
        {
            String recipient = item.recipient;
            if (FaxNumberUtil.isEmpty( recipient ))
            {
                recipient = item.jobId;
            }
            if (FaxNumberUtil.isEmpty( recipient ))
            {
                continue;
            }
            ArrayList<FaxHistoryEntry> groupedItems = recipientMap.get( recipient );
            if (groupedItems == null)
            {
                groupedItems = new ArrayList<FaxHistoryEntry>();
                recipientMap.put( recipient, groupedItems );
            }
            groupedItems.add( item );
        }
        
        ArrayList<JobGroup> jobGroups = new ArrayList<JobGroup>();
        for (String recipientKey : recipientMap.keySet())
        {
            ArrayList<FaxHistoryEntry> items = recipientMap.get( recipientKey );
            // Entries are sorted within each group, and then the groups themselves are sorted, so
            // the order of rows does not depend on HashMap iteration.
            Collections.sort( items, new JobComparator( this ) );
            jobGroups.add( new JobGroup( recipientKey, items ) );
        }
        Collections.sort( jobGroups, new JobGroupComparator( this ) );
        
        ViewGroup.LayoutParams itemParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize( R.dimen.textmedium ) );
        SimpleDateFormat dateFormat = null;
        for (JobGroup group : jobGroups)
        {
            View rowView = LayoutInflater.from( this ).inflate( R.layout.job_status_item, jobList, false );
            if (rowView == null)
            {
                continue;
            }
            // The group is stored as the row's tag so that onClick can recover it.
            rowView.setTag( group );
            TextView txtRecipient = (TextView) rowView.findViewById( R.id.recipient );
            LinearLayout layoutFileNameList = (LinearLayout) rowView.findViewById( R.id.filenamelist );
            TextView txtStatus = (TextView) rowView.findViewById( R.id.status );
            LinearLayout layoutFileStatusList = (LinearLayout) rowView.findViewById( R.id.filestatuslist );
            
            String dateStr = "";
            try
            {
                // A bad format string or a null group date leaves dateStr empty instead of failing
                // the row.
                dateFormat = new SimpleDateFormat( this.getResources().getString( R.string.fax_status_date_format ), Locale.US );
                dateStr = dateFormat.format( group.date );
            }
            catch (Exception ex)
            {
            }
            
            // The displayed recipient replaces the group's key with the matching contact name from
            // the stored contacts.
            group.recipient = FaxNumberUtil.lookupContactName( group.recipient, contacts );
            txtRecipient.setText( group.recipient );
            for (FaxHistoryEntry fileDetail : group.entries)
            {
                AutoResizeTextView txtFileName = new AutoResizeTextView( this );
                txtFileName.setSingleLine();
                txtFileName.setText( fileDetail.fileName );
                txtFileName.setLayoutParams( itemParams );
                layoutFileNameList.addView( txtFileName );
            }
            txtStatus.setText( group.statusText );
            
            // When the group has no status or is in SETUP, each file gets its own status cell: a
            // progress bar for files in SETUP, and status text for the rest.
            if (!FaxNumberUtil.hasText( group.status ) || FaxNumberUtil.isEqual( group.status, "SETUP" ))
            {
                for (FaxHistoryEntry fileDetail : group.entries)
                {
                    if (FaxNumberUtil.isEqual( fileDetail.status, "SETUP" ))
                    {
                        ProgressBar progress;
                        progress = new ProgressBar( this, null, android.R.attr.progressBarStyleHorizontal );
                        progress.setLayoutParams( itemParams );
                        long fileProgress = prefs.getFileProgress( fileDetail.fileId );
                        fileProgress *= 100;
                        try
                        {
                            // Percent is stored progress times 100 divided by file size. For
                            // example, 512 bytes of 2048 gives 51200 / 2048 = 25. A size that does
                            // not parse, or a size of zero, throws before addView, so no bar is
                            // shown for that file.
                            int percent = (int) (fileProgress / Long.parseLong( fileDetail.fileSize ));
                            progress.setProgress( percent );
                            layoutFileStatusList.addView( progress );
                            // A fully uploaded file in SETUP asks for a refresh 3 seconds plus the
                            // backoff from now.
                            if (percent == 100)
                            {
                                int index = Math.max( 0, Math.min( retryIndex, retryDelays.length - 1 ) );
                                shortestDelay = Math.min( shortestDelay, 3 + retryDelays[index] );
                            }
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                    else
                    {
                        AutoResizeTextView txtFileStatus = new AutoResizeTextView( this );
                        txtFileStatus.setSingleLine();
                        txtFileStatus.setGravity( Gravity.CENTER );
                        txtFileStatus.setText( AppPrefs.getStatusText( fileDetail.status ) );
                        txtFileStatus.setLayoutParams( itemParams );
                        layoutFileStatusList.addView( txtFileStatus );
                    }
                }
            }
            else
            {
                // Sent groups with a page count show two cells: the count, singular for one page,
                // and the formatted date.
                if (FaxNumberUtil.isEqual( group.status, "SENT" ) && group.pageCount > 0)
                {
                    AutoResizeTextView txtFileStatus = new AutoResizeTextView( this );
                    txtFileStatus.setSingleLine();
                    txtFileStatus.setGravity( Gravity.CENTER );
                    if (group.pageCount > 1)
                    {
                        txtFileStatus.setText( group.pageCount + " pages" );
                    }
                    else
                    {
                        txtFileStatus.setText( group.pageCount + " page" );
                    }
                    txtFileStatus.setLayoutParams( itemParams );
                    layoutFileStatusList.addView( txtFileStatus );
                    txtFileStatus = new AutoResizeTextView( this );
                    txtFileStatus.setSingleLine();
                    txtFileStatus.setGravity( Gravity.CENTER );
                    txtFileStatus.setText( dateStr );
                    txtFileStatus.setLayoutParams( itemParams );
                    layoutFileStatusList.addView( txtFileStatus );
                }
                if (FaxNumberUtil.isEqual( group.status, "BILLING" ))
                {
                    txtStatus.setText( group.statusText + " Need " + group.creditsNeeded + " credits" );
                }
                if (FaxNumberUtil.isEqual( group.status, "SENDING" ) || FaxNumberUtil.isEqual( group.status, "REATTEMPT" ))
                {
                    ProgressBar progress;
                    progress = new ProgressBar( this, null, android.R.attr.progressBarStyleSmall );
                    progress.setLayoutParams( itemParams );
                    layoutFileStatusList.addView( progress );
                }
            }
            
            // Base refresh delays in seconds by status: SETUP 10, QUEUED and PARTREADY 5, SENDING
            // 15, REATTEMPT 30, BILLING 60. Other statuses add no refresh.
            int delay = 0;
            boolean clickable = true;
            boolean clickToStop = false;
            // SENT, FAILED and CANCEL rows are the only ones left without a click listener. Any
            // other status, including unrecognised ones, stays clickable.
            if (FaxNumberUtil.isEqual( group.status, "SENT" ))
            {
                clickable = false;
            }
            else if (FaxNumberUtil.isEqual( group.status, "FAILED" ) || FaxNumberUtil.isEqual( group.status, "CANCEL" ))
            {
                clickable = false;
            }
            else if (FaxNumberUtil.isEqual( group.status, "SETUP" ))
            {
                delay = 10;
                clickToStop = true;
                clickable = true;
            }
            else if (FaxNumberUtil.isEqual( group.status, "QUEUED" ))
            {
                delay = 5;
            }
            else if (FaxNumberUtil.isEqual( group.status, "PARTREADY" ))
            {
                delay = 5;
            }
            else if (FaxNumberUtil.isEqual( group.status, "SENDING" ))
            {
                delay = 15;
            }
            else if (FaxNumberUtil.isEqual( group.status, "REATTEMPT" ))
            {
                delay = 30;
            }
            else if (FaxNumberUtil.isEqual( group.status, "INVALIDRECIPIENT" ) || FaxNumberUtil.isEqual( group.status, "BLOCKEDRECIPIENT" )
                    || FaxNumberUtil.isEqual( group.status, "INVALIDFILE" ) || FaxNumberUtil.isEqual( group.status, "FILENOTFOUND" ))
            {
                // no automatic refresh for these
            }
            else if (FaxNumberUtil.isEqual( group.status, "BILLING" ))
            {
                delay = 60;
            }
            if (delay > 0)
            {
                int index = Math.max( 0, Math.min( retryIndex, retryDelays.length - 1 ) );
                // The backoff from retryDelays is added, and the smallest total across all groups
                // wins. For example, at retryIndex 8 a SENDING group gives 15 + 10 = 25 and a
                // QUEUED group gives 5 + 10 = 15, so refreshDelay becomes 15.
                shortestDelay = Math.min( shortestDelay, delay + retryDelays[index] );
            }
            jobList.addView( rowView );
            if (clickToStop || clickable)
            {
                rowView.setOnClickListener( this );
            }
        }
        if (shortestDelay < 999999)
        {
            this.refreshDelay = shortestDelay;
        }
        else
        {
            this.refreshDelay = 0;
        }
        lastRefreshMillis = new Date().getTime();
        scheduleRefresh();
    }
    
    /**
     * Uses the application context, so the toast is not tied to this activity's window.
     */
    @Override
    public void showToast( String text )
    {
        Toast.makeText( getApplicationContext(), text, Toast.LENGTH_LONG ).show();
    }
    
    @Override
    public void addMenuItems( Menu menu )
    {
    }
    
    @Override
    public boolean isStatusPage()
    {
        return true;
    }
    
    /**
     * Resets the backoff, so the next refreshes use the shortest delays again.
     */
    @Override
    public void refreshNow()
    {
        retryIndex = 0;
        refreshJobs( true, 0 );
    }
    
    /**
     * "later" sets a date 7 days ahead. Any other response is stored and always saved. "later" is
     * saved only in user context.
     */
    protected void saveRatingResponse( String rateResponse, boolean isInUserContext )
    {
        try
        {
            AppPrefs prefs = new AppPrefs( this );
            boolean saveChanges = isInUserContext;
            if (rateResponse.equals( "later" ))
            {
                // ask again in 7 days
                prefs.setRateLaterDate( new Date( new Date().getTime() + DateUtils.WEEK_IN_MILLIS ) );
                prefs.setAskForRating( false );
            }
            else
            {
                prefs.setRateResponse( rateResponse );
                if (rateResponse.equals( "rate" ))
                {
                    // navigate to google play store faxfile page
                    Intent storeIntent = new Intent( Intent.ACTION_VIEW );
                    // Tries the Play Store app URI first. If no activity takes it, the https store
                    // page is tried, and only if both fail is the error toast shown.
                    storeIntent.setData( Uri.parse( "market://details?id=" + getPackageName() ) );
                    if (!tryStartActivity( storeIntent ))
                    {
                        // fall back to the web page
                        storeIntent.setData( Uri.parse( "https://play.google.com/store/apps/details?id=" + getPackageName() ) );
                        if (!tryStartActivity( storeIntent ))
                        {
                            Toast.makeText( this, getString( R.string.error_no_google_play ), Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                saveChanges = true;
            }
            if (saveChanges)
            {
                prefs.save();
            }
        }
        catch (Exception ex)
        {
            Log.e( "JobStatus", "exception while saving rating response", ex );
        }
    }
    
    /**
     * Posts a refresh refreshDelay seconds from now unless an earlier one is already pending. In
     * that case it returns and leaves refreshDelay unchanged. For example, with a refresh pending
     * at now + 5 s, a 10 s request is skipped, while a 2 s request posts another runnable and
     * moves scheduledRefreshTime to now + 2 s.
     */
    public void scheduleRefresh()
    {
        if (refreshDelay > 0)
        {
            long when = new Date().getTime() + refreshDelay * 1000;
            if (scheduledRefreshTime != 0 && when > scheduledRefreshTime)
            {
                return;
            }
            scheduledRefreshTime = when;
            Runnable runnable = new RefreshRunnable( this, when );
            handler.postDelayed( runnable, refreshDelay * 1000 );
            // Clearing the delay stops a second call from posting the same refresh again.
            refreshDelay = 0;
        }
    }
    
    @Override
    public void onBackPressed()
    {
        finish();
    }
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.job_status );
        AppPrefs.logEvent( this, "status page" );
        startJobButton = (Button) findViewById( R.id.start_job_button );
        startJobButton.setOnClickListener( this );
        // scheduleRefresh posts to this handler, so it must not run before onCreate.
        handler = new Handler();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        unregisterReceiver( statusReceiver );
    }
    
    /**
     * Asks for a refresh in 2 seconds, which is skipped if an earlier one is already pending.
     */
    @Override
    public void onRefreshRequested()
    {
        refreshDelay = 2;
        scheduleRefresh();
        
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction( "com.alsaro.faxfile.refresh.status" );
        registerReceiver( statusReceiver, filter );
    }
    
    @Override
    public void onClick( View v )
    {
        // The start-job button opens a new job and closes this screen.
        if (v == startJobButton)
        {
            startNewJob();
            finish();
        }
        else
        {
            Object tag = v.getTag();
            if (tag instanceof JobGroup)
            {
                JobGroup group = (JobGroup) tag;
                String id = null;
                // The dialogs act on the job id of the group's first entry. That id is null if the
                // group has no entries.
                if (group.entries.size() > 0)
                {
                    id = group.entries.get( 0 ).jobId;
                }
                if (FaxNumberUtil.isEqual( group.status, "SENT" ))
                {
                }
                else if (FaxNumberUtil.isEqual( group.status, "BILLING" ))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder( this );
                    builder.setMessage( R.string.job_status_clicked_title );
                    builder.setPositiveButton( R.string.buy_credits, new BuyCreditsListener( this ) );
                    builder.setNeutralButton( R.string.stop_fax, new StopFaxNeutralListener( this, id ) );
                    builder.setNegativeButton( R.string.do_nothing, new DoNothingListener( this ) );
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder( this );
                    builder.setMessage( R.string.stop_fax_transmission );
                    builder.setNegativeButton( R.string.stop_fax, new StopFaxListener( this, id ) );
                    builder.setPositiveButton( R.string.continue_fax, new ContinueFaxListener( this ) );
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }
    
    /**
     * refreshJobs starts a background load, and rebuildJobList draws the stored history right away
     * so that the screen is not empty meanwhile.
     */
    @Override
    protected void onStart()
    {
        visible = true;
        refreshDelay = 0;
        refreshJobs( true, 0 );
        rebuildJobList();
        super.onStart();
    }
    
    @Override
    protected void onStop()
    {
        visible = false;
        super.onStop();
    }
    
    /**
     * After rebuildJobList's own call, this scheduleRefresh posts nothing new, because
     * refreshDelay is then 0 or an earlier refresh is already pending. ratingAsked limits the
     * review and rating flow to once per activity instance.
     */
    public void refreshAndCheckSetup()
    {
        synchronized (this)
        {
            rebuildJobList();
            scheduleRefresh();
            retryIndex++;
        }
        AppPrefs prefs = new AppPrefs( this );
        if (prefs.shouldAskForRating())
        {
            if (!ratingAsked)
            {
                ratingAsked = true;
                // If a review value is already stored, the rating dialog is offered outside user
                // context, so nothing is saved on its early returns. Otherwise the review is
                // marked "asked" and LoadSetupTask runs.
                if (prefs.getReview().length() > 0)
                {
                    maybeAskForRating( false );
                }
                else
                {
                    prefs.setReview( "asked" );
                    new LoadSetupTask( this ).execute( "" );
                }
            }
        }
        else
        {
            // Stores a lastsaved date only the first time, saving prefs just then.
            if (prefs.getDate( "lastsaved" ) == null)
            {
                prefs.setDate( "lastsaved", new Date() );
                prefs.save();
            }
        }
    }
    
    /**
     * The stored review is passed to maybeAskForRating in user context, so the rating dialog
     * appears only for "love". For any other rating, its finally block saves prefs. Only "like"
     * shows a thank-you toast.
     */
    protected void saveRating( String rating )
    {
        AppPrefs prefs = new AppPrefs( this );
        prefs.setReview( rating );
        if (rating.equals( "like" ))
        {
            Toast.makeText( this, "Thank you!", Toast.LENGTH_LONG ).show();
        }
        else if (rating.equals( "poor" ))
        {
        }
        else if (rating.equals( "hate" ))
        {
        }
        maybeAskForRating( true );
    }
    
    public void onStatusUpdate()
    {
        
    }
}
