/*
 * Shows per-country fax prices in a list that reads straight from the prices field. Each resume
 * fetches the price list quietly, and a refresh from the options fetches it again behind a loading
 * dialog. A successful fetch calls setPrices, which keeps only entries with a non-empty
 * missingDigits value, sorts them, and notifies the adapter. A loading label stays visible for as
 * long as the filtered list is empty.
 */
package com.alsaro;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import com.alsaro.faxfile.R;
import com.alsaro.faxfile.DialingRule;
import com.alsaro.view.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScreenPriceList extends BaseActivity {

    /**
     * The adapter holds this same list, so setPrices edits it in place and then calls
     * notifyDataSetChanged instead of creating a new adapter.
     */
    private ArrayList<DialingRule> prices = new ArrayList<DialingRule>();

    /**
     * Shared by every row: each time an accessibility event is populated for a row, the row's
     * clickable and long-clickable flags are cleared.
     */
    private static AccessibilityDelegateCompat nonClickableDelegate = new AccessibilityDelegateCompat() {
        @Override
        public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            host.setClickable(false);
            host.setLongClickable(false);
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen_price_list);
        AppLogger.logInfo(this, "prices page");

        ListView listView = findViewById(R.id.pricelist);
        listView.setAdapter(new PriceListAdapter(this, R.layout.price_list_item, prices));

        updateLoadingVisibility();
    }

    @Override
    protected void onResume() {
        // Fetches without a dialog on every resume, so returning to the screen refreshes prices
        // quietly.
        fetchPrices(false);
        super.onResume();
    }

    private void fetchPrices(boolean showDialog) {
        LoadingDialog loadingDialog = showDialog ? new LoadingDialog(this, "fetching prices") : null;
        PriceList.fetchPriceList(showDialog, response -> {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            if (!response.success) {
                // A failed fetch with an empty message gives no feedback, and the previous list
                // stays on screen.
                if (response.message.length() > 0) {
                    showMessage(response.message);
                }
                return;
            }
            setPrices(FaxApp.getInstance().getPriceList());
        });
    }

    @Override
    public void refreshOptions() {
        fetchPrices(true);
    }
    
    static class PriceListAdapter extends ArrayAdapter<DialingRule> {
    	private LayoutInflater inflater;

        PriceListAdapter(Context context, int listItemResId, ArrayList<DialingRule> prices) {
            super(context, listItemResId, prices);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Inflates a row only when no recycled view is passed in, then fills the prefix, country
         * and missingDigits columns; the credits text is also read out as "N credits per page".
         */
        public View getView(final int position,  View convertView, ViewGroup parent) {
            DialingRule price =  getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.price_list_item, parent,false);
            }

            if (convertView == null) {
                convertView = new View(parent.getContext());
                price = null;
            }
            ViewCompat.setAccessibilityDelegate(convertView, nonClickableDelegate);
            if (price == null) {
                return convertView;
            }

            TextView countryCodeView = convertView.findViewById(R.id.countrycode);
            TextView countryView = convertView.findViewById(R.id.country);
            TextView creditsView = convertView.findViewById(R.id.credits);

            countryCodeView.setText(price.dialPrefix);
            countryView.setText(price.countryName);
            creditsView.setText(price.missingDigits);
            creditsView.setContentDescription(price.missingDigits + " credits per page");

            return convertView;
        }
    }
    
    @Override
    public boolean shouldShowRefresh() {
    	return true;
    }
    
    /**
     * Rebuilds the list from the fetched rules, dropping any rule whose missingDigits is empty.
     */
    public void setPrices(List<DialingRule> list) {
    	prices.clear();
        for (DialingRule price : list) {
            if (price.missingDigits.length() > 0) {
                prices.add(price);
            }
        }
        Collections.sort(prices, (lhs, rhs) -> {
            // When either side is +1, only the prefixes are compared. Example: +1 against +44
            // compares the characters '1' and '4', so +1 sorts first. All other pairs are sorted
            // by country name and then by prefix.
            if (lhs.dialPrefix.equals("+1") || rhs.dialPrefix.equals("+1")) {
                return lhs.dialPrefix.compareTo(rhs.dialPrefix);
            }
            int nameSort = lhs.countryName.compareTo(rhs.countryName);
            if (nameSort != 0) {
                return nameSort;
            }
            return lhs.dialPrefix.compareTo(rhs.dialPrefix);
        });
        ((ArrayAdapter<?>) ((ListView) findViewById(R.id.pricelist)).getAdapter()).notifyDataSetChanged();

        updateLoadingVisibility();
    }

    /**
     * Toggles the loading label on whether the list is empty, so it also stays visible when a
     * fetch succeeds but every rule is filtered out.
     */
    public void updateLoadingVisibility() {
    	TextView loadingView = this.findViewById(R.id.loading);
        loadingView.setVisibility(prices.size() == 0 ? View.VISIBLE : View.GONE);
    }
}
