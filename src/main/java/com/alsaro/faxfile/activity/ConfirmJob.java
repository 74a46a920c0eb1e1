package com.alsaro.faxfile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alsaro.faxfile.AppPrefs;
import com.alsaro.faxfile.CreditsAccount;
import com.alsaro.faxfile.FaxContact;
import com.alsaro.faxfile.FaxFile2;
import com.alsaro.faxfile.FaxJob;
import com.alsaro.faxfile.FaxRecipient;
import com.alsaro.faxfile.R;
import com.alsaro.faxfile.base.BaseActivity;
import com.alsaro.faxfile.util.ConnectionMonitor;
import com.alsaro.faxfile.util.FaxNumberUtil;
import com.alsaro.faxfile.util.SpeedEstimate;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Confirmation screen for a fax job: shows sender, files, recipients, cost and estimated upload
 * time, and starts sending only when sender name, sender fax and credits are all present.
 */
public class ConfirmJob extends BaseActivity implements android.view.View.OnClickListener {

 private FaxJob faxJob;
 private TextView fromNameField;
 private TextView fromFaxField;
 private Button editNameFaxButton;
 private TextView jobCostLabel;
 private TextView jobCostField;
 private TextView extraPagesField;
 private TextView creditsField;
 private TextView lowCreditsWarning;
 private TextView transferTimeWarning;
 private Button buyCreditsButton;
 private Button sendButton;
 private boolean sending;

 /**
  * Set once in onCreate from the recipients and file count; refreshSummary compares the credit
  * balance against it.
  */
 private int totalCost = 0; //calculated in onCreate
 /**
  * Sum of file sizes in bytes, set in onCreate and used by refreshSummary for the transfer time
  * estimate.
  */
 private long totalSize = 0; //calculated in onCreate
 
 private void openSettings() {
  startActivityForResult(new Intent(this, SettingsDialog.class), 0);
 }
 
