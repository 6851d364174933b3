package com.lorsatec.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The saved cameras, one row of table TabCameras each. The DID (dev_id1) and the view password
 * (view_pwd) are stored encoded ({@link #encodeString(String)}). The cursors of {@link #loadAll()}
 * and {@link #loadSpecificDivice(String)} have the columns in the order of {@link #COLUMNS}, which
 * the screens read by index: 0 _id, 1 cam_name, 2 dev_id1, 5 view_pwd, 7 reserv1 (device model).
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "cameras.db";
	private static final String TABLE = "TabCameras";
	private static final String[] COLUMNS = { "_id", "cam_name", "dev_id1", "system_type_num", "wakeup_pattern",
			"view_pwd", "four_quad_view_index", "reserv1", "talking_volume_switch", "intercom_amp" };

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, cam_name TEXT,"
				+ " dev_id1 TEXT, system_type_num INTEGER DEFAULT 0, wakeup_pattern TEXT, view_pwd TEXT,"
				+ " four_quad_view_index INTEGER DEFAULT -1, reserv1 TEXT DEFAULT '',"
				+ " talking_volume_switch INTEGER DEFAULT 0, intercom_amp REAL DEFAULT 1.0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor loadAll() {
		return getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, "_id");
	}

	public int getCount() {
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
	}

	/** The row of this (plain) DID. */
	public Cursor loadSpecificDivice(String did) {
		return getReadableDatabase().query(TABLE, COLUMNS, "dev_id1 = ?", new String[] { encodeString(did) },
				null, null, "_id");
	}

	/** The camera's name, or null when no row has this DID. */
	public String querySystemName(String did) {
		return queryColumn(did, "cam_name", null);
	}

	/** The four-camera view slot (0-3), or -1. */
	public int queryFourQuadViewIndex(String did) {
		return Integer.parseInt(queryColumn(did, "four_quad_view_index", "-1"));
	}

	public boolean queryTalkingVolumeSwitch(String did) {
		return Integer.parseInt(queryColumn(did, "talking_volume_switch", "0")) != 0;
	}

	public float queryIntercomAmp(String did) {
		return Float.parseFloat(queryColumn(did, "intercom_amp", "1.0"));
	}

	private String queryColumn(String did, String column, String absent) {
		try (Cursor cursor = getReadableDatabase().query(TABLE, new String[] { column }, "dev_id1 = ?",
				new String[] { encodeString(did) }, null, null, "_id", "1")) {
			return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : absent;
		}
	}

	/** Inserts a row and returns its _id, or -1 on failure. */
	public static long insert(Context context, String table, ContentValues values) {
		DatabaseHelper helper = new DatabaseHelper(context);
		try {
			return helper.getWritableDatabase().insert(table, null, values);
		} finally {
			helper.close();
		}
	}

	public static void update(Context context, String table, ContentValues values, int rowId) {
		DatabaseHelper helper = new DatabaseHelper(context);
		try {
			helper.getWritableDatabase().update(table, values, "_id = ?", new String[] { String.valueOf(rowId) });
		} finally {
			helper.close();
		}
	}

	public static void delete(Context context, int rowId) {
		DatabaseHelper helper = new DatabaseHelper(context);
		try {
			helper.getWritableDatabase().delete(TABLE, "_id = ?", new String[] { String.valueOf(rowId) });
		} finally {
			helper.close();
		}
	}

	/** The stored form of a DID or password (Base64 of its UTF-8 bytes); null stays null. */
	public static String encodeString(String plain) {
		return plain == null ? null : Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String decodeString(String stored) {
		return stored == null ? null : new String(Base64.decode(stored, Base64.NO_WRAP), StandardCharsets.UTF_8);
	}
}
