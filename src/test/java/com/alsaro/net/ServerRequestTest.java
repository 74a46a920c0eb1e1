/*
 * Tests ServerRequest and ApiResponse against two servers. FaxServerStandIn checks the settings
 * exchange at start. A small JDK HttpServer, started by reply for each call, returns a fixed
 * status and body. The reply tests cover how the result line decides success and the message, that
 * only status 200 counts as an answer, and how repeated keys and URL-encoded values are parsed.
 */
package com.alsaro.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alsaro.AppState;
import com.alsaro.AppTestRunner;
import com.alsaro.AppTesting;
import com.alsaro.FaxServerStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(AppTestRunner.class)
public class ServerRequestTest {

    @BeforeClass
    public static void server() {
        FaxServerStandIn.start();
    }

    @Test
    public void settingsExchangeAtStartGivesTheDeviceItsSid() throws Exception {
        // AppApplication sends the saved settings when it starts; the new device gets its sid.
        assertTrue(AppTesting.waitFor(() -> !AppState.getInstance().getSid().isEmpty()));
        String sid = AppState.getInstance().getSid();
        Map<String, String> account = FaxServerStandIn.call("/test/account", "uid", sid);
        assertEquals("success", account.get("result"));
        assertTrue(account.get("clientData").contains("deviceModel"));
        // Only the first 8 characters of the sid are matched against the logged updateSettings
        // line.
        assertTrue(FaxServerStandIn.log().contains("mode=updateSettings uid=" + sid.substring(0, 8)));
    }

    /** Sends one request to a server of the test's own that answers with the given status and body. */
    private static ApiResponse reply(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, read back from getAddress for setServer.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, so multi-byte characters such as é are
            // counted right.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        try {
            // setServer is called on the class, so it sets the target for requests made after it.
            ServerRequest.setServer(false, "127.0.0.1:" + http.getAddress().getPort(), "/reply");
            ServerRequest request = new ServerRequest("test");
            AtomicReference<ApiResponse> response = new AtomicReference<>();
            // A request may not run on the main thread.
            Thread thread = new Thread(() -> response.set(request.execute(null)));
            thread.start();
            // Waits at most 10 s; if the request has not finished by then, get returns null.
            thread.join(10000);
            return response.get();
        } finally {
            // The server is stopped with no delay, whether or not the request succeeded.
            http.stop(0);
        }
    }

    @Test
    public void resultCodesDecideSuccessAndTheMessage() throws Exception {
        // Percent escapes are decoded: %20 becomes a space and %3A a colon, giving sent at 10:00.
        ApiResponse ok = reply(200, "result:success\nreason:sent%20at%2010%3A00\n");
        assertTrue(ok.success);
        assertEquals("sent at 10:00", ok.message);

        // A plus is decoded as a space as well.
        ApiResponse failed = reply(200, "result:failed\nreason:no+credits\n");
        assertFalse(failed.success);
        assertEquals("no credits", failed.message);

        // Both error 7 and request error map to one fixed message. An unknown result such as
        // invalid mode is quoted in its message. A body with no result line counts as no response.
        assertEquals("Server responded with error result.", reply(200, "result:error 7\n").message);
        assertEquals("Server responded with error result.", reply(200, "result:request error\n").message);
        assertEquals("Unexpected response from server: invalid mode", reply(200, "result:invalid mode\n").message);
        assertEquals("No response from server. Please try again.", reply(200, "credits:5\n").message);
    }

    @Test
    public void onlyAn200AnswerIsAReply() throws Exception {
        // A 500 is rejected even though its body says success.
        ApiResponse response = reply(500, "result:success\n");
        assertFalse(response.success);
        assertEquals("Failed to contact server.", response.message);
        // A 204 with an empty body is not a reply either.
        assertFalse(reply(204, "").success);
    }

    @Test
    public void repeatedKeysMakeListsAndValuesAreDecoded() throws Exception {
        // Repeated keys form lists, values decode UTF-8 percent escapes and %0A, and a line with
        // no colon is a key with a null value.
        ApiResponse response = reply(200, "result:success\nmsgid:101\nmsgid:102\nmsgt_101:Caf%C3%A9+hours%0Anote\nflag\n");
        assertEquals(Arrays.asList("101", "102"), response.getValues("msgid"));
        assertEquals("Café hours\nnote", response.getFirstValue("msgt_101"));
        assertEquals(Arrays.asList((String) null), response.getValues("flag"));
    }
}
