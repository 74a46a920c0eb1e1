// Stand-in for the Box Android Content SDK class com.box.androidsdk.content.BoxFutureTask (the SDK
// is not available here): only its completion listener, which BoxSession.authenticate calls.
package com.box.androidsdk.content;

import com.box.androidsdk.content.requests.BoxResponse;

public class BoxFutureTask {
    public interface OnCompletedListener<E> {
        void onCompleted(BoxResponse<E> response);
    }
}
