package com.renteren.share;

public abstract class BaseEvent extends com.loopj.android.http.AsyncHttpResponseHandler {

	public int shareRequestId;

	public BaseEvent(int type) {
		this.shareRequestId = type;
	}
}
