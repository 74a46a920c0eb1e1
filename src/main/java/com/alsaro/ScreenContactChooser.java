package com.alsaro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsaro.faxfile.ContactInfo;
import com.alsaro.faxfile.R;

import status.FaxStatus;

import java.util.List;

public class ScreenContactChooser extends BaseActivity {
    private ContactInfo contact;

    private void selectNumber (ContactInfo.PhoneNumber phone, View view) {
        // The chosen number is recorded on the contact itself, and the whole contact goes back to
        // the caller under the key "contact".
        contact.select(phone);

        Intent intent = new Intent();
        intent.putExtra("contact", contact);
        setResult(RESULT_OK, intent);

        finish();
    }

    // Exit handler
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    // Called when the activity is first created.
    @SuppressLint("SetTextI18n")  // Label text is built by concatenation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_fax_number_select);

        // Contact info
        try {
            // After recreation such as rotation, the saved bundle holds the contact, so it takes
            // priority over the launching intent's extra.
            if (savedInstanceState != null) {
                contact = (ContactInfo) savedInstanceState.getSerializable("contact");
            } else {
                contact = (ContactInfo) getIntent().getSerializableExtra("contact");
            }
        } catch (Exception ex) {
            // Just incase the above "getSerializableExtra" blows up and we continue on
        }

        // Covers both a missing extra and a failed cast; the caller then sees RESULT_CANCELED
        // instead of a crash.
        if (contact == null) {
            Logger.error(this, "Unable to show contact list, contact is null");
            setResult(RESULT_CANCELED);
            finish();
            return; // Fall out of the onCreate()
        }

        // Setup the views
        LinearLayout listLayout = findViewById(R.id.listlayout);

        // Cache our list of faxnumber statuses for each button creation
        List<FaxStatus> statuses = FaxApplication.getContext().getStatuses();

        // Get an inflator for buttons
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            Logger.error(this, "Unable to show contact list, layoutInflator is null");
            setResult(RESULT_CANCELED);
            finish();
            return; // Fall out of the onCreate()
        }

        // One entry per phone number of the contact
        for (ContactInfo.PhoneNumber phone: contact.phonelist) {
            // Passing false lets the row take layout parameters from the parent while being added
            // explicitly below.
            View v = inflater.inflate(R.layout.fax_number_select_item, listLayout, false);

            TextView label = v.findViewById(R.id.faxtype);
            TextView number = v.findViewById(R.id.faxnumber);

            label.setText(phone.label + ":");
            number.setText(FaxStatus.describe(phone.number, statuses));

            listLayout.addView(v);
            // Each lambda captures its own phone, so a tap returns exactly that number.
            v.setOnClickListener((View view) -> selectNumber(phone, view));
        }
    }

    // Capture the last contact information to recreate the previous screen on resume, such as rotation details
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The same key "contact" is read back in onCreate when recreated.
        savedInstanceState.putSerializable("contact", contact);
    }
}
