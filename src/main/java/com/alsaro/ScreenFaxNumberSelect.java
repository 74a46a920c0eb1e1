/*
 * Lists a contact's phone numbers so the user can choose one to fax. The contact comes from saved
 * state or from the "contact" intent extra. A missing contact or inflater cancels the screen.
 * Tapping a row marks that number on the contact and returns the whole contact as the result, and
 * back cancels.
 */
package com.alsaro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsaro.faxfile.ContactInfo;
import com.alsaro.faxfile.R;
import com.alsaro.faxfile.DialingRule;

import java.util.List;

public class ScreenFaxNumberSelect extends BaseActivity {

    /**
     * Saved in onSaveInstanceState, so a recreated screen shows the same contact.
     */
    private ContactInfo contact;

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen_fax_number_select);

        try {
            // Saved state takes priority over the intent, so a recreated screen restores the
            // contact it saved.
            if (savedInstanceState != null) {
                contact = (ContactInfo) savedInstanceState.getSerializable("contact");
            } else {
                contact = (ContactInfo) getIntent().getSerializableExtra("contact");
            }
        } catch (Exception ex) {
            // a missing contact is handled below
        }

        // Both a missing extra and a failed read end here with RESULT_CANCELED.
        if (contact == null) {
            AppLogger.logError(this, "Unable to show contact list, contact is null");
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        LinearLayout listLayout = findViewById(R.id.listlayout);

        FaxApp faxApp = FaxApp.getInstance();
        List<DialingRule> priceList = faxApp.getPriceList();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            AppLogger.logError(this, "Unable to show contact list, layoutInflator is null");
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        // One row per phone number, with numbers formatted using the price list rules.
        for (final ContactInfo.PhoneNumber phone : contact.phonelist) {
            View view = inflater.inflate(R.layout.fax_number_select_item, listLayout, false);
            TextView faxType = view.findViewById(R.id.faxtype);
            TextView faxNumber = view.findViewById(R.id.faxnumber);

            faxType.setText(phone.label + ":");
            faxNumber.setText(DialingRule.formatForDisplay(phone.number, priceList));

            listLayout.addView(view);
            view.setOnClickListener((v) ->{
                // The chosen number is recorded on the contact itself, and the whole contact is
                // returned under "contact".
                contact.selectNumber(phone);
                Intent data = new Intent();
                data.putExtra("contact", contact);
                setResult(Activity.RESULT_OK, data);
                finish();
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        saveInstanceState.putSerializable("contact", contact);
    }
}
