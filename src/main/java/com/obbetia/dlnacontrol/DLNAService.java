/*
 * Serves local media files over HTTP to renderers: onCreate starts a NanoHTTPD server on PORT, and
 * serve logs each request that answer handles. answer checks the path, findFile maps kind and id
 * to a file path and MIME type through MediaStore, and sendFile streams the file whole or as one
 * byte range. A bad path, unknown id, missing file or read error gets a 404. onDestroy stops the
 * server.
 */
package com.obbetia.dlnacontrol;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * The phone's media server: a TV that was pushed http://phone:9999/s/<image|video|audio>/<id>
 * (ImageData, VideoData, AudioData.getURI) fetches the file MediaStore names for that id here.
 * Runs while the service lives; SkyPaiActivity binds it.
 */
public class DLNAService extends Service {

	private static final String TAG = "DLNAService";
	public static final int PORT = 9999;

	private final IBinder mBinder = new ServiceBinder();
	private MediaServer mServer;

	public class ServiceBinder extends Binder {
		public DLNAService getService() {
			return DLNAService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mServer = new MediaServer();
		try {
			mServer.start();
			Log.i(TAG, "media server on port " + PORT);
		} catch (IOException e) {
			// If the server cannot start, the service still runs and binds, but nothing listens on
			// the port.
			Log.e(TAG, "media server not started: " + e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		mServer.stop();
		super.onDestroy();
	}

	/**
	 * The file and MIME type served for /s/<kind>/<id>, or null. A negative image id is a copy
	 * RemoteActivity rotated and saved: (-id) % 4 = 0, 1, 2, 3 (0, 90, 180, 270 degrees) is
	 * image_1.jpg .. image_4.jpg in external storage, e.g. -409 is image_2.jpg.
	 */
	private String[] findFile(String kind, long id) {
		Uri uri;
		if ("image".equals(kind)) {
			if (id < 0) {
				File copy = new File(Environment.getExternalStorageDirectory(), "image_"
						+ ((-id) % 4 + 1) + ".jpg");
				return new String[] { copy.getPath(), "image/jpeg" };
			}
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		} else if ("video".equals(kind)) {
			uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		} else if ("audio".equals(kind)) {
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		} else {
			return null;
		}
		// Looks up the one row with this _ID: column 0 is the path and column 1 the MIME type, and
		// answer handles either being null.
		Cursor cursor = getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE },
				MediaStore.MediaColumns._ID + "=?", new String[] { String.valueOf(id) }, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			return new String[] { cursor.getString(0), cursor.getString(1) };
		} finally {
			// The finally closes the cursor on both the empty path and the found path.
			cursor.close();
		}
	}

	private class MediaServer extends NanoHTTPD {

		MediaServer() {
			super(PORT);
		}

		@Override
		public Response serve(IHTTPSession session) {
			Response response = answer(session);
			Log.i(TAG, session.getMethod() + " " + session.getUri() + " "
					+ response.getStatus().getRequestStatus() + " to "
					+ session.getRemoteIpAddress());
			return response;
		}

		private Response answer(IHTTPSession session) {
			// "/s/audio/42" splits into "", "s", "audio", "42".
			String[] parts = session.getUri().split("/");
			// Only exactly /s/<kind>/<id> is accepted: "/s/audio" splits into 3 parts and
			// "/s/audio/42/x" into 5, so both get 404.
			if (parts.length != 4 || !"s".equals(parts[1])) {
				return notFound();
			}
			long id;
			try {
				// A non-numeric id gets 404, while a negative one parses and reaches findFile.
				id = Long.parseLong(parts[3]);
			} catch (NumberFormatException e) {
				return notFound();
			}
			String[] found = findFile(parts[2], id);
			if (found == null || found[0] == null) {
				return notFound();
			}
			File file = new File(found[0]);
			if (!file.isFile()) {
				return notFound();
			}
			// When MediaStore gives no MIME type for the row, the generic binary type is sent.
			String mime = found[1] != null ? found[1] : "application/octet-stream";
			try {
				return sendFile(file, mime, session.getHeaders().get("range"));
			} catch (IOException e) {
				return notFound();
			}
		}

		/**
		 * The whole file, or with "Range: bytes=a-b" ("a-", "-n") the part asked for (206);
		 * GStreamer's HTTP source asks for ranges when it seeks.
		 */
		private Response sendFile(File file, String mime, String range) throws IOException {
			long length = file.length();
			long start = 0;
			long end = length - 1;
			boolean partial = false;
			// Only a single bytes range is honoured; any other unit, or several ranges (a comma),
			// gets the whole file with 200.
			if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
				String spec = range.substring(6).trim();
				int dash = spec.indexOf('-');
				try {
					if (dash == 0) {
						// Suffix form "-n" asks for the last n bytes: length 1000 and "-200" give
						// start 800 and end 999, and an n larger than the file starts at 0.
						start = Math.max(0, length - Long.parseLong(spec.substring(1)));
					} else if (dash > 0) {
						start = Long.parseLong(spec.substring(0, dash));
						if (dash < spec.length() - 1) {
							// Open form "a-" keeps end at length-1, and an end past the file is
							// clipped: "500-5000" on 1000 bytes gives 500-999.
							end = Math.min(end, Long.parseLong(spec.substring(dash + 1)));
						}
					}
					// A spec with no dash, like an unparsable number, leaves a full 200 response
					// from byte 0.
					partial = dash >= 0;
				} catch (NumberFormatException e) {
					partial = false;
					start = 0;
				}
				// "1000-" on a 1000-byte file, or "600-500", gets 416 with the total length.
				if (partial && (start >= length || start > end)) {
					Response r = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE,
							MIME_PLAINTEXT, "");
					r.addHeader("Content-Range", "bytes */" + length);
					return r;
				}
			}
			InputStream in = new FileInputStream(file);
			if (start > 0) {
				in.skip(start);
			}
			Response r = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT
					: Response.Status.OK, mime, in, end - start + 1);
			r.addHeader("Accept-Ranges", "bytes");
			if (partial) {
				r.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
			}
			return r;
		}

		private Response notFound() {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
		}
	}
}
