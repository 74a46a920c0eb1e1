package com.alsaro;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AppLoggerTest {

    @BeforeClass
    public static void server() {
        FaxServerStandIn.start();
    }

    @Test
    public void anErrorIsSentToTheServerWithinAMoment() throws Exception {
        // Once the start-up requests (which carry any pending logs) are answered...
        assertTrue(AppTesting.waitFor(() -> !FaxApp.getInstance().getPriceList().isEmpty()
                && !AppState.getInstance().getSid().isEmpty()));
        // Only the growth of this count matters, not its value.
        int before = FaxServerStandIn.log().split("mode=ack").length;
        AppLogger.logError(this, "upload failed");
        // ...an error goes to the server by itself in an "ack" request.
        assertTrue(AppTesting.waitFor(() -> {
            try {
                return FaxServerStandIn.log().split("mode=ack").length > before;
            } catch (java.io.IOException e) {
                return false;
            }
        }));
    }
}
