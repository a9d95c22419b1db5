/*
 * Process-wide SQLite helper for the database "cross-ads.db", whose one table tbl_setting holds
 * text key and val columns. getInstance builds the single instance from the application context on
 * first call and opens a writable database into the static db. delete, insert, query, rawQuery and
 * update all forward to that db, so getInstance must be called before any of them. On a version
 * change the table is dropped and recreated, losing its rows.
 */
package com.pridavan.onestore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NTHSQLiteHelper extends SQLiteOpenHelper {

	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "cross-ads.db";

	public final String TBL_SETTING = "tbl_setting";

	private static NTHSQLiteHelper INSTANCE;
	/**
	 * Shared by every caller; set in getInstance and reset only by open when it has been closed.
	 */
	protected static SQLiteDatabase db;

	public NTHSQLiteHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static NTHSQLiteHelper getInstance(Context c) {
		if (INSTANCE == null) {
			// Holding the application context means the singleton does not keep the caller, such
			// as an activity, alive.
			INSTANCE = new NTHSQLiteHelper(c.getApplicationContext());
			db = INSTANCE.getWritableDatabase();
		}

		return INSTANCE;
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	/**
	 * Called once, inside getWritableDatabase, when the database file is first created.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// tbl_setting
		String sql = "Create table " + TBL_SETTING + " (" + "key" + " text, " +
				"val" + " text" +
				");";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == newVersion)
			return; // 같은버전일 경우 아무것도 하지 않는다.

		String sql = "DROP TABLE IF EXISTS ";
		db.execSQL(sql + TBL_SETTING);

		onCreate(db);
	}

	public void open() {
		// Depends on getInstance having set INSTANCE and db first.
		if (!db.isOpen()) { // DB가 닫혀있으면 실행한다.
			db = INSTANCE.getWritableDatabase();
		}
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy) {

		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	public long update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

}
