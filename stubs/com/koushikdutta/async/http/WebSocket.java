/*
 * Replacement of AndroidAsync's WebSocket, written for this project from its callers
 * (CheckIpValid, MirClient): an open websocket handed to WebSocketConnectCallback by
 * AsyncHttpClient.websocket. The work is done by Java-WebSocket (AsyncHttpClient).
 */
package com.koushikdutta.async.http;

import com.koushikdutta.async.callback.CompletedCallback;

/**
 * Fewer methods than the library's WebSocket, which also sends strings.
 */
public interface WebSocket {

	public void setClosedCallback(CompletedCallback callback);

	public void setStringCallback(StringCallback callback);

	public void send(byte[] bytes);

	public void close();

	public interface StringCallback {
		public void onStringAvailable(String s);
	}
}
