package com.obbetia.dlna;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The media server's store: containers, items and their resources, as DMSStore reads and writes
 * them. Every row is keyed by its DIDL string_id; parent_id and ower_id name the owner's string_id.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

	/**
	 * Changing the file name starts a new, empty store; existing rows stay in the old file.
	 */
	private static final String DB_NAME = "dms.db";
	private static final int DB_VERSION = 1;

	public DatabaseOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tb_container (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "string_id TEXT, parent_id TEXT, title TEXT, creator TEXT, "
				+ "child_count INTEGER DEFAULT 0, clazz TEXT)");
		db.execSQL("CREATE TABLE tb_item (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "string_id TEXT, parent_id TEXT, title TEXT, creator TEXT, clazz TEXT)");
		// ower_id holds the string_id of the item the resource belongs to. duration is text, not
		// milliseconds.
		db.execSQL("CREATE TABLE tb_resource (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "string_id TEXT, ower_id TEXT, local_file TEXT, mime TEXT, size INTEGER, "
				+ "duration TEXT, bitrate INTEGER, sample_frequency INTEGER, bit_per_sample INTEGER, "
				+ "nr_audio_channels INTEGER, color_depth INTEGER, protection TEXT, resolution TEXT, "
				+ "value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
