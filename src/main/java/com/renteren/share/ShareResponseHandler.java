/*
 * Base HTTP response handler that carries the share request id it was made for.
 */
package com.renteren.share;

public abstract class ShareResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {

	public int shareRequestId;

	public ShareResponseHandler(int shareRequestId) {
		this.shareRequestId = shareRequestId;
	}
}
