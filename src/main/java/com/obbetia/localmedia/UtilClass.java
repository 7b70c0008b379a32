/*
 * Static helpers for dp-to-pixel conversion, app folders under external storage with flash and
 * internal-storage fallbacks, human-readable size and duration strings, the package version code
 * and a CJK character check. Each method stands alone and keeps no state.
 */
package com.obbetia.localmedia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class UtilClass {

	/**
	 * Root folder name under external storage, the flash mount or the internal files dir. The
	 * other names are subfolders of it.
	 */
	public static final String DIR = "Ushi";
	public static final String TEMP_DIR = "temp";
	public static final String Video_DIR = "vedio";
	public static final String App_DIR = "app";

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
		// + 0.5 = 5.
		return (int) (dpValue * scale + 0.5f);
	}

	public static float dip2pxFloat(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return dpValue * scale + 0.5f;
	}

	/**
	 * Returns null when external storage is unavailable, otherwise the temp subfolder, creating it
	 * on first use.
	 */
	public static File getTempDir() {
		File sdDir = getDir();
		File tempDir;
		if (sdDir == null || !sdDir.exists())
			return null;

		tempDir = new File(sdDir, TEMP_DIR);
		if (!tempDir.exists()) {
			tempDir.mkdir();
		}

		return tempDir;
	}

	public static File getVideoDir() {
		File sdDir = getDir();
		File videoDir;
		if (sdDir == null || !sdDir.exists())
			return null;

		videoDir = new File(sdDir, Video_DIR);
		if (!videoDir.exists()) {
			videoDir.mkdir();
		}

		return videoDir;
	}

	/**
	 * Tries external storage first, then /flash when hasFlash says it is writable, and finally the
	 * app's internal files dir. Each path ends in DIR/app.
	 */
	public static File getAppDir(Context context) {
		File sdDir = getDir();
		File appDir;
		if (sdDir != null && sdDir.exists()) {
			appDir = new File(sdDir, App_DIR);
			if (!appDir.exists())
				appDir.mkdir();

			return appDir;
		}

		if (hasFlash()) {
			sdDir = new File("/flash/" + DIR);
			if (!sdDir.exists())
				sdDir.mkdir();

			appDir = new File(sdDir, App_DIR);
			if (!appDir.exists())
				appDir.mkdir();

			return appDir;

		}

		sdDir = new File(context.getFilesDir(), DIR);
		if (!sdDir.exists())
			sdDir.mkdir();

		appDir = new File(sdDir, App_DIR);
		if (!appDir.exists())
			appDir.mkdir();

		return appDir;
	}

	private static boolean hasFlash() {
		// Probes writability by creating and deleting a test file. An I/O error or an already
		// existing file yields false.
		String fn = "/flash/test.dat";
		File file = new File(fn);
		boolean res = false;
		try {
			if (file.createNewFile()) {
				file.delete();
				res = true;
			}
		} catch (IOException e) {
		}
		return res;
	}

	public static File getDir() {
		// Creates DIR under the external storage root when missing. Returns null only when that
		// root does not exist.
		if (Environment.getExternalStorageDirectory().exists()) {
			File f = new File(Environment.getExternalStorageDirectory(), DIR);
			if (!f.exists())
				f.mkdir();

			return f;
		}

		return null;
	}

	public static String computeLength(long size) {
		long temp = size;
		int count = 0;
		// count ends one past the unit index: 1536 gives temp 1 (count 1), then 0 (count 2). That
		// is unit 1, so 1536 / 1024 = "1.50K". A size of 500 stops at count 1 and gives
		// "500.00Byte".
		while (true) {
			temp = temp / 1024;
			count++;
			if (temp <= 0) {
				break;
			}
		}
		double result = size / Math.pow(1024, count - 1);
		DecimalFormat dcmFmt = new DecimalFormat("0.00");
		String lengthString = dcmFmt.format(result);
		switch (count - 1) {
		case 0:
			lengthString += "Byte";
			break;
		case 1:
			lengthString += "K";
			break;
		case 2:
			lengthString += "M";
			break;
		case 3:
			lengthString += "G";
			break;
		case 4:
			lengthString += "T";
			break;
		case 5:
			lengthString += "P";
			break;
		// A long reaches at most 8 E, the next power.
		default:
			lengthString += "E";
			break;
		}
		return lengthString;
	}

	/**
	 * Formats a millisecond time as a colon-separated string; the day part
	 * and the millisecond part are optional.
	 */
	public static String millisTimeToDotFormat(long millisTime, boolean hasDay, boolean hasMills) {
		long MILLIS_TO_SECOND = 1000;
		long MILLIS_TO_MINUTE = MILLIS_TO_SECOND * 60;
		long MILLIS_TO_HOUR = MILLIS_TO_MINUTE * 60;
		long MILLIS_TO_DAY = MILLIS_TO_HOUR * 24;

		String tmpForDay = "";
		String tmpForMills = "";
		String strDay;
		String strHour;
		String strMin;
		String strSec;
		String strMills;

		// Each field subtracts the larger units first: 3723004 ms gives 0 days, 1 h, 2 min, 3 s
		// and 4 ms. Without the day part that formats as "01:02:03.004".
		long day = millisTime / MILLIS_TO_DAY;
		long hour = (millisTime - day * MILLIS_TO_DAY) / MILLIS_TO_HOUR;
		long minute = (millisTime - day * MILLIS_TO_DAY - hour * MILLIS_TO_HOUR) / MILLIS_TO_MINUTE;
		long seconds = (millisTime - day * MILLIS_TO_DAY - hour * MILLIS_TO_HOUR - minute
				* MILLIS_TO_MINUTE)
				/ MILLIS_TO_SECOND;
		long millis = millisTime - day * MILLIS_TO_DAY - hour * MILLIS_TO_HOUR - minute
				* MILLIS_TO_MINUTE - seconds * MILLIS_TO_SECOND;

		// Each field is padded to at least two digits, and values of 10 or more print as they are.
		strDay = (day < 10) ? ("0" + day) : ("" + day);
		strHour = (hour < 10) ? ("0" + hour) : ("" + hour);
		strMin = (minute < 10) ? ("0" + minute) : ("" + minute);
		strSec = (seconds < 10) ? ("0" + seconds) : ("" + seconds);
		// Millis are padded to three digits: 4 gives "004", 40 gives "040".
		strMills = (millis < 10) ? ("00" + millis) : (millis < 100) ? ("0" + millis) : ("" + millis);

		if (hasDay) {
			tmpForDay = strDay + ":";
		}
		if (hasMills) {
			tmpForMills = "." + strMills;
		}

		if (!hasDay) {
			// Without a day part, a zero hour is dropped: 125000 ms gives "02:05".
			if (strHour.equals("00")) {
				return strMin + ":" + strSec + tmpForMills;
			} else
				return strHour + ":" + strMin + ":" + strSec + tmpForMills;
		} else
			return tmpForDay + strHour + ":" + strMin + ":" + strSec + tmpForMills;
	}

	public static int getVerCode(Context context) {
		// Stays -1 when the package manager does not know this package.
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return verCode;
	}

	public static final boolean isChineseCharacter(String chineseStr) {
		char[] charArray = chineseStr.toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			// Returns true as soon as any char lies in U+4E00..U+9FBB, inside the CJK Unified
			// Ideographs block. An empty string returns false.
			if ((charArray[i] >= '\u4e00')
					&& (charArray[i] <= '\u9fbb')) {
				return true;
			}
		}
		return false;

	}

}
