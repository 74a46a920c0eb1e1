/*
 * Builds a three-row drawer adapter from string resources and maps a chosen row position back to
 * one of three BaseActivity calls, so the label order and the case numbers must stay in step.
 */
package com.alsaro;

import android.widget.ArrayAdapter;

import com.alsaro.faxfile.R;

/**
 * The drawer list: the base's screens that no other screen opens.
 */
public class MainMenu extends ArrayAdapter<String> {
    private final BaseActivity activity;

    public MainMenu(BaseActivity activity) {
        // Adding or reordering a label here needs the same change in onItemSelected's cases.
        super(activity, android.R.layout.simple_list_item_1, new String[] {
                activity.getString(R.string.appbase_drawer_fax_status),
                activity.getString(R.string.appbase_drawer_billing_history),
                activity.getString(R.string.appbase_drawer_account_setup) });
        this.activity = activity;
    }

    /**
     * Positions follow the order of the labels above.
     */
    public void onItemSelected(int position) {
        // A position outside 0 to 2 matches no case and does nothing.
        switch (position) {
            case 0:
                activity.openFaxStatus();
                break;
            case 1:
                activity.openBillingHistory();
                break;
            case 2:
                activity.startAccountSetup();
                break;
        }
    }
}