 /**
  * refresh the summary area based on latest file and credits information
  */
 @Override public void refreshSummary() {
	 
	 //load settings
	  AppPrefs prefs = new AppPrefs(this);
	  // Contacts let formatNumber show the sender number the same way recipient numbers are shown.
	  ArrayList<FaxContact> contacts = prefs.getContacts(); //needed to format numbers
	  String fromName = prefs.getString("fromname", "").trim();
	  String fromFax = prefs.getString("fromfax", "").trim();
	  
	  // Any failed check below clears this, and the send button is enabled only if it stays true.
	  boolean settingsValid = true;
	  
	  //check from name
	  if (fromName.length()<1) {
	   // The placeholder is only for display; settingsValid being false keeps the send button
	   // disabled.
	   fromName="<missing name>";
	   settingsValid = false;
	  }
	  
	  //check from number
	  if (fromFax.length()<1) {
	   fromFax="<missing fax #>";
	   settingsValid = false;
	  }

	  //show from values
	  fromNameField.setText(fromName);
	  fromFaxField.setText(FaxNumberUtil.formatNumber(fromFax, contacts));
	  
	  //update credits
	  int credits = prefs.getCredits();
	  creditsField.setText(""+credits);
	  // Too few credits disables send, so a job is never started that the balance cannot cover.
	  if (credits<totalCost) {
		  lowCreditsWarning.setVisibility(View.VISIBLE);
		  settingsValid = false;
	  } else {
	   lowCreditsWarning.setVisibility(View.GONE);
	  }
	  
	  //update send button
	  sendButton.setEnabled(settingsValid);
	  
	  //update estimated transfer time
	  try {
   // Any exception from the speed estimate hides the time warning instead of breaking the screen.
   ConnectionMonitor monitor = new ConnectionMonitor(this);
   SpeedEstimate speed = monitor.getSpeedEstimate();
   long lowSeconds=0;
   long highSeconds=0;
   if(speed!=null) {
    // Rates are divided by 10 and 20 before use as bytes per second. For example, a lowRate of
    // 100000 gives 10000 bytes per second, so a 3000000 byte job takes 300 seconds, which is 5
    // minutes.
    long lowBytesPerSecond = speed.lowRate/10;
    long highBytesPerSecond = speed.highRate/20;
    // A zero rate leaves the seconds at 0, which avoids dividing by zero and shows no message.
    if(lowBytesPerSecond>0) lowSeconds = totalSize/lowBytesPerSecond;
    if(highBytesPerSecond>0) highSeconds  = totalSize/highBytesPerSecond;
   }
   long lowMinutes = lowSeconds / 60;
   // Adding 45 seconds rounds the high estimate up once it passes 15 seconds into a minute. For
   // example, 75 seconds becomes (75+45)/60, which is 2 minutes.
   long highMinutes = (highSeconds + 45) / 60; //add 45 seconds before converting to minutes
   
   String message=null;
   
   // Quick jobs, under 1 minute at best and under 5 minutes at worst, get no message at all.
   if(lowMinutes<1) {
    if(highMinutes<5) {
     //no message, it should be pretty quick
    } else {
     //up to x min
     message = "Based on your current connection and file selection, we estimate it may take up to "+highMinutes+" minutes to transfer your files.";
    }
   } else if(lowMinutes==highMinutes) {
    message = "Based on your current connection and file sizes, we estimate it may take around "+highMinutes+" minutes to transfer your files.";
   } else {
    message = "Based on your current connection and file selection, we estimate it may take between "+lowMinutes+" and "+highMinutes+" minutes to transfer your files.";
   }
   
   // If message is non-null, speed was non-null, because without a speed estimate both minute
   // values are 0.
   if(message!=null) {
    //add a recommendation to switch to wifi if not on it
    
    if(!monitor.isWifi()) {
     //not on wifi
     if(speed.lowRate < 1000000) {
      //can improve performance, recommend wifi
      message += " You could significantly reduce this time by connecting to a Wi-Fi router or hotspot.";
     } else if(speed.highRate < 1000000) {
      message += " You may be able to reduce this time by connecting to a Wi-Fi router or hotspot.";
     }
    }
    
    // Keep-powered advice is added only for estimates longer than 2 minutes.
    if(highMinutes>2) {
     //if over 2 minutes, be clear they should keep device on and can use it how ever
     
     //add warning to keep device powered at all times
     message += " Do not shut off your device or the transfer will pause until your device is turned on again. Allowing the device to sleep is fine as long as you haven't installed a battery saving app that disables the network connection when your phone sleeps.";
     
     //add notice that the tablet or phone can still be used during the transfer if desired
     message += " You may continue to use your device as normal during the file transfer.";
    }
    
    transferTimeWarning.setText(message);
    transferTimeWarning.setVisibility(View.VISIBLE);
   } else {
    transferTimeWarning.setVisibility(View.GONE);
   }
  } catch(Exception ex) {
   transferTimeWarning.setVisibility(View.GONE);
  }
 }
 
 /**
  * Refreshes only when the stored balance differs from the previous balance passed in, which
  * avoids redrawing for an unchanged balance.
  */
 protected void onCreditsChanged(Boolean success, int previousCredits) {
  //load all credits to check if changed
  AppPrefs prefs = new AppPrefs(this);
  int newValue =prefs.getCredits();
  if(newValue!=previousCredits) {
   refreshSummary();
  }
 }
 
	@Override public void showToast(String message) {
	 Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}
 
