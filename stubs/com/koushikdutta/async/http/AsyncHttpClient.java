/*
 * Replacement of AndroidAsync's AsyncHttpClient, written for this project from its callers
 * (CheckIpValid, MirClient): only the websocket connect they make. The websocket work is handed
 * to Java-WebSocket (org.java-websocket), whose client also serves as the WebSocket handed back.
 */
package com.koushikdutta.async.http;

import android.net.Uri;
import android.util.Log;

import com.koushikdutta.async.callback.CompletedCallback;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AsyncHttpClient {

	private static final String TAG = "AsyncHttpClient";
	private static AsyncHttpClient mDefaultInstance;

	public static synchronized AsyncHttpClient getDefaultInstance() {
		if (mDefaultInstance == null) {
			mDefaultInstance = new AsyncHttpClient();
		}
		return mDefaultInstance;
	}

	public interface WebSocketConnectCallback {
		/** Either ex is set, or webSocket is open; uri is the address asked for. */
		public void onCompleted(Exception ex, WebSocket webSocket, Uri uri);
	}

	/**
	 * Opens a websocket to uri (ws://host:port/...) on a thread of its own and reports once: the
	 * open socket, or the error when it is not open within timeoutMs (the TCP connect and the
	 * handshake together). protocol, when not null, is the subprotocol asked for.
	 */
	public void websocket(final String uri, String protocol, final int timeoutMs,
			final WebSocketConnectCallback callback) {
		// Nothing is returned here, while the library hands back a Future of the WebSocket; the
		// result comes only through callback.
		final Uri u = Uri.parse(uri);
		final Client client;
		try {
			client = new Client(new URI(uri), protocol, timeoutMs);
		} catch (Exception e) {
			callback.onCompleted(e, null, u);
			return;
		}
		new Thread("websocket " + uri) {
			public void run() {
				boolean open = false;
				try {
					open = client.connectBlocking(timeoutMs, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}
				if (open) {
					callback.onCompleted(null, client, u);
					return;
				}
				Exception ex = client.mError;
				if (ex == null) {
					ex = new TimeoutException(uri + " not open in " + timeoutMs + " ms");
				}
				client.abort();
				callback.onCompleted(ex, null, u);
			}
		}.start();
	}

	/** A Java-WebSocket client that passes its events to the callbacks set on it. */
	private static class Client extends WebSocketClient implements WebSocket {

		private Exception mError;
		private boolean mClosed;
		private Exception mCloseError;
		private CompletedCallback mClosedCallback;
		private StringCallback mStringCallback;

		Client(URI uri, String protocol, int timeoutMs) {
			super(uri, protocol == null ? new Draft_6455()
					: new Draft_6455(Collections.<IExtension> emptyList(),
							Collections.<IProtocol> singletonList(new Protocol(protocol))),
					null, timeoutMs);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
		}

		@Override
		public void onMessage(String message) {
			StringCallback cb = mStringCallback;
			if (cb != null) {
				cb.onStringAvailable(message);
			}
		}

		@Override
		public void onError(Exception ex) {
			Log.d(TAG, getURI() + ": " + ex);
			mError = ex;
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			CompletedCallback cb;
			synchronized (this) {
				if (code != 1000) {
					mCloseError = mError != null ? mError
							: new IOException("closed " + code + " " + reason);
				}
				mClosed = true;
				cb = mClosedCallback;
				mClosedCallback = null;
			}
			if (cb != null) {
				cb.onCompleted(mCloseError);
			}
		}

		/** Set after the socket has already closed, the callback is called at once. */
		public void setClosedCallback(CompletedCallback callback) {
			boolean closed;
			synchronized (this) {
				closed = mClosed;
				mClosedCallback = closed ? null : callback;
			}
			if (closed && callback != null) {
				callback.onCompleted(mCloseError);
			}
		}

		public void setStringCallback(StringCallback callback) {
			mStringCallback = callback;
		}

		/** Ends a connect that did not open in time, the TCP socket included. */
		void abort() {
			close();
			Socket s = getSocket();
			if (s != null) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
