/*
 * Shows two lists on one screen: recent fax jobs and recent purchases. onCreate first shows
 * whatever lists FaxApp has cached. loadHistory then fetches both from the server, one after the
 * other, caches them and hands them to onHistoryLoaded, which stores them in the two fields and
 * calls refreshViews. refreshViews picks a loading, empty or filled state for each section from
 * its field and builds the rows with renderFaxJobs and renderPurchases. formatDate turns a server
 * UTC date into a short label for each row.
 */
package com.alsaro;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsaro.faxfile.DialingRule;
import com.alsaro.faxfile.FaxRecipientInfo;
import com.alsaro.faxfile.R;
import com.alsaro.util.AppUtil;
import com.alsaro.view.LoadingDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScreenBillingHistory extends BaseActivity
{
    /**
     * A null value means not yet loaded and shows the loading text. An empty list shows the empty
     * message.
     */
    private ArrayList<FaxRecipientInfo> recentFaxJobs;
    private ArrayList<FaxRecipientInfo> recentPurchases;

    /**
     * Rebuilds every row from scratch, so calling it again with new data does not duplicate rows.
     * Each row takes its date from recipientFax, its credit cost from recipientCompany, its page
     * count from recipientPhone, and its number from recipientEmail, formatted with the current
     * price list rules.
     */
    private void renderFaxJobs(LinearLayout view, ArrayList<FaxRecipientInfo> jobs)
    {
        view.removeAllViews();

        List<DialingRule> rules = FaxApp.getInstance().getPriceList();

        for (FaxRecipientInfo info : jobs)
        {
            View item = LayoutInflater.from(this).inflate(R.layout.billing_history_fax_item, view, false);
            if(item == null)
                continue;

            TextView billDate = item.findViewById(R.id.faxdate);
            TextView billCost = item.findViewById(R.id.faxcost);
            TextView pageCount = item.findViewById(R.id.faxpages);
            TextView recipient = item.findViewById(R.id.recipient);

            billDate.setText(formatDate(info.recipientFax));
            billCost.setText(getString(R.string.credits_with_amount, AppUtil.toInt(info.recipientCompany)));
            // A count of exactly 1 uses the singular string, and every other count uses the amount
            // string.
            if(AppUtil.toInt(info.recipientPhone) == 1)
                pageCount.setText(getString(R.string.pages_single_page));
            else
                pageCount.setText(getString(R.string.pages_with_amount, AppUtil.toInt(info.recipientPhone)));
            recipient.setText(DialingRule.formatForDisplay(info.recipientEmail, rules));

            view.addView(item);
        }
    }

    /**
     * Rebuilds rows the same way as renderFaxJobs, with only a date and a credit amount per row.
     */
    private void renderPurchases(LinearLayout view, ArrayList<FaxRecipientInfo> purchases)
    {
        view.removeAllViews();

        for (FaxRecipientInfo info : purchases)
        {
            View item = LayoutInflater.from(this).inflate(R.layout.billing_history_purchase_item, view, false);
            if(item == null)
                continue;

            TextView billDate = item.findViewById(R.id.billdate);
            TextView billCredits = item.findViewById(R.id.billcredits);

            billDate.setText(formatDate(info.recipientFax));
            billCredits.setText(getString(R.string.credits_with_amount, AppUtil.toInt(info.recipientCompany)));

            view.addView(item);
        }
    }

    /**
     * Fresh lists are created for each load and passed both to the requests and to
     * onHistoryLoaded, so the screen shows exactly the lists the requests worked on.
     */
    private void loadHistory()
    {
        final LoadingDialog dlgLoading = new LoadingDialog(this, "loading");

        final ArrayList<FaxRecipientInfo> jobs = new ArrayList<>();
        final ArrayList<FaxRecipientInfo> purchases = new ArrayList<>();
        // The second request starts only after the first succeeds, so a failure in either one
        // dismisses the dialog exactly once and the cache is never left with purchases but no jobs.
        PriceList.fetchBillingHistory(jobs, false, true, 5, 180, (jobsResponse) ->
        {
            if(!jobsResponse.success)
            {
                dlgLoading.dismiss();
                onHistoryLoaded(false, jobs, purchases, jobsResponse.message);
                return;
            }

            // Jobs are cached before purchases are fetched, so a later purchases failure still leaves
            // fresh jobs for the next onCreate.
            FaxApp.setCachedJobs(jobs);

            PriceList.fetchBillingHistory(purchases, true, false, 5, 180, (purchasesResponse) ->
            {
                dlgLoading.dismiss();

                if(!purchasesResponse.success)
                {
                    onHistoryLoaded(false, jobs, purchases, purchasesResponse.message);
                    return;
                }

                FaxApp.setCachedGroups(purchases);
                onHistoryLoaded(true, jobs, purchases, "");
            });
        });
    }

    /**
     * Picks a shorter label for newer dates. With now at noon, a date earlier the same day gives
     * Today, 2 days ago gives the weekday name, 30 days ago gives MM-dd, and 200 days ago in the
     * same calendar year still gives MM-dd. A date more than 90 days old from an earlier year
     * gives yyyy-MM-dd, and an unparsable date gives an empty string.
     */
    public static String formatDate(String appDate)
    {
        Date now = new Date();
        Date date = AppUtil.parseUtcDate(appDate);

        if(date == null)
            return "";

        // DAY_IN_MILLIS is a long, so the 90-day span (7,776,000,000 ms) does not overflow int.
        if(date.getTime() + 3 * DateUtils.DAY_IN_MILLIS > now.getTime())
        {
            // Comparing yyyyMMdd strings tests the calendar day, not a 24-hour span, so a date
            // from late yesterday shows its weekday.
            if(AppUtil.objectsEqual(AppUtil.formatDate(date, "yyyyMMdd"), AppUtil.formatDate(now, "yyyyMMdd")))
                return "Today";

            return AppUtil.formatDate(date, "EEEE");
        }
        else if(date.getTime() + 90 * DateUtils.DAY_IN_MILLIS > now.getTime())
        {
            return AppUtil.formatDate(date, "MM-dd");
        }
        else if(AppUtil.objectsEqual(AppUtil.formatDate(date, "yyyy"), AppUtil.formatDate(now, "yyyy")))
        {
            return AppUtil.formatDate(date, "MM-dd");
        }

        return AppUtil.formatDate(date, "yyyy-MM-dd");
    }

    /**
     * The refresh action reloads both lists from the server.
     */
    @Override
    public void refreshOptions()
    {
        loadHistory();
    }

    @Override
    public boolean shouldShowRefresh()
    {
        return true;
    }

    /**
     * Each section has three states, chosen from its field. Only the filled state builds rows, so
     * the loading and empty states hide old rows rather than removing them.
     */
    public void refreshViews()
    {
        TextView recentInfo = findViewById(R.id.recent_fax_jobs_loading);
        TextView emptyInfo = findViewById(R.id.no_recent_fax_jobs);
        LinearLayout faxList = findViewById(R.id.recent_fax_jobs_list);
        if(recentFaxJobs == null)
        {
            recentInfo.setVisibility(View.VISIBLE);
            emptyInfo.setVisibility(View.GONE);
            faxList.setVisibility(View.GONE);
        }
        else if(recentFaxJobs.size() == 0)
        {
            recentInfo.setVisibility(View.GONE);
            emptyInfo.setVisibility(View.VISIBLE);
            faxList.setVisibility(View.GONE);
        }
        else
        {
            renderFaxJobs(faxList, recentFaxJobs);

            recentInfo.setVisibility(View.GONE);
            emptyInfo.setVisibility(View.GONE);
            faxList.setVisibility(View.VISIBLE);
        }


        recentInfo = findViewById(R.id.recent_purchases_loading);
        emptyInfo = findViewById(R.id.no_recent_purchases);
        LinearLayout purchaseList = findViewById(R.id.recent_purchases_list);
        if(recentPurchases == null)
        {
            recentInfo.setVisibility(View.VISIBLE);
            emptyInfo.setVisibility(View.GONE);
            purchaseList.setVisibility(View.GONE);
        }
        else if(recentPurchases.size() == 0)
        {
            recentInfo.setVisibility(View.GONE);
            emptyInfo.setVisibility(View.VISIBLE);
            purchaseList.setVisibility(View.GONE);
        }
        else
        {
            renderPurchases(purchaseList, recentPurchases);

            recentInfo.setVisibility(View.GONE);
            emptyInfo.setVisibility(View.GONE);
            purchaseList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_billing_history);

        AppLogger.logInfo(this, "billhist page");

        this.recentFaxJobs = FaxApp.getCachedJobs();
        this.recentPurchases = FaxApp.getCachedGroups();
        refreshViews();

        // A fresh launch always reloads. A recreated screen reloads only if either cache is
        // missing; otherwise it keeps the cached lists and makes no network call.
        if(savedInstanceState == null || recentFaxJobs == null || recentPurchases == null)
            loadHistory();
    }

    /**
     * On failure the previous lists stay on screen and only the error is shown, even when the jobs
     * request succeeded and its result was cached.
     */
    public void onHistoryLoaded(boolean success, ArrayList<FaxRecipientInfo> jobs, ArrayList<FaxRecipientInfo> purchases, String error)
    {
        if(!success)
        {
            showMessage(error);
            return;
        }

        this.recentFaxJobs = jobs;
        this.recentPurchases = purchases;
        refreshViews();
    }
}
