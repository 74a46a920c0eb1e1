// Stand-in for the Box Android Browse SDK class com.box.androidsdk.browse.service.BoxSimpleLocalCache
// (the SDK is not available here): the cache handed to BoxConfig.setCache. The stand-in caches
// nothing, since its files are local already.
package com.box.androidsdk.browse.service;

import com.box.androidsdk.content.BoxCache;

public class BoxSimpleLocalCache implements BoxCache {
}
