/*
 * Opens the info screens through the standard options menu and checks what each shows and where
 * its controls lead: About with its links and the hidden developer options, the FAQ, the help page
 * and the international help page. openFromMenu builds the menu the way the activity would, clicks
 * one entry and returns the intent of the screen it started; MessagesTest uses it too. The
 * developer option tests change app settings and the static defaultFlags, so the dev-server flag
 * is cleared after every test.
 */
package com.alsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsaro.faxfile.R;
import com.alsaro.net.ApiResponse;
import com.alsaro.net.ResponseHandler;
import com.alsaro.net.ServerRequest;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;


/** About, FAQ and the help pages, opened from the standard menu as a user would. */
@RunWith(AppTestRunner.class)
public class InfoScreensTest {

    @BeforeClass
    public static void server() {
        FaxServerStandIn.start();
    }

    @After
    public void liveServers() {
        // defaultFlags is static, so a dev-server switch made by one test would otherwise still be
        // set in the next.
        FaxApp.defaultFlags.useDevServers = false;
    }

    /** Clicks a standard menu entry of the screen and returns the screen it starts. */
    static Intent openFromMenu(Activity screen, int itemId) {
        RoboMenu menu = new RoboMenu(screen);
        // The menu is filled by the screen's own onCreateOptionsMenu; a click on the found item
        // lets the screen start its target, which is read back as the next started intent, or null
        // if nothing was started.
        screen.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.findItem(itemId)).click();
        return shadowOf(screen).getNextStartedActivity();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void standardMenuOpensEachScreen() {
        Activity help = Robolectric.buildActivity(ScreenHelp.class).setup().get();
        // The two arrays are parallel: the item at index i must open the screen at index i, all
        // from the help screen, help itself included.
        int[] items = { R.id.menu_about, R.id.menu_faq, R.id.menu_help, R.id.menu_messages };
        Class<?>[] screens = { ScreenAbout.class, ScreenFAQ.class, ScreenHelp.class, ScreenMessages.class };
        for (int i = 0; i < items.length; i++)
            assertEquals(screens[i].getName(), openFromMenu(help, items[i]).getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheAppAndOpensItsLinks() throws Exception {
        // About shows the first eight characters of the sid, so the test waits for the app to have
        // one.
        assertTrue(AppTesting.waitFor(() -> !FaxApp.getInstance().getSid().isEmpty()));
        Activity help = Robolectric.buildActivity(ScreenHelp.class).setup().get();
        Activity about = Robolectric.buildActivity(ScreenAbout.class, openFromMenu(help, R.id.menu_about)).setup().get();
        // Version with build, build date and the short user id must match what the app and
        // AppState report.
        assertEquals(FaxApp.getInstance().getVersionWithBuild(), text(about, R.id.version));
        assertEquals(AppState.getBuildDateString(), text(about, R.id.libBuildDate));
        assertEquals(FaxApp.getInstance().getSid().substring(0, 8), text(about, R.id.userid));

        // Each link click starts a view intent whose data string is checked; the licenses entry
        // opens a dialog in place instead, so only that the dialog is showing is asserted after
        // idling.
        about.findViewById(R.id.privacypolicy).performClick();
        assertEquals("https://www.appmaker.example/mobile_faxfile_privacy.html", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.termsofuse).performClick();
        assertEquals("https://www.appmaker.example/mobile_faxfile_terms.html", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.promo_links).performClick();
        assertEquals("market://details?id=com.alsaro.faxreceive", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.opensourcelicenses).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Seven taps on About's icon open the developer options; picks one and returns the About screen. */
    private static Activity pickDeveloperOption(String name) {
        // Seven taps on the icon and an idle bring up the options dialog; each list entry whose
        // text equals name is clicked, then the positive button runs the choice. If no entry
        // matches, nothing is selected and the positive button is still pressed.
        Activity about = Robolectric.buildActivity(ScreenAbout.class).setup().get();
        for (int i = 0; i < 7; i++)
            about.findViewById(R.id.appicon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(list.getAdapter().getItem(i).toString()))
                list.performItemClick(null, i, i);
        menu.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return about;
    }

    @Test
    public void developerOptionsRunTheirActions() throws Exception {
        Activity about = pickDeveloperOption("Show whats new screen");
        assertEquals(ScreenWhatsNew.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        // The stored value is 7 before "Simulate upgrade" and must be 1 after it.
        FaxApp.getInstance().setIntIfChanged("_lnbi", 7);
        pickDeveloperOption("Simulate upgrade");
        assertEquals(1, FaxApp.getInstance().getInt("_lnbi", 0));

        // Before "Reset review" the stored value is "4"; afterwards any other value, or none,
        // passes.
        FaxApp.getInstance().setStringIfChanged("userrateresponse", "4");
        pickDeveloperOption("Reset review");
        assertFalse(FaxApp.getInstance().getStringOrDefault("userrateresponse", "").equals("4"));

        // The dev servers are a setting; one that nothing answers shows the switch took hold.
        FaxApp.getInstance().setStringIfChanged("devservers", "127.0.0.1:9");
        // The log is read before the switch so the count of getMessages requests can be compared
        // after the fetch.
        String requests = FaxServerStandIn.log();
        pickDeveloperOption("Switch to dev servers");
        // Slot 0 marks that the handler ran and slot 1 holds its success flag; an array lets the
        // anonymous handler write them.
        boolean[] done = { false, false };
        ServerRequest.fetchMessages(new ResponseHandler() {
            @Override
            public void onResult(boolean success, String message, ApiResponse response) {
                done[1] = success;
                done[0] = true;
            }
        });
        assertTrue(AppTesting.waitFor(() -> done[0]));
        assertFalse(done[1]);
        // The fetch fails and the local server's log gains no getMessages request, so the request
        // went to the unanswered dev address and not to the local server.
        assertEquals(requests.split("mode=getMessages").length, FaxServerStandIn.log().split("mode=getMessages").length);
    }

    @Test
    public void faqListsQuestionsWithAnswers() {
        Activity help = Robolectric.buildActivity(ScreenHelp.class).setup().get();
        Activity faq = Robolectric.buildActivity(ScreenFAQ.class, openFromMenu(help, R.id.menu_faq)).setup().get();
        ExpandableListView list = faq.findViewById(R.id.faqlist);
        // Twelve questions are expected, and group 9 must pair the credit expiry question with its
        // answer as its first child.
        assertEquals(12, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Do my credits expire?", list.getExpandableListAdapter().getGroup(9).toString());
        assertEquals("No, credits do not have an expiration date.", list.getExpandableListAdapter().getChild(9, 0).toString());
    }

    @Test
    public void helpPagesCloseAndIntlHelpOpensTheRates() {
        Activity help = Robolectric.buildActivity(ScreenHelp.class).setup().get();
        // Next on the help page finishes it without opening another screen.
        help.findViewById(R.id.next_button).performClick();
        assertTrue(help.isFinishing());

        // Built with no intent, the number entry screen still offers the international help link;
        // from that page Rates opens the price list and Back finishes it.
        Activity entry = Robolectric.buildActivity(ScreenFaxNumberEntry.class).setup().get();
        entry.findViewById(R.id.intlhelplink).performClick();
        Activity intl = Robolectric.buildActivity(ScreenHelpIntlFax.class, shadowOf(entry).getNextStartedActivity()).setup().get();
        intl.findViewById(R.id.btnRates).performClick();
        assertEquals(ScreenPriceList.class.getName(), shadowOf(intl).getNextStartedActivity().getComponent().getClassName());
        intl.findViewById(R.id.btnBack).performClick();
        assertTrue(intl.isFinishing());
    }
}
