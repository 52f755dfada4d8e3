package com.dormelia.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Access to one table of the app database. Each worker opens the database itself and closes it in
 * onClose().
 */
public abstract class ITableWorker {

	private static final String DB_NAME = "dormelia.db";
	private static final int DB_VERSION = 1;

	private final String tableName;
	private final DBHelper helper;

	public ITableWorker(Context context, String idColumn, String tableName) {
		this.tableName = tableName;
		// The application context keeps a worker that outlives a screen from holding that
		// Activity.
		this.helper = new DBHelper(context.getApplicationContext());
	}

	/**
	 * where is put after " WHERE " as it is, so it may end with an ORDER BY; null or empty selects
	 * every row.
	 */
	protected Cursor onSelect(String[] columns, String where) {
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(columns[i]);
		}
		sql.append(" FROM ").append(tableName);
		// Blank text counts as no condition: "  " selects every row.
		if (where != null && where.trim().length() > 0) {
			sql.append(" WHERE ").append(where);
		}
		// There are no bind arguments. Values in where go into the SQL as written, so the caller
		// must quote them.
		return helper.getWritableDatabase().rawQuery(sql.toString(), null);
	}

	/**
	 * Returns the new row id, or -1 on error.
	 */
	protected long onInsert(ContentValues values) {
		return helper.getWritableDatabase().insert(tableName, null, values);
	}

	/**
	 * Returns the number of rows changed.
	 */
	protected long onUpdate(ContentValues values, String where) {
		// A null where updates every row.
		return helper.getWritableDatabase().update(tableName, values, where, null);
	}

	protected void onExcute(String sql) {
		helper.getWritableDatabase().execSQL(sql);
	}

	public void onDeleteAll() {
		helper.getWritableDatabase().delete(tableName, null, null);
	}

	public void onClose() {
		// Closes only this worker's helper; other workers hold their own.
		helper.close();
	}

	private static class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the file is first created, and makes both tables no matter which
			// worker opens it first.
			db.execSQL(MessageWorker.tableSql);
			db.execSQL(HXMessageWorker.tableSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
