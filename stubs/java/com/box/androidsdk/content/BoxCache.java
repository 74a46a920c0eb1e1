// Stand-in for the Box Android Content SDK interface com.box.androidsdk.content.BoxCache (the SDK
// is not available here): the type BoxConfig.setCache takes. The app calls none of its members.
package com.box.androidsdk.content;

public interface BoxCache {
}
