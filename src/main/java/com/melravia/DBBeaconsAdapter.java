/*
 * Stores beacon settings in a one-table SQLite database. The database is opened through a
 * SQLiteOpenHelper and written row by row. Callers must call open before any query or update and
 * close when done. To sync a beacon list, a caller disables every row and then updates or inserts
 * each listed beacon by its _id. Beacons missing from the list therefore stay in the table, marked
 * as disabled.
 */
package com.melravia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBBeaconsAdapter {

    private static final String DATABASE_NAME = "beacons.db";
    private static final String TABLE = "beacons";

    private final DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    private static class DatabaseHelper extends SQLiteOpenHelper {

	DatabaseHelper(Context context) {
	    // Schema version 1; onCreate builds the table the first time the file is opened.
	    super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	    // Columns come back in this order, so cursor index 0 is _id, 1 is enabled, 2 is uuid, 4 is
	    // minor, 6 is latitude and 7 is message. The tests read rows by these indices.
	    db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER, longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
    }

    public DBBeaconsAdapter(Context context) {
	dbHelper = new DatabaseHelper(context);
    }

    public DBBeaconsAdapter open() {
	// Sets the db field that every other method uses; calling any of them before open finds db
	// null.
	db = dbHelper.getWritableDatabase();
	return this;
    }

    public void close() {
	dbHelper.close();
    }

    public void disableAllBeacons() {
	ContentValues values = new ContentValues();
	// ContentValues stores a boolean as an SQLite integer, so enabled reads back as 0 or 1.
	values.put("enabled", false);
	// A null where clause touches every row.
	db.update(TABLE, values, null, null);
    }

    public Cursor getAllBeacons() {
	// Every column, ordered by _id, so rows come back in id order whatever order they were written
	// in.
	return db.query(TABLE, null, null, null, null, null, "_id");
    }

    public void updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
	// If no row has this id, nothing is written, so callers must choose between update and insert.
	db.update(TABLE, values(id, enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout), "_id = ?", new String[] { String.valueOf(id) });
    }

    public void addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
	// An id that already exists breaks the primary key; SQLiteDatabase.insert then returns -1
	// instead of throwing, and the row is left unchanged.
	db.insert(TABLE, null, values(id, enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout));
    }

    private static ContentValues values(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
	ContentValues values = new ContentValues();
	// The caller's id becomes the primary key itself, which is what lets updateBeacon find the row
	// again.
	values.put("_id", id);
	values.put("enabled", enabled);
	values.put("uuid", uuid);
	values.put("major", major);
	values.put("minor", minor);
	values.put("longitude", longitude);
	values.put("latitude", latitude);
	values.put("message", message);
	values.put("redirect_url", redirectUrl);
	values.put("distance", distance);
	values.put("timeout", timeout);
	return values;
    }
}
