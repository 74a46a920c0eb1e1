/*
 * Shows a help screen of frequently asked questions in an expandable list. On creation it sets the
 * help_faq layout, logs a page event, then fills a FaqAdapter through a fixed run of addQuestion
 * and addAnswer calls before handing the adapter to the list. All content is string literals in
 * the order written here, and the activity adds no menu items of its own.
 */
package com.alsaro.faxfile.activity;

import android.os.Bundle;
import android.widget.ExpandableListView;

import com.actionbarsherlock.view.Menu;
import com.alsaro.faxfile.AppPrefs;
import com.alsaro.faxfile.R;
import com.alsaro.faxfile.base.BaseActivity;

/**
 * Extends the shared base activity only to take its menu and logging behavior; it keeps no fields
 * and no state between calls.
 */
public class FaqActivity extends BaseActivity {
	
	/* (non-Javadoc)
	 * @see com.alsaro.faxfile.base.BaseActivity#addMenuItems(com.actionbarsherlock.view.Menu)
	 * no menu items for this activity
	 */
	@Override public void addMenuItems(Menu menu) {
	}
	
	/**
	 * Nothing here depends on savedInstanceState, so a recreated screen rebuilds the same list
	 * from the same literals instead of restoring anything.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the list lookup below; the list is found under the
		// platform id android.R.id.list, so help_faq has to give its ExpandableListView that id or
		// the lookup yields null and setAdapter fails.
		setContentView(R.layout.help_faq);
		
		// Records the page visit through the same static logEvent helper that the confirm screen
		// calls with its own event name.
		AppPrefs.logEvent(this, "faq page");

		//get list
		ExpandableListView list = (ExpandableListView)findViewById(android.R.id.list);

		//create adapter
		FaqAdapter adapter = new FaqAdapter(this);
		// Entries are built only by call order: each addQuestion is followed by the addAnswer
		// calls whose text replies to it, so when reordering keep an answer's call directly after
		// its question's.
		adapter.addQuestion("My FAX FAILED, what should I do now?");
		adapter.addAnswer("Almost all faxes go through on our very first attempt and we include automatic retries on faxes so if your fax fails to go through, we suggest you try calling the fax number to make sure you hear a fax tone and not voice mail, a message, a person, etc. You might also try calling your recipient as well to verify the number but in general we do not recommend relying solely on the recipient's information as they may not aware of the status of their fax machine.\n\nIf a fax fails, we do NOT recommend reattempting it without some investigation as, again, we've already tried it multiple times for you.");
		// Gives the retry window as a rough time only; no retry count or interval is set anywhere
		// in this class.
		adapter.addQuestion("Why is my fax stuck on AUTO RETRYING?");
		adapter.addAnswer("Our first attempt to send your fax was unsuccessful. It could be as simple as the line being busy when we called. We will automatically retry to send your fax, many times if necessary. The details depend on the kind of response we are getting, but it typically is about an hour before we finally give up. However, almost all faxes go through on our very first attempt and so you may wish to try calling the fax number to make sure you hear a fax tone and not voice mail, a message, a person, etc. If you think the number is correct, do NOT cancel the fax - we are going to retry sending it and you have already paid.");
		// This question takes four answer calls, a pointer to the status screen and then one per
		// status it covers, instead of a single block of text.
		adapter.addQuestion("I sent a fax and it was never received?");
		adapter.addAnswer("Check the status of the fax on the 'Show Status Screen' (available from the menu).");
		adapter.addAnswer("If the status is DELIVERED, then the recipient's fax machine answered the call, recieved a complete copy of your fax data, and did confirm the complete reception of your fax. It does not mean that fax machine had ink, or paper, or was able to succesfully print, or that the person you were sending to was the one to pick up the paper from the print tray. If the recipient claims they didn't receive it, double check that the number you entered is the number you intended to enter. Ask the recipient if they have another fax machine that you may have sent it to. Have the recipient call your phone from their fax machine and check that the caller id matches the fax number you sent your fax to. The recipient can check the call log on their fax machine and most fax machines can reprint recent faxes.");
		adapter.addAnswer("If the status is LOADING, your document is still being transferred to us over the internet. You can speed up the transfer process by using a local wireless router or hotspot. Please keep in mind that you are uploading a file, which takes significantly longer than downloading the same file.");
		adapter.addAnswer("If the status is AUTO RETRYING, we are still attempting to send your fax. Our first call to send your fax was unsuccessful, but we are still going to retry sending it!");
		// The capitalised status names below are plain literals with twelve answer calls, one per
		// status; they are not read from any status value, so renaming a status elsewhere leaves
		// these lines unchanged.
		adapter.addQuestion("What does my fax result mean?");
		adapter.addAnswer("DELIVERED - The fax was successfully sent. The delivered status is only shown after the receiving fax machine has reported receiving it successfully.");
		adapter.addAnswer("AUTO RETRYING - The first attempt to send your fax was unsuccessful, but we are still making additional attempts to get your fax sent.");
		adapter.addAnswer("SENDING - A fax call is in progress.");
		adapter.addAnswer("LOADING - The document is being transferred to our servers.");
		adapter.addAnswer("CONVERTING - Your document is at our servers where it is being converted to the fax format and assigned to a physical resource, but no calls have been made yet.");
		adapter.addAnswer("FAX FAILED - The fax did was not delivered, no more attempts will be made. You should check we suggest you try calling the fax number to make sure you hear a fax tone and not voice mail, a message, a person, etc. You might also try calling your recipient as well to verify the number but in general we do not recommend relying solely on the recipient's information as they may not aware of the status of their fax machine.");
		// Describes a case the confirm screen also guards against, since there the send button is
		// disabled while the stored credits are below the job's computed cost.
		adapter.addAnswer("INSUFFICIENT FUNDS - The document is loaded and ready to send, but you do not have enough credits to pay for it. The total number of credits required for the fax will be listed. The fax will automatically start sending as soon as enough credits have been purchased.");
		adapter.addAnswer("WAITING FOR OTHER FILES - This document has loaded, but multiple documents were included in the fax and it is waiting until they are all done loading.");
		adapter.addAnswer("CANCELED - The fax was not delivered and was canceled.");
		adapter.addAnswer("INVALID FAX NUMBER - The fax number you entered is not a valid phone number.");
		adapter.addAnswer("INVALID FILE - The document was tranferred to the server, but could not be converted to a fax.");
		adapter.addAnswer("FILE NOT FOUND - The document you selected became unavailable on your device before it completed transferring to the fax servers.");
		// Billing rules in these answers are text only; no charge or refund logic is run from this
		// screen.
		adapter.addQuestion("I canceled a fax, why was I still charged for it?");
		adapter.addAnswer("Faxes are billed at the same time we start dialing the fax number. At that point we have placed a phone call and there are no refunds.");
		adapter.addQuestion("I canceled a fax, why does it now say it was delivered?");
		adapter.addAnswer("You canceled it after we had already called the recipient and we were in the middle of sending the fax. If the call had failed, no additional attempts would have been made. However, because it was successful we updated the status to indicate it was in fact delivered.");
		adapter.addQuestion("Why is my fax status stuck on LOADING?");
		adapter.addAnswer("Loading means that the file is being transferred over the internet to our servers. If you are using your cell's wireless connection, uploads may be very slow even with a decent connection. You should verify that you have access to the internet using your web browser and accessing a new web page. It may also help to reboot your phone. The file transfer will automatically restart after the reboot.");
		adapter.addQuestion("Why is my fax status stuck on CONVERTING?");
		adapter.addAnswer("If your fax remains at the converting status for many minutes, we may have been unable to convert it to a faxable format. Most often, the cause of the failure is that the file has errors inside it. Files that fail to convert are automatically flagged for support to investigate. If you would like to be informed of the resolution, please use the 'Contact Support' menu option.");
		adapter.addQuestion("How did my job get canceled when I didn't cancel it?");
		adapter.addAnswer("You may have started a fax job with insufficient credits available. If we are unable to start sending your fax within a resonable time (a few hours), it will be canceled so that we don't inadvertantly start sending an old fax you may have setup days or months ago when you purchase credits for a new fax.");
		// The 10 credits a page stated here matches the default per-page charge the confirm screen
		// uses for a recipient with no matching contact rate, so changing one without the other
		// would show users conflicting prices.
		adapter.addQuestion("How much do my faxes cost?");		
		adapter.addAnswer("Faxes to the USA and Canada are 10 credits a page. Please see View International Rates in the application for current international rates.");
		adapter.addQuestion("How much does a credit cost?");
		adapter.addAnswer("The cost varies depending on how many you purchase at once. Please see Buy Credits in the application for cost and credit options.");
		adapter.addQuestion("How do I get credits?");
		// Names menu entries by their visible labels, so renaming those menu items leaves this
		// answer pointing at a label that no longer exists.
		adapter.addAnswer("You may purchase credits in the application by opening the menu and selecting 'Buy Fax Credits' You can select the number of credits you wish to purchase and the order will be completed using the Google marketplace.");
		adapter.addQuestion("How do I pay for the credits?");
		adapter.addAnswer("Purchases are made through the standard Google marketplace.");
		adapter.addQuestion("Can I get money back for credits I don't use?");
		adapter.addAnswer("No. There are no refunds on credits.");
		// Last entry; the adapter is attached to the list only after every question and answer has
		// been added.
		adapter.addQuestion("I need more help, how can I contact support?");
		adapter.addAnswer("You can contact support by selecting 'Contact Support' from the menu.");
		
		//set adapter
		list.setAdapter(adapter);
	}
}
