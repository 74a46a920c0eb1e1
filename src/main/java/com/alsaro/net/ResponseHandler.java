/*
 * Base for reply callbacks that can be linked into a chain through a parent. Each of startChain,
 * endChain and dispatchResponse calls this handler's own hook first and then forwards to the
 * parent. One reply therefore reaches every ancestor, innermost first. A child inherits its
 * parent's Activity.
 */
package com.alsaro.net;

import android.app.Activity;

public abstract class ResponseHandler {
	protected final Activity activity;
	protected final ResponseHandler parent;
	
	public ResponseHandler() {
		super();
		this.activity = null;
		parent = null;
	}

	public ResponseHandler(ResponseHandler parent) {
		super();
		this.activity = (parent == null) ? null : parent.getActivity();
		this.parent = parent;
	}
	
	public Activity getActivity() {
		return this.activity;
	}

	public abstract void onResult(boolean success, String message, ApiResponse reply);

	public final void startChain() {
		onStart();
		if (parent != null)
			parent.startChain();
	}
	
	public final void endChain() {
		onEnd();
		if (parent != null)
			parent.endChain();
	}
	
	public final void dispatchResponse(ApiResponse reply) {
		onResult(reply.success, reply.message, reply);
		if (parent != null)
			parent.dispatchResponse(reply);
	}
	
	public void onStart() {}
	public void onEnd() {}

}
