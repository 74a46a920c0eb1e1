/*
 * Overrides the logger's write step with an empty body, so every call writes nothing.
 */
package com.alsaro;

public class LogSink extends AppLogger {

    @Override
    protected void writeLog(char priority, String tag, String message, Throwable error) {
    }
}
