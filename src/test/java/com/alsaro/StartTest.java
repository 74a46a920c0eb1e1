/*
 * Checks where the splash screen leads on a first run and on a later run. StartApp.settle waits
 * for the splash to start its next screen, and the test then builds that screen from the intent.
 */
package com.alsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alsaro.faxfile.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() {
        FaxServerStandIn.start();
    }

    @Test
    public void firstRunGoesFromSplashThroughWelcomeToFaxSetup() throws Exception {
        Activity splash = Robolectric.buildActivity(ScreenSplash.class).setup().get();
        Intent welcome = StartApp.settle(splash);
        assertEquals(ScreenWelcome.class.getName(), welcome.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(ScreenWelcome.class, welcome).setup().get();
        screen.findViewById(R.id.next_button).performClick();
        assertEquals(ScreenFaxSetup.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Pressing next on the welcome screen also records that the first run is over.
        assertFalse(FaxApp.getInstance().isFirstRun());
    }

    @Test
    public void laterRunGoesToFaxSetupWhichOpensTheStatusList() throws Exception {
        // Marking the welcome done before the splash starts makes the splash skip the welcome.
        FaxApp.getInstance().markWelcomeDone();
        Activity splash = Robolectric.buildActivity(ScreenSplash.class).setup().get();
        Intent setup = StartApp.settle(splash);
        assertEquals(ScreenFaxSetup.class.getName(), setup.getComponent().getClassName());
        // The splash passes checkstatus as the string true, and the setup screen then opens the
        // status list straight away.
        assertEquals("true", setup.getStringExtra("checkstatus"));

        Activity screen = Robolectric.buildActivity(ScreenFaxSetup.class, setup).setup().get();
        assertEquals(ScreenFaxStatus.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
