/*
 * Tests how screens react to the server's upgrade state and to a changed installed version code.
 * serverSaysUpgrade queues a reply on FaxServerStandIn through /test/next, then makes the app
 * fetch messages so the reply's upgrade line reaches FaxApp.getUpdateState. Screens are then
 * built, and the intent each one starts is read back with next. Where a screen should start
 * nothing, the intent is read from the application.
 */
package com.alsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.alsaro.faxfile.R;
import com.alsaro.net.ServerRequest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The upgrade screens when the server asks for a newer version, and what's new after an update. */
@RunWith(AppTestRunner.class)
public class UpgradeTest {

    @BeforeClass
    public static void server() {
        FaxServerStandIn.start();
    }

    @Before
    public void started() throws Exception {
        FaxApp.getInstance().markWelcomeDone();
        // Each test runs as a later run and waits for the price list, so start-up loading is done
        // before the test begins.
        assertTrue(AppTesting.waitFor(() -> !FaxApp.getInstance().getPriceList().isEmpty()));
    }

    /** The server's next reply carries this upgrade state. */
    private static void serverSaysUpgrade(String state) throws Exception {
        // The body uses the server's key:value lines, with a result key and an upgrade key.
        FaxServerStandIn.call("/test/next", "body", "result:success\nupgrade:" + state + "\n");
        // Triggers a request that receives the queued reply.
        ServerRequest.fetchMessages(null);
        // The state is applied in the background, so the test polls until it matches.
        assertTrue(AppTesting.waitFor(() -> state.equals(FaxApp.getInstance().getUpdateState())));
    }

    private static Intent next(Activity screen) {
        // Reads and removes the oldest intent the screen started; null means it started none.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void requiredUpgradeTakesOverEveryScreenAndOpensTheStore() throws Exception {
        serverSaysUpgrade("required");
        // A required upgrade redirects even an unrelated screen such as help.
        Activity help = Robolectric.buildActivity(ScreenHelp.class).setup().get();
        Intent forced = next(help);
        assertEquals(ScreenUpgradeForced.class.getName(), forced.getComponent().getClassName());

        Activity upgrade = Robolectric.buildActivity(ScreenUpgradeForced.class, forced).setup().get();
        // The forced screen does not redirect to itself.
        assertEquals(null, next(upgrade));
        upgrade.findViewById(R.id.upgradeButton).performClick();
        // The store link uses the market scheme with the app's id.
        assertEquals("market://details?id=com.alsaro.faxfile", next(upgrade).getDataString());
        // The forced screen stays open after sending the user to the store.
        assertFalse(upgrade.isFinishing());
    }

    @Test
    public void availableUpgradeIsOfferedOnceFromTheStatusList() throws Exception {
        serverSaysUpgrade("available");
        Activity status = Robolectric.buildActivity(ScreenFaxStatus.class).setup().get();
        Intent optional = next(status);
        assertEquals(ScreenUpgradeOptional.class.getName(), optional.getComponent().getClassName());

        Activity upgrade = Robolectric.buildActivity(ScreenUpgradeOptional.class, optional).setup().get();
        upgrade.findViewById(R.id.upgradeButton).performClick();
        assertEquals("market://details?id=com.alsaro.faxfile", next(upgrade).getDataString());
        // Unlike the forced screen, the optional one closes after opening the store.
        assertTrue(upgrade.isFinishing());

        // The state is still available, yet the next status screen starts nothing, so the offer is
        // made once.
        assertEquals("available", FaxApp.getInstance().getUpdateState());
        Robolectric.buildActivity(ScreenFaxStatus.class).setup();
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void whatsNewShowsOnceAfterAnUpdate() throws Exception {
        // With the installed version unchanged, the status list starts nothing.
        Robolectric.buildActivity(ScreenFaxStatus.class).setup();
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Raising the installed versionCode to 2 makes the app see an update.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).versionCode = 2;
        Activity status = Robolectric.buildActivity(ScreenFaxStatus.class).setup().get();
        Intent whatsNew = next(status);
        assertEquals(ScreenWhatsNew.class.getName(), whatsNew.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(ScreenWhatsNew.class, whatsNew).setup().get();
        // The screen lists two new items.
        assertEquals(2, ((ViewGroup) screen.findViewById(R.id.itemList)).getChildCount());
        screen.findViewById(R.id.continueButton).performClick();
        assertTrue(screen.isFinishing());

        // After continue is pressed, the status list does not bring the screen back.
        Robolectric.buildActivity(ScreenFaxStatus.class).setup();
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
