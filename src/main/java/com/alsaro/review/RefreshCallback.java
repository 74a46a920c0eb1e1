/*
 * Handles a manual message refresh: dismisses the progress dialog the menu item showed, then on
 * success toasts and reloads the owner's list, or on failure toasts and leaves the list unchanged.
 */
package com.alsaro.review;

import com.alsaro.net.ApiResponse;
import com.alsaro.net.ResponseHandler;
import com.alsaro.resources.StringIds;
import com.alsaro.view.LoadingDialog;
import com.alsaro.view.Toaster;

class RefreshCallback extends ResponseHandler {
    final MessageListFragment owner;
    final LoadingDialog progressDialog;

    RefreshCallback(MessageListFragment owner, LoadingDialog progressDialog) {
        this.owner = owner;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onResult(boolean success, String message, ApiResponse response) {
        progressDialog.dismiss();
        if (success) {
            Toaster.show(owner.getString(StringIds.message_refresh_worked));
            owner.reloadMessages();
        } else {
            Toaster.show(owner.getString(StringIds.message_refresh_failed));
        }
    }
}
