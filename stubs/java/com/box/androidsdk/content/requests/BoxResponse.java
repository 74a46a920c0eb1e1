// Stand-in for the Box Android Content SDK class com.box.androidsdk.content.requests.BoxResponse
// (the SDK is not available here): the outcome handed to a completion listener. Only isSuccess().
package com.box.androidsdk.content.requests;

public class BoxResponse<E> {
    private final boolean success;

    public BoxResponse(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