 @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  // Request code 0 is the settings dialog opened by openSettings.
  if(requestCode==0) {
   //updated settings, refresh view
   refreshSummary();
  }
  super.onActivityResult(requestCode, resultCode, data);
 }
 
 /**
  * Back returns to the setup screen with the current job, rather than leaving the flow.
  */
 @Override public void onBackPressed() {
  //reedit
  editSetup();
 }

 @Override public void onClick(View v) {
	if(v==editNameFaxButton) {
	 openSettings();
	} else if(v==buyCreditsButton) {
	 buyCredits();
	} else if(v==sendButton) {
	 AppPrefs.logEvent(this, "click send");
	 // The sending flag is never reset here, so repeated taps start at most one SendFaxTask per
	 // activity.
	 synchronized(this) {
		 if(sending==false) {
		  sending = true;
			 new SendFaxTask(this, this, faxJob).execute("");
		 }
	 }
	}
 }
 
	@Override public void onCreate(Bundle bundle) {
			super.onCreate(bundle);
			setContentView(R.layout.confirm_job);
   AppPrefs.logEvent(this, "confirm page");
   
   //load intent
   try {
   // On recreation the job comes from saved state; otherwise it comes from the launching intent. A
   // missing extra throws and lands in the catch below.
   if(bundle!=null) {
    faxJob = (FaxJob)bundle.getSerializable("faxjob");
   } else {
	   Intent intent = getIntent();
	   faxJob = (FaxJob)intent.getExtras().get("faxjob");
   }
   } catch(Exception ex) {
    //faxjob not found, return
    Toast.makeText(getApplicationContext(), "missing setup data", Toast.LENGTH_LONG).show();
    // Without a job nothing on this screen can be shown, so the user is sent back to setup and
    // this activity ends.
    Intent setupIntent = new Intent(this, FaxSendSetup.class);
    startActivity(setupIntent);
    finish();
    return;
   }
   
   //find view items
   fromNameField = (TextView)findViewById(R.id.from_name);
   fromFaxField = (TextView)findViewById(R.id.from_fax);
   editNameFaxButton = (Button)findViewById(R.id.editNameFax);
   
   LinearLayout fileList = (LinearLayout) findViewById(R.id.fileList);
   LinearLayout recipientList = (LinearLayout) findViewById(R.id.recipientList);
   
   jobCostLabel = (TextView)findViewById(R.id.jobcostlabel);
   jobCostField = (TextView)findViewById(R.id.jobcost);
   extraPagesField = (TextView)findViewById(R.id.extrapages);
   creditsField = (TextView)findViewById(R.id.credits);
   lowCreditsWarning = (TextView)findViewById(R.id.lowCreditsWarning);
   transferTimeWarning = (TextView)findViewById(R.id.transferTimeWarning);
   buyCreditsButton = (Button)findViewById(R.id.buyCreditsBtn);
   sendButton = (Button)findViewById(R.id.sendBtn);
   
   //load files
   for(FaxFile2 file : faxJob.files) {
    View item = LayoutInflater.from(this).inflate(R.layout.confirm_file_item, fileList, false);
    if(item!=null) {
     ((TextView)item.findViewById(R.id.filename)).setText(file.getName());
     fileList.addView(item);
    }
   }
   
   //load recipients
   AppPrefs prefs = new AppPrefs(this);
   ArrayList<FaxContact> contacts = prefs.getContacts();
   for(FaxRecipient recipient : faxJob.recipients) {
    View item = LayoutInflater.from(this).inflate(R.layout.confirm_recipient_item, recipientList, false);
    if(item!=null) {
     TextView recipientName = (TextView)item.findViewById(R.id.recipientName);
     TextView faxNumberSep = (TextView)item.findViewById(R.id.faxNumberSep);
     TextView faxNumber = (TextView)item.findViewById(R.id.faxNumber);
     
     // When the recipient has no contact name, the name and its separator are both hidden, leaving
     // only the number.
     if(!(recipient.contact==null || recipient.contact.name.length()<1)) {
      recipientName.setText(recipient.contact.name);
     } else {
      recipientName.setVisibility(View.GONE);
      faxNumberSep.setVisibility(View.GONE);
     }
     
     faxNumber.setText(FaxNumberUtil.formatNumber(recipient.number, contacts));
     
     recipientList.addView(item);
    }
   }

   //calculate total size of files and check if an image based job
   totalSize = 0;
   // At least 1, so a job with no files is still charged for one page per recipient.
   int fileCount = Math.max(1, faxJob.files.size());
   boolean imagesOnly = true; //start true, cleared in loop for other file types
   for(FaxFile2 file : faxJob.files) {
    totalSize += file.getSize();
    // Only .png and .jpg files count as single-page images, so the cost can be shown as final. Any
    // other type makes it a minimum cost.
    if(file.getName().toLowerCase(Locale.US).endsWith(".png")) {
     //image ok
    } else if(file.getName().toLowerCase(Locale.US).endsWith(".jpg")) {
     //image ok
    } else {
     //other file type
     imagesOnly = false;
    }
   }
   
   //calculate total cost
   totalCost=0;
   // Per-page cost of the whole job across all recipients, quoted as the charge for each extra
   // page.
   int extraPageCredits = 0; //sum of per page credits over all recipients
   for(FaxRecipient recipient : faxJob.recipients) {
    FaxContact contact = FaxNumberUtil.findContact(contacts, recipient.number);
    int pageCredits;
    if(contact==null) {
     pageCredits = 0;
    } else {
     pageCredits = FaxNumberUtil.creditsPerPage(contact.name);
    }
    // Recipients with no matching contact or no positive rate are charged 10 credits per page, and
    // the cost becomes a minimum. For example, 2 files to 1 such recipient gives 20 credits.
    if(pageCredits > 0) {
    } else {
     pageCredits = 10;
     imagesOnly = false;
    }
    totalCost += (fileCount * pageCredits);
    extraPageCredits += pageCredits;
   }
   
   // Only happens when there are no recipients. The fallback charges 10 per item, using the larger
   // of the file and recipient counts, with a floor of 1.
   if(totalCost<=0) {
    int itemCount = Math.max(1, Math.max(faxJob.files.size(), faxJob.recipients.size()));
    totalCost=(itemCount*10);
    imagesOnly = false;
   }
   jobCostField.setText(""+totalCost);
   if(imagesOnly) {
    jobCostLabel.setText("Total cost:");
    extraPagesField.setVisibility(View.GONE);
   } else {
    jobCostLabel.setText("Minimum cost:");
    extraPagesField.setVisibility(View.VISIBLE);
    extraPagesField.setText("If your word or pdf files contain multiple pages, each additional page will add " + extraPageCredits + " credits to the cost.");
   }
   
   //load buttons
   editNameFaxButton.setOnClickListener(this);
			buyCreditsButton.setOnClickListener(this);
			sendButton.setOnClickListener(this);
   
   //show summary
   refreshSummary();
   
   //check name and fax
   String fromName = prefs.getString("fromname", "").trim();
   String fromFax = prefs.getString("fromfax", "").trim();
   if(fromName.length()<1 || fromFax.length()<1) {
    //need to open dialog
    openSettings();
   }
   
   //load credits
   int credits = prefs.getCredits();
   // CostTask is given the current balance, which it can compare against after the update, through
   // onCreditsChanged.
   new CostTask(this, credits).execute("");

   //update last saved time if missing or over a day old
	  Date lastSavedTs = prefs.getDate("lastsaved");
	  if(lastSavedTs==null) {
	   prefs.touchLastSaved();
	  } else {
	   //have a date
	   Date now = new Date();
	   long oldMS = lastSavedTs.getTime();
	   long nowMS = now.getTime();
	   if(oldMS+DateUtils.DAY_IN_MILLIS<nowMS) {
	    //modified over a day ago
	    prefs.touchLastSaved();
	   }
	  }
	}

 @Override protected void onDestroy() {
  super.onDestroy();
 }
 
	@Override protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Keeps the job across recreation; onCreate reads it back under the same key.
		state.putSerializable("faxjob", faxJob);//save to bundle
	}

 public void startTransfer() {
  //start service
  Intent serviceIntent = new Intent(this, JobService.class);
	 startService(serviceIntent);
	 
	 //clear the old saved job
	 new AppPrefs(this).saveJob(null);
	 
		//show progress status screen
	 	Intent statusIntent = new Intent(this, JobStatus.class);
	 	// CLEAR_TOP brings back an existing JobStatus and drops the activities above it, instead
	 	// of stacking a new copy.
	 	statusIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(statusIntent);
		
		//finish self
		finish();
 }
 
 /**
	 * open first activity again as an edit
	 */
	public void editSetup() {
		//reedit
		Intent setupIntent = new Intent(this, FaxSendSetup.class);
		setupIntent.putExtra("faxjob", faxJob);
		startActivity(setupIntent);
		finish();
	}

 /**
  * A balance of zero counts as having credits; only a negative balance returns false.
  */
 protected boolean hasCredits() {
  int credits = new CreditsAccount(this).getBalance();
		if(credits>=0) {
		 return true;
		} else {
		 return false;
		}
 }
}
