/*
 * Lets the user pick one of a contact's fax numbers. The ContactData comes from saved state or the
 * launching intent. Each ContactNumber gets an inflated row showing its type and its number
 * formatted with the stored fax codes, plus a FaxChoiceClickListener for taps. Back ends with
 * RESULT_CANCELED, and the contact is saved so a recreated activity rebuilds the same list.
 */
package com.alsaro.faxfile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsaro.faxfile.AppPrefs;
import com.alsaro.faxfile.R;
import com.alsaro.faxfile.util.ContactData;
import com.alsaro.faxfile.util.ContactNumber;
import com.alsaro.faxfile.util.FaxNumberUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class SelectFaxNumberActivity extends Activity
{
	ContactData contact;
	private LinearLayout listLayout;
	
	@Override
	public void onBackPressed()
	{
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_fax_number);
		try {
			// Saved state comes first, so a recreated activity uses the contact it last had. Any
			// exception here is ignored and leaves contact unset.
			if (savedInstanceState != null) {
				contact = (ContactData) savedInstanceState.getSerializable("contact");
			} else {
				contact = (ContactData) getIntent().getExtras().get("contact");
			}
		} catch (Exception e) {}
		
		listLayout = (LinearLayout) findViewById(R.id.listlayout);

		AppPrefs prefs = new AppPrefs(this);
	  ArrayList faxCodes = prefs.getFaxCodes();
	  LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		Iterator i = contact.numbers.iterator();
	  while (i.hasNext()) {
    	ContactNumber contactNumber = (ContactNumber) i.next();
    	// Each row is inflated with no parent and added in the order of contact.numbers.
    	View view = inflater.inflate(R.layout.select_fax_number_fax_choice, null);
    	TextView faxtypelabel = (TextView) view.findViewById(R.id.faxtype);
    	TextView faxnumberlabel = (TextView) view.findViewById(R.id.faxnumber);
    	faxtypelabel.setText(contactNumber.type+":");
    	faxnumberlabel.setText(FaxNumberUtil.formatNumber(contactNumber.number, faxCodes));
    	listLayout.addView(view);
  	  view.setOnClickListener(new FaxChoiceClickListener(this, contactNumber));
    }
	  
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("contact", contact);
	}
	
}
