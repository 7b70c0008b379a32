/*
 * A stand-in of Android's media provider (MediaStore), written for this project's host: the
 * phone's own provider is not there under Robolectric. Registered for the authority "media", it
 * answers only the queries the local-media tab and DLNAService make, on
 * content://media/external/{images,audio,video}/media, from the files of one folder
 * (setFolder; the host calls it):
 * - kind by extension: jpg jpeg png gif bmp are images; wav mp3 ogg flac m4a aac are audio;
 *   mp4 mkv avi 3gp webm ts are videos; other files are left out;
 * - _id: 1.. in the order of the file names, over all kinds; _data: the path; _size: the length;
 *   date_added: the file's modification time in seconds; mime_type: from the extension;
 * - title and artist: a file named "Artist - Title.ext" gives both, any other name is the title
 *   with artist "<unknown>" (MediaStore's word for it);
 * - duration (ms): read from a WAV header, 0 for other files; resolution: null;
 * - projection is honoured (null is every column), selection only as "_id=?", sort order as
 *   "<column> [asc|desc]".
 * Anything else (other URIs, thumbnails, writes) gets null or nothing, so MediaStore's thumbnail
 * calls return null and the app shows its default pictures.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MediaProvider extends ContentProvider {

	private static final String TAG = "MediaProvider";
	private static final String[] COLUMNS = { "_id", "_data", "title", "_size", "duration",
			"artist", "mime_type", "resolution", "date_added" };
	private static final String[] IMAGE = { "jpg", "image/jpeg", "jpeg", "image/jpeg", "png",
			"image/png", "gif", "image/gif", "bmp", "image/bmp" };
	private static final String[] AUDIO = { "wav", "audio/x-wav", "mp3", "audio/mpeg", "ogg",
			"audio/ogg", "flac", "audio/flac", "m4a", "audio/mp4", "aac", "audio/aac" };
	private static final String[] VIDEO = { "mp4", "video/mp4", "mkv", "video/x-matroska", "3gp",
			"video/3gpp", "webm", "video/webm", "avi", "video/x-msvideo", "ts", "video/mp2t" };

	private static volatile File sFolder;

	/** The folder whose files are the phone's media; null is none. */
	public static void setFolder(File folder) {
		sFolder = folder;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.size() != 3 || !"external".equals(path.get(0)) || !"media".equals(path.get(2))) {
			Log.w(TAG, "not answered: " + uri);
			return null;
		}
		String[] kind;
		if ("images".equals(path.get(1))) {
			kind = IMAGE;
		} else if ("audio".equals(path.get(1))) {
			kind = AUDIO;
		} else if ("video".equals(path.get(1))) {
			kind = VIDEO;
		} else {
			Log.w(TAG, "not answered: " + uri);
			return null;
		}
		String wantedId = null;
		if (selection != null) {
			// Any selection but "_id=?" gives null here, while the real provider passes selections
			// on to its database as where clauses.
			if (!selection.replace(" ", "").equalsIgnoreCase("_id=?") || selectionArgs == null) {
				Log.w(TAG, "selection not supported: " + selection);
				return null;
			}
			wantedId = selectionArgs[0];
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		File[] files = sFolder == null ? null : sFolder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			long id = 0;
			for (File file : files) {
				String ext = extension(file.getName());
				if (!file.isFile() || (mime(IMAGE, ext) == null && mime(AUDIO, ext) == null
						&& mime(VIDEO, ext) == null)) {
					continue;
				}
				id++;
				String mime = mime(kind, ext);
				if (mime == null || (wantedId != null && !wantedId.equals(String.valueOf(id)))) {
					continue;
				}
				rows.add(row(id, file, mime));
			}
		}
		sort(rows, sortOrder);
		String[] columns = projection != null ? projection : COLUMNS;
		MatrixCursor cursor = new MatrixCursor(columns);
		for (Object[] row : rows) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				int index = Arrays.asList(COLUMNS).indexOf(columns[i]);
				values[i] = index < 0 ? null : row[index];
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	private static Object[] row(long id, File file, String mime) {
		String name = file.getName();
		String title = name.substring(0, name.lastIndexOf('.'));
		String artist = "<unknown>";
		int dash = title.indexOf(" - ");
		if (dash > 0) {
			artist = title.substring(0, dash);
			title = title.substring(dash + 3);
		}
		// Only WAV files get a duration here; the real provider stores one for all scanned audio
		// and video.
		long duration = mime.equals("audio/x-wav") ? wavDuration(file) : 0;
		// date_added is the modification time here, while MediaStore records when the file was
		// added.
		return new Object[] { id, file.getPath(), title, file.length(), duration, artist, mime,
				null, file.lastModified() / 1000 };
	}

	/** Orders rows by "<column> [asc|desc]"; rows that tie keep their order (by _id). */
	private static void sort(List<Object[]> rows, String sortOrder) {
		if (sortOrder == null) {
			return;
		}
		String[] words = sortOrder.trim().split("\\s+");
		final int index = Arrays.asList(COLUMNS).indexOf(words[0]);
		if (index < 0) {
			return;
		}
		Comparator<Object[]> byColumn = new Comparator<Object[]>() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public int compare(Object[] a, Object[] b) {
				if (a[index] == null || b[index] == null) {
					return a[index] == null ? (b[index] == null ? 0 : -1) : 1;
				}
				return ((Comparable) a[index]).compareTo(b[index]);
			}
		};
		if (words.length > 1 && words[1].equalsIgnoreCase("desc")) {
			byColumn = Collections.reverseOrder(byColumn);
		}
		Collections.sort(rows, byColumn);
	}

	/**
	 * A RIFF/WAVE file's length in ms: the data chunk's size over the fmt chunk's byte rate;
	 * 0 when the header can't be read.
	 */
	private static long wavDuration(File file) {
		byte[] head = new byte[4096];
		int n = 0;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			int r;
			while (n < head.length && (r = in.read(head, n, head.length - n)) > 0) {
				n += r;
			}
		} catch (IOException e) {
			return 0;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		if (n < 12 || !new String(head, 0, 4).equals("RIFF")
				|| !new String(head, 8, 4).equals("WAVE")) {
			return 0;
		}
		long byteRate = 0;
		for (int pos = 12; pos + 8 <= n;) {
			String chunk = new String(head, pos, 4);
			long size = le(head, pos + 4);
			if (chunk.equals("fmt ") && pos + 20 <= n) {
				byteRate = le(head, pos + 16);
			} else if (chunk.equals("data")) {
				return byteRate > 0 ? size * 1000 / byteRate : 0;
			}
			pos += 8 + size + (size & 1);
		}
		return 0;
	}

	private static long le(byte[] b, int pos) {
		return (b[pos] & 0xffL) | (b[pos + 1] & 0xffL) << 8 | (b[pos + 2] & 0xffL) << 16
				| (b[pos + 3] & 0xffL) << 24;
	}

	private static String extension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
	}

	private static String mime(String[] table, String ext) {
		for (int i = 0; i < table.length; i += 2) {
			if (table[i].equals(ext)) {
				return table[i + 1];
			}
		}
		return null;
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI here; the real provider gives a MIME type for its media URIs.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Nothing is stored here, unlike the real provider, which inserts a row.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
