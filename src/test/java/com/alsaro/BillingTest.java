package com.alsaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.alsaro.faxfile.DialingRule;
import com.alsaro.faxfile.R;
import com.alsaro.util.BackgroundTask;
import com.android.vending.billing.IInAppBillingService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;

/** Credits and billing: the credits item, buying credits, the rates screen and the billing history. */
@RunWith(AppTestRunner.class)
public class BillingTest {

    private FaxApp app;

    @BeforeClass
    public static void server() {
        FaxServerStandIn.start();
    }

    /**
     * Waits up to fifteen seconds for a session id; a test that went on without one would send a
     * null uid to the server.
     */
    @Before
    public void start() throws Exception {
        app = FaxApp.getInstance();
        app.markWelcomeDone();
        assertTrue(AppTesting.waitFor(() -> app.getSid() != null));
    }

    /**
     * Matches on the start of the title, because a title like "Credits 100" carries the balance;
     * returns the first match in menu order or fails the test.
     */
    static MenuItem item(MenuBuilder menu, String titleStart) {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().startsWith(titleStart)) return menu.getItem(i);
        throw new AssertionError("no menu item " + titleStart);
    }

    /**
     * Builds the menu again on each tap, so the item's title and state reflect the activity as it
     * is now; returns whether the item's action was handled.
     */
    static boolean tap(Activity a, String titleStart) {
        MenuBuilder menu = AppTesting.menu(a);
        return menu.performItemAction(item(menu, titleStart), 0);
    }

    /**
     * Counts only dialogs still showing, so a dismissed one with the same title is not found;
     * returns null when none matches, which is what the waitFor loops poll for.
     */
    static AlertDialog dialogTitled(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getTitle()).startsWith(title))
                return (AlertDialog) d;
        return null;
    }

    /**
     * True only for VISIBLE; both INVISIBLE and GONE count as not shown.
     */
    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String account(String key) throws Exception {
        return FaxServerStandIn.call("/test/account", "uid", FaxApp.getInstance().getSid()).get(key);
    }

    @Test
    public void creditsItemFollowsTheServerAndWithoutAStoreSaysSo() throws Exception {
        ScreenFaxSetup setup = Robolectric.buildActivity(ScreenFaxSetup.class).setup().get();
        assertEquals("Credits 0", item(AppTesting.menu(setup), "Credits").getTitle().toString());

        // The balance is set on the server directly; queryCredits then fetches it, with a callback
        // that does nothing because the test watches setup.lastCredits instead.
        FaxServerStandIn.call("/test/credits", "uid", app.getSid(), "credits", "100");
        PriceList.queryCredits(response -> { });
        // The reply's credits reach the screen, whose menu is built again with the new balance.
        assertTrue(AppTesting.waitFor(() -> setup.lastCredits == 100));
        assertEquals("Credits 100", item(AppTesting.menu(setup), "Credits").getTitle().toString());

        // No Play Store here: no products, so the notice and no picker.
        assertTrue(tap(setup, "Credits"));
        assertTrue(AppTesting.waitFor(() -> dialogTitled("Play Store Unavailable") != null));
        assertNull(dialogTitled("Buy Fax Credits"));
    }

    /** A Play store with three products and a buy screen; only this test puts it in place. */
    static class TestStore implements IInAppBillingService {
        /**
         * Response code 0 means success in the billing API, so every reply starts from it.
         */
        static Bundle reply() {
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 0);
            return reply;
        }

        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                // Prices are given in micros: credits_big costs 9990000, pro 4990000, and any
                // other id 1990000. The price string is micros / 1e6, so 1990000 becomes "$1.99".
                long micros = sku.equals("credits_big") ? 9990000 : sku.equals("pro") ? 4990000 : 1990000;
                details.add("{\"productId\":\"" + sku + "\",\"title\":\"" + sku + "\",\"price\":\"$" + micros / 1e6
                        + "\",\"price_amount_micros\":" + micros + "}");
            }
            Bundle reply = reply();
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        /**
         * An empty immutable PendingIntent is enough here: the activity only has to launch it so
         * that the test can read the request code.
         */
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle reply = reply();
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return reply;
        }

        /**
         * No earlier purchases: all three lists are present but empty.
         */
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle reply = reply();
            for (String key : new String[] { "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST" })
                reply.putStringArrayList(key, new ArrayList<>());
            return reply;
        }

        public int consumePurchase(int apiVersion, String packageName, String token) {
            return 0;
        }
    }

    static Intent purchaseResult(String data, String signature) {
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Test
    public void aStoreOffersItsProductsByPriceAndOnlySignedPurchasesReachTheServer() throws Exception {
        // The test's own store, product ids and key (the app has none of them).
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The product ids are stored as comma-separated lists; the space after the comma tests
        // that the entries are trimmed when read.
        app.getEditor().putString("creditskus", "credits_big, credits_small").putString("permanentskus", "pro").commit();
        // A resolvable service for the store's bind intent, so that the app's bind request finds
        // the store package.
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.vending";
        service.serviceInfo.name = "InAppBillingService";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), service);
        // The Stub hands TestStore to the app in place of a real binder; the finally block removes
        // it so that later tests see no store.
        IInAppBillingService.Stub.setServiceForTest(new TestStore());
        try {
            // The test's public key is passed as Base64 of its encoded form, on a single line.
            app.initBilling(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
            ScreenFaxSetup setup = Robolectric.buildActivity(ScreenFaxSetup.class).setup().get();
            assertTrue(tap(setup, "Credits"));
            assertTrue(AppTesting.waitFor(() -> dialogTitled("Buy Fax Credits") != null));
            ShadowAlertDialog picker = shadowOf(dialogTitled("Buy Fax Credits"));
            String[] titles = new String[3];
            for (int i = 0; i < 3; i++) titles[i] = picker.getItems()[i].toString();
            // The picker orders products by price, not by their order in the settings, so
            // credits_small at 1.99 comes before pro at 4.99 and credits_big at 9.99.
            assertArrayEquals(new String[] { "credits_small for $1.99", "pro for $4.99", "credits_big for $9.99" }, titles);

            // Picking an item launches the buy intent; the result must come back with the same
            // request code.
            picker.clickOnItem(0);
            assertTrue(AppTesting.waitFor(() -> shadowOf(setup).getLastIntentSenderRequest() != null));
            int request = shadowOf(setup).getLastIntentSenderRequest().requestCode;
            // The developer payload is the product id, a tab, and the session id.
            String data = "{\"orderId\":\"GPA.1\",\"productId\":\"credits_small\",\"purchaseToken\":\"t1\",\"developerPayload\":\"credits_small\\t" + app.getSid() + "\"}";

            // A signature the key does not verify: the purchase is not taken up or sent.
            setup.onActivityResult(request, Activity.RESULT_OK, purchaseResult(data, Base64.encodeToString(new byte[128], Base64.NO_WRAP)));
            assertTrue(AppTesting.waitFor(() -> "Unexpected response from Google Play Store".equals(ShadowToast.getTextOfLatestToast())));
            // The billing provider has recorded nothing from the purchase that failed
            // verification.
            assertEquals(0, AppState.getBillingProvider().getAllPurchases().length);

            // SHA1withRSA over the exact UTF-8 bytes of the purchase data, with the private half
            // of the key given to initBilling, so this signature passes the check.
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(data.getBytes("UTF-8"));
            setup.onActivityResult(request, Activity.RESULT_OK, purchaseResult(data, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)));
            // Validated with the server, which refuses the store's data; the app says so.
            assertTrue(AppTesting.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("no credits were added")));
            // The server log shows only the first eight characters of the session id.
            assertTrue(FaxServerStandIn.log().contains("mode=purchase data uid=" + app.getSid().substring(0, 8)));
            // The server refused the store data, so the balance is still 0.
            assertEquals("0", account("credits"));
        } finally {
            IInAppBillingService.Stub.setServiceForTest(null);
        }
    }

    @Test
    public void ratesItemShowsTheServersPriceList() throws Exception {
        ScreenFaxSetup setup = Robolectric.buildActivity(ScreenFaxSetup.class).setup().get();
        // The rates item starts ScreenPriceList; the started intent is then used to build that
        // screen.
        assertTrue(AppTesting.menu(setup).performIdentifierAction(R.id.menu_fax_rates, 0));
        ScreenPriceList rates = Robolectric.buildActivity(ScreenPriceList.class, shadowOf(setup).getNextStartedActivity()).setup().get();
        ListView list = rates.findViewById(R.id.pricelist);
        // Rows without a price (trunk-prefix and mobile rules) are not rates.
        long rated = app.getPriceList().stream().filter(rule -> !rule.missingDigits.isEmpty()).count();
        // Both checks are needed: with no rated rules, a count equal to rated alone would pass on
        // an empty list.
        assertTrue(AppTesting.waitFor(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getCount() == rated));
        assertFalse(shown(rates, R.id.loading));
        // +1 first, then by country name.
        DialingRule first = (DialingRule) list.getAdapter().getItem(0);
        assertEquals("+1 USA and Canada 10", first.dialPrefix + " " + first.countryName + " " + first.missingDigits);
        // Starts at 2 because row 0 is +1, which is placed ahead of the alphabetical order; each
        // following pair must be ordered by country name.
        for (int i = 2; i < list.getAdapter().getCount(); i++)
            assertTrue(((DialingRule) list.getAdapter().getItem(i - 1)).countryName.compareTo(((DialingRule) list.getAdapter().getItem(i)).countryName) <= 0);
    }

    @Test
    public void billingHistoryShowsTheLedgerAndSaysWhenItIsEmpty() throws Exception {
        ScreenFaxSetup setup = Robolectric.buildActivity(ScreenFaxSetup.class).setup().get();
        ((ListView) setup.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        ScreenBillingHistory history = Robolectric.buildActivity(ScreenBillingHistory.class, shadowOf(setup).getNextStartedActivity()).setup().get();
        assertTrue(AppTesting.waitFor(() -> shown(history, R.id.no_recent_fax_jobs) && shown(history, R.id.no_recent_purchases)));
        assertEquals("No recent faxes", ((TextView) history.findViewById(R.id.no_recent_fax_jobs)).getText().toString());

        // A credit, then a one-page fax to +1 (10 credits) that the server sends.
        FaxServerStandIn.call("/test/credits", "uid", app.getSid(), "credits", "100");
        byte[] page = "one page".getBytes("UTF-8");
        String hash = "billing-" + app.getSid();
        // One job with one file and one recipient. The job's setupid and the file's hashid are the
        // same hash, which sendTransferData uses to find where the bytes go.
        FaxableJob job = FaxableJob.fromJson("{\"setupid\":\"" + hash + "\",\"fileList\":[{\"setupid\":\"f1\",\"hashid\":\"" + hash
                + "\",\"displayname\":\"page.png\",\"filesize\":" + page.length + "}],\"recipientList\":[{\"phone\":\"+12127365000\"}]}");
        // Once the job is scheduled, the page's bytes are sent from offset 0 on a background
        // thread.
        PriceList.scheduleFaxJob(job, response -> BackgroundTask.runAsync(() -> PriceList.sendTransferData(hash, page.length, 0, page)));
        // 100 credits minus 10 for one page to +1 leaves 90.
        assertTrue(AppTesting.waitFor(() -> "90".equals(call(() -> account("credits")))));

        // The refresh item is found by its string resource, so the match holds in any locale.
        assertTrue(tap(history, history.getString(R.string.refresh)));
        assertTrue(AppTesting.waitFor(() -> shown(history, R.id.recent_fax_jobs_list) && shown(history, R.id.recent_purchases_list)));
        View fax = ((android.view.ViewGroup) history.findViewById(R.id.recent_fax_jobs_list)).getChildAt(0);
        assertEquals("10 credits", ((TextView) fax.findViewById(R.id.faxcost)).getText().toString());
        assertEquals("1 page", ((TextView) fax.findViewById(R.id.faxpages)).getText().toString());
        View credit = ((android.view.ViewGroup) history.findViewById(R.id.recent_purchases_list)).getChildAt(0);
        assertEquals("100 credits", ((TextView) credit.findViewById(R.id.billcredits)).getText().toString());
    }

    /**
     * Lets waitFor lambdas call helpers that throw checked exceptions.
     */
    interface Call { String get() throws Exception; }

    /**
     * Any failure becomes an IllegalStateException, which ends the test instead of being polled as
     * false.
     */
    static String call(Call call) {
        try { return call.get(); } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
