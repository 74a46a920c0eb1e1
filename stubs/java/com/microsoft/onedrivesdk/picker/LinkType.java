// Stand-in for the OneDrive picker SDK enum com.microsoft.onedrivesdk.picker.LinkType (the SDK is
// not available here): the kind of link a pick returns. Only the value the app uses.
package com.microsoft.onedrivesdk.picker;

public enum LinkType {
    DownloadLink,
}
