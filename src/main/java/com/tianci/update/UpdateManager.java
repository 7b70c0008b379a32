/*
 * Checks a JSON version file on a background thread, then on the main thread tells a static
 * listener whether a newer version code exists and offers a dialog that opens the download URL.
 * checkUpdate reads the address from the application's manifest meta-data on the calling thread,
 * then starts a worker that fetches and parses the file and posts the result to mHandler, which
 * runs onChecked on the main looper. Every failure (no address, a status other than 200, bad JSON,
 * I/O errors) gives a null result, which counts as no update. The listener slot is static, so all
 * instances share it.
 */
package com.tianci.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obbetia.icast.mobile.R;
import com.obbetia.localmedia.UtilClass;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks for a newer version of the app.
 * 
 * The update address is the meta-data "update_url" of the manifest's
 * application. It gives a small JSON version file:
 * {"versionCode":2,"versionName":"1.1","url":"http://.../icast.apk"}
 */
public class UpdateManager {
	/**
	 * Both the connect and the read timeout use this value, 5 seconds each.
	 */
	private static final String TAG = "UpdateManager";
	private static final String META_UPDATE_URL = "update_url";
	private static final int TIMEOUT = 5000;

	/**
	 * One slot for the whole process: registering replaces the previous listener, and null turns
	 * notification off because onChecked checks for null.
	 */
	private static CheckUpdateListener mCheckUpdateListener = null;

	public interface CheckUpdateListener {
		/**
		 * Also receives false when the check failed, so false does not prove the app is current.
		 */
		void CheckUpdateListener(Boolean needUpdate);
	}

	public static void registerCheckUpdateListener(CheckUpdateListener l) {
		mCheckUpdateListener = l;
	}

	private Context mContext;
	/**
	 * Bound to the main looper, so onChecked and the dialog run on the UI thread whichever thread
	 * called checkUpdate.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context context) {
		mContext = context;
	}

	/**
	 * Each call starts its own thread, and the result is posted even when it is null, so a
	 * registered listener hears once per call.
	 */
	public void checkUpdate() {
		final String updateUrl = getUpdateUrl();
		new Thread("UpdateCheck") {
			public void run() {
				VersionInfo info = null;
				// With no address there is no network call, latest stays null and onChecked
				// reports false.
				if (updateUrl != null) {
					info = readVersionInfo(updateUrl);
				}
				final VersionInfo latest = info;
				mHandler.post(new Runnable() {
					public void run() {
						onChecked(latest);
					}
				});
			}
		}.start();
	}

	private static class VersionInfo {
		int versionCode;
		String versionName;
		String url;
	}

	/**
	 * Returns null when the package lookup fails, when there is no meta-data bundle, or when the
	 * key is absent; the warning is logged only in the first two cases.
	 */
	private String getUpdateUrl() {
		try {
			ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(
					mContext.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				return ai.metaData.getString(META_UPDATE_URL);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		Log.w(TAG, "no update address (meta-data " + META_UPDATE_URL + ")");
		return null;
	}

	/**
	 * Blocking network read, called only from the worker thread started by checkUpdate.
	 */
	private VersionInfo readVersionInfo(String updateUrl) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(updateUrl).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// getResponseCode sends the request; any other status, redirects included, ends the
			// check with null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "version file: HTTP " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			// The whole body is buffered in memory before it is parsed.
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			JSONObject json = new JSONObject(out.toString("UTF-8"));
			VersionInfo info = new VersionInfo();
			// versionCode and url are required (getInt and getString throw, and the catch below
			// returns null); versionName is optional, so {"versionCode":2,"url":"u"} gives
			// versionName "".
			info.versionCode = json.getInt("versionCode");
			info.versionName = json.optString("versionName", "");
			info.url = json.getString("url");
			return info;
		} catch (Exception e) {
			Log.w(TAG, "version check failed: " + e);
			return null;
		} finally {
			// Runs on every path, the early return for a bad status included.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void onChecked(VersionInfo latest) {
		// Example: a file versionCode of 2 against an installed code of 1 gives true; an equal or
		// lower code gives false.
		boolean needUpdate = latest != null
				&& latest.versionCode > UtilClass.getVerCode(mContext);
		Log.i(TAG, "needUpdate " + needUpdate);
		// The listener hears the result before the dialog is shown.
		if (mCheckUpdateListener != null) {
			mCheckUpdateListener.CheckUpdateListener(needUpdate);
		}
		if (needUpdate) {
			showNoticeDialog(latest);
		}
	}

	private void showNoticeDialog(final VersionInfo latest) {
		// A finishing Activity has no window left to host the dialog; any other kind of context
		// goes straight on to the builder.
		if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_update_title);
		// versionName is filled into the message and may be the empty default.
		builder.setMessage(mContext.getString(R.string.soft_update_info,
				latest.versionName));
		builder.setPositiveButton(R.string.soft_update_updatebtn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(latest.url));
						// NEW_TASK lets startActivity work when mContext is not an Activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							mContext.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Log.w(TAG, "nothing opens " + latest.url);
						}
					}
				});
		builder.setNegativeButton(R.string.soft_update_later,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
}
