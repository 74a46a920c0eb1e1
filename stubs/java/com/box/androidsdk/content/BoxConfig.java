// Stand-in for the Box Android Content SDK class com.box.androidsdk.content.BoxConfig (the SDK is
// not available here): the app's Box settings. Only the members the app uses; the stand-in reads
// the "Box account" from a local folder (see BoxSession), so the client id/secret are only kept.
package com.box.androidsdk.content;

public class BoxConfig {
    public static boolean IS_LOG_ENABLED = false;
    public static String CLIENT_ID = null;
    public static String CLIENT_SECRET = null;
    private static BoxCache cache;

    public static void setCache(BoxCache newCache) {
        cache = newCache;
    }
}
