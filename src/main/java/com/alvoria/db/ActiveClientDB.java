/*
 * Keeps a pair of text flags in a one-table SQLite database and reads them back. Callers construct
 * the object, call open() to store a writable database in db, then use getFirstFlag and
 * saveFirstFlag, and call close() when done; both query methods use db, so open() must come first.
 * saveFirstFlag inserts only when the table is empty and otherwise updates the first row found, so
 * this class never adds a second row. The nested helper creates the table on first use and, on a
 * version change, drops and recreates it, which discards any stored flags.
 */
package com.alvoria.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class ActiveClientDB {
	public static final String _DATABASE_NAME = "activeclientdb";
	public static final String _ACTIVE_TABLE_NAME = "active";
	public static final String _COLUMN_ROWID = "_id";
	public static final String _COLUMN_ACTIVEFLAG = "activeflag";
	public static final String _COLUMN_FLAG = "flag";

	/**
	 * Raising this value makes SQLiteOpenHelper run onUpgrade, which deletes the table and its
	 * data.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * activeflag is NOT NULL while flag may be null; insertFlag and updateFlag each make sure
	 * activeflag is never null when written.
	 */
	private static final String DATABASE_CREATE = "create table active (_id INTEGER primary key autoincrement, "
			+ "activeflag TEXT not null, flag TEXT);";

	private final Context context; 
	
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	public ActiveClientDB(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}
	
	/**
	 * The first call may create the database file and run onCreate; returning this allows new
	 * ActiveClientDB(ctx).open().
	 */
	public ActiveClientDB open() throws SQLException {
        db = DBHelper.getWritableDatabase();
        return this;
    }

	public void close() {
		DBHelper.close();
	}

	/**
	 * The DISTINCT query has no ordering, so "first" is whichever row SQLite returns; on an empty
	 * table moveToFirst returns false but the cursor is still returned, so the caller must check
	 * its position and close it.
	 */
	public Cursor getFirstFlag() throws SQLException {
		Cursor cursor = db.query(true, _ACTIVE_TABLE_NAME, new String[] {
				_COLUMN_ACTIVEFLAG, _COLUMN_FLAG }, null, null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	/**
	 * Returns -1 without touching the database when activeflag is null or empty, the same value
	 * db.insert returns on failure; otherwise it returns the new row id.
	 */
	private long insertFlag(String strActiveFlag, String strFlag) {
		if(TextUtils.isEmpty(strActiveFlag)){
			return -1;
		}

        ContentValues initialValues = new ContentValues();
        initialValues.put(_COLUMN_ACTIVEFLAG, strActiveFlag);
        initialValues.put(_COLUMN_FLAG, strFlag);

        return db.insert(_ACTIVE_TABLE_NAME, null, initialValues);
    }
	
	/**
	 * Nulls become empty strings to satisfy the NOT NULL column; returns the number of rows
	 * changed by the _id match.
	 */
	private int updateFlag(long rowId, String strActiveFlag, String strFlag) {
		ContentValues args = new ContentValues();
		if(strFlag == null) {
			strFlag = "";
		}
		if(strActiveFlag == null) {
			strActiveFlag = "";
		}
		
        args.put(_COLUMN_ACTIVEFLAG, strActiveFlag);
        args.put(_COLUMN_FLAG, strFlag);

        return db.update(_ACTIVE_TABLE_NAME, args, _COLUMN_ROWID + "=" + rowId, null);
    }
	
	/**
	 * Example: an empty table goes to insertFlag and returns the new id, say 1; once row 1 exists,
	 * the same call updates it and returns 1, or -1 if no row changed. On the update path an empty
	 * activeflag is written as "", unlike the insert path. The finally block closes the cursor on
	 * every return.
	 */
	public long saveFirstFlag(String strActiveFlag, String strFlag) {
		Cursor cursor = null;
		try {
			cursor = db.query(true, _ACTIVE_TABLE_NAME, new String[] {
					_COLUMN_ROWID }, null, null, null, null, null, null);
			if (cursor == null || cursor.getCount() <= 0) {
				return insertFlag(strActiveFlag, strFlag);
			}
			// Only the first _id is used, so the update touches one row.
			cursor.moveToFirst();
			long rowId = cursor.getLong(0);
			int updateCount = updateFlag(rowId, strActiveFlag, strFlag);
			if(updateCount > 0) {
				return rowId;
			}
			
			return -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {		
		DatabaseHelper(Context context) {
			super(context, _DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + _ACTIVE_TABLE_NAME);
            onCreate(db);
		}
	}
}
