/*
 * Replacement of AndroidAsync's CompletedCallback, written for this project from its callers
 * (CheckIpValid, MirClient): the call made when a websocket has closed.
 */
package com.koushikdutta.async.callback;

public interface CompletedCallback {
	/** ex is null for a normal close, else the cause. */
	public void onCompleted(Exception ex);
}
