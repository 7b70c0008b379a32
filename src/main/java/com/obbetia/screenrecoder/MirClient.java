package com.obbetia.screenrecoder;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.obbetia.skypai.SkyPaiActivity;

import java.io.ByteArrayOutputStream;

/**
 * Screen mirroring client. START (extra "serverip") connects to the TV's receiver on
 * ws://serverip:20098 and streams the screen from SkyPaiActivity.mMediaProjection: a virtual
 * display draws into an ImageReader, and each frame goes out as one JPEG binary message.
 * STOP, the receiver closing or the projection ending stop it. Each change is broadcast as
 * "com.tv.screenmirror.BROADCAST" with the extra "Action" = "STARTED" or "STOP".
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MirClient extends Service {

	private static final String TAG = "MirClient";
	public static final String BROADCAST = "com.tv.screenmirror.BROADCAST";
	/**
	 * The TV receiver's WebSocket port.
	 */
	static final int PORT = 20098;
	/**
	 * Milliseconds.
	 */
	private static final int CONNECT_TIMEOUT = 3000;
	private static final int JPEG_QUALITY = 60;

	/** The receiver being mirrored to, null when not running. */
	public static String CurrentServerIp = null;
	private static boolean mRunning = false;

	public static boolean getRunstatus() {
		return mRunning;
	}

	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	/** Counts connects; a connect or close reported for an older one is ignored. */
	private int mSession = 0;
	/**
	 * Volatile because the capture thread reads it for each frame while the main thread sets and
	 * clears it.
	 */
	private volatile WebSocket mSocket;
	private MediaProjection mProjection;
	private HandlerThread mCaptureThread;
	private Handler mCaptureHandler;
	/** Made, used and released on the capture thread only. */
	private ImageReader mImageReader;
	private VirtualDisplay mVirtualDisplay;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		Log.d(TAG, "action:" + action);
		if ("START".equals(action)) {
			start(intent.getStringExtra("serverip"));
		} else if ("STOP".equals(action)) {
			stop();
		}
		// A killed service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Read before end clears it, so STOP is sent only when a session was running.
		boolean running = mRunning;
		end();
		if (running) {
			sendStatus("STOP");
		}
		super.onDestroy();
	}

	/** A session already running is ended quietly, so its STOP does not reset the new switch. */
	private void start(final String ip) {
		end();
		if (ip == null || ip.length() == 0) {
			sendStatus("STOP");
			return;
		}
		// Kept by the callbacks below, which compare it with mSession.
		final int session = ++mSession;
		AsyncHttpClient.getDefaultInstance().websocket("ws://" + ip + ":" + PORT, null,
				CONNECT_TIMEOUT, new AsyncHttpClient.WebSocketConnectCallback() {
					@Override
					public void onCompleted(final Exception ex, final WebSocket webSocket, Uri uri) {
						// The connect result arrives on the library's thread and is moved to the
						// main thread.
						mMainHandler.post(new Runnable() {
							public void run() {
								connected(session, ip, ex, webSocket);
							}
						});
					}
				});
	}

	private void connected(final int session, String ip, Exception ex, WebSocket webSocket) {
		if (session != mSession) {
			// Stopped or restarted while connecting.
			if (webSocket != null) {
				webSocket.close();
			}
			return;
		}
		if (ex != null) {
			Log.d(TAG, "connect " + ip + " failed: " + ex);
			sendStatus("STOP");
			// mRunning is still false, so onDestroy sends no second STOP.
			stopSelf();
			return;
		}
		mSocket = webSocket;
		CurrentServerIp = ip;
		mRunning = true;
		webSocket.setClosedCallback(new CompletedCallback() {
			@Override
			public void onCompleted(Exception ex) {
				Log.d(TAG, "receiver closed: " + ex);
				mMainHandler.post(new Runnable() {
					public void run() {
						// end bumps mSession before closing, so a close it causes is ignored here.
						if (session == mSession) {
							stop();
						}
					}
				});
			}
		});
		// STARTED is sent even when startCapture finds no projection; the socket then stays open
		// without frames.
		sendStatus("STARTED");
		startCapture();
	}

	private void stop() {
		end();
		sendStatus("STOP");
		stopSelf();
	}

	/** Ends the capture and the connection, and any connect under way. */
	private void end() {
		// Bumped first, so pending connect and close callbacks are dropped.
		mSession++;
		stopCapture();
		WebSocket socket = mSocket;
		mSocket = null;
		if (socket != null) {
			socket.close();
		}
		CurrentServerIp = null;
		mRunning = false;
	}

	private void sendStatus(String action) {
		Intent intent = new Intent(BROADCAST);
		intent.putExtra("Action", action);
		sendBroadcast(intent);
	}

	private void startCapture() {
		mProjection = SkyPaiActivity.mMediaProjection;
		if (mProjection == null) {
			Log.w(TAG, "no screen capture permission");
			return;
		}
		// onStop runs on the main thread, with the other state changes.
		mProjection.registerCallback(mProjectionCallback, mMainHandler);
		// Half the screen size keeps the frames small enough for Wi-Fi.
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		// e.g. 1080x1920 gives 540x960.
		final int width = metrics.widthPixels / 2;
		final int height = metrics.heightPixels / 2;
		// Copied, since stopCapture may clear mProjection before the post runs.
		final MediaProjection projection = mProjection;
		mCaptureThread = new HandlerThread(TAG);
		mCaptureThread.start();
		mCaptureHandler = new Handler(mCaptureThread.getLooper());
		// The reader and the display live on the capture thread, which also takes the frames.
		mCaptureHandler.post(new Runnable() {
			public void run() {
				// Two buffers: one can be encoded while the display draws the next.
				mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
				mImageReader.setOnImageAvailableListener(mFrameListener, mCaptureHandler);
				try {
					// If this fails, the reader gets no frames, and stopCapture skips the missing
					// display.
					mVirtualDisplay = projection.createVirtualDisplay(TAG, width, height,
							metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
							mImageReader.getSurface(), null, null);
				} catch (RuntimeException e) {
					Log.w(TAG, "no virtual display: " + e);
				}
			}
		});
	}

	/** The display and reader are released on the capture thread, after any frame it is sending. */
	private void stopCapture() {
		if (mCaptureThread == null) {
			return;
		}
		// mProjection is set whenever mCaptureThread is, since startCapture returns before making
		// the thread when it is null.
		mProjection.unregisterCallback(mProjectionCallback);
		mProjection = null;
		// Copied because the fields are cleared below before the post runs.
		final HandlerThread thread = mCaptureThread;
		mCaptureHandler.post(new Runnable() {
			public void run() {
				if (mVirtualDisplay != null) {
					mVirtualDisplay.release();
				}
				mImageReader.close();
				mVirtualDisplay = null;
				mImageReader = null;
				// quit drops messages still queued, so no frame runs after the reader is closed.
				thread.quit();
			}
		});
		mCaptureThread = null;
		mCaptureHandler = null;
	}

	private MediaProjection.Callback mProjectionCallback = new MediaProjection.Callback() {
		@Override
		public void onStop() {
			Log.d(TAG, "projection stopped");
			// Only a running session stops, so a projection ending after end sends no second STOP.
			if (mRunning) {
				stop();
			}
		}
	};

	private ImageReader.OnImageAvailableListener mFrameListener = new ImageReader.OnImageAvailableListener() {
		@Override
		public void onImageAvailable(ImageReader reader) {
			Image image = null;
			byte[] jpeg;
			try {
				// One image per call: the reader holds at most two, each closed below.
				image = reader.acquireNextImage();
				if (image == null) {
					return;
				}
				jpeg = toJpeg(image);
			} catch (RuntimeException e) {
				Log.d(TAG, "frame: " + e);
				return;
			} finally {
				if (image != null) {
					// The image is closed before sending, so its buffer is free while the JPEG
					// goes out.
					image.close();
				}
			}
			// Read once: end may clear it meanwhile.
			WebSocket socket = mSocket;
			if (socket != null) {
				try {
					socket.send(jpeg);
				} catch (RuntimeException e) {
					Log.d(TAG, "send: " + e);
				}
			}
		}
	};

	/** The RGBA rows may be padded: the bitmap takes the row stride and is then cut to size. */
	private static byte[] toJpeg(Image image) {
		Image.Plane plane = image.getPlanes()[0];
		int width = image.getWidth();
		int height = image.getHeight();
		// For example, width 540, row stride 2176 and pixel stride 4 give a 544-wide bitmap, cut
		// to 540.
		Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(),
				height, Bitmap.Config.ARGB_8888);
		padded.copyPixelsFromBuffer(plane.getBuffer());
		Bitmap frame = Bitmap.createBitmap(padded, 0, 0, width, height);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		// frame may be padded itself; each bitmap is recycled once.
		if (frame != padded) {
			frame.recycle();
		}
		padded.recycle();
		return out.toByteArray();
	}
}
