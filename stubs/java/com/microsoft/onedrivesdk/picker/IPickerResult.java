// Stand-in for the OneDrive picker SDK interface com.microsoft.onedrivesdk.picker.IPickerResult
// (the SDK is not available here): the picked file's link and name. Only the members the app uses.
package com.microsoft.onedrivesdk.picker;

import android.net.Uri;

public interface IPickerResult {
    Uri getLink();

    String getName();
}
