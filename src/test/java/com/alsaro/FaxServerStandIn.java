package com.alsaro;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts the fax server stand-in (stubs/server/FaxServer.java) once per test JVM on a free
 * loopback port, and points the app's server setting at it (the faxfile.servers property that
 * FaxApp reads when it starts). Tests call {@link #start()} before the app is created.
 */
public final class FaxServerStandIn {
    private static int port;
    private static File log;

    public static synchronized void start() {
        // Once per copy of this class. Later calls reuse the port found here.
        if (port != 0) return;
        log = new File("target/faxserver.log");
        // Each Robolectric sandbox has its own copy of this class: the one stand-in of the JVM is
        // found through its system property.
        String running = System.getProperty("faxfile.standin.port");
        if (running != null) {
            port = Integer.parseInt(running);
            return;
        }
        try {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String java = System.getProperty("java.home") + "/bin/java";
            // Runs the single source file through the java launcher, passing the port. Output and
            // errors both go to the log.
            Process process = new ProcessBuilder(java, "stubs/server/FaxServer.java", String.valueOf(port))
                    .redirectErrorStream(true).redirectOutput(log).start();
            // Stops the server when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Polls up to 600 × 50 ms = 30 s for "listening" in the log, and fails at once if the
            // process exits.
            for (int i = 0; i < 600 && !log().contains("listening"); i++) {
                if (!process.isAlive()) throw new IllegalStateException("stand-in stopped: " + log());
                Thread.sleep(50);
            }
            // Set only once the server is listening, since FaxApp reads these when it starts.
            System.setProperty("faxfile.servers", "127.0.0.1:" + port);
            System.setProperty("faxfile.serversecure", "false");
            // Set last: other sandboxes take the port only after the server is up.
            System.setProperty("faxfile.standin.port", String.valueOf(port));
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the stand-in has printed: one line a request. */
    public static String log() throws IOException {
        // Empty until the file exists.
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Calls one of the stand-in's test paths (/test/credits, /test/account, /test/next). */
    public static Map<String, String> call(String path, String... params) throws IOException {
        StringBuilder query = new StringBuilder();
        // Params are name/value pairs. An odd trailing name is dropped.
        for (int i = 0; i + 1 < params.length; i += 2)
            query.append(i == 0 ? "?" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path + query).openConnection();
        Map<String, String> reply = new LinkedHashMap<>();
        try (InputStream in = connection.getInputStream()) {
            // Reply lines are URL-encoded "name:value". Repeated names are joined with newlines,
            // and lines with no name before a colon are skipped.
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0)
                    reply.merge(URLDecoder.decode(line.substring(0, colon), "UTF-8"),
                            URLDecoder.decode(line.substring(colon + 1), "UTF-8"), (a, b) -> a + "\n" + b);
            }
        }
        return reply;
    }
}
