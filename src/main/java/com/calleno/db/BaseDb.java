/*
 * Base for one table: it owns a DbHelper, opens the writable database on demand through checkDb,
 * and wraps transactions. Subclasses name their table and turn a cursor row into an object.
 */
package com.calleno.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A table of the app's database; subclasses read their rows with parseCursor.
 */
public abstract class BaseDb {

	protected SQLiteDatabase db;

	private final DbHelper mHelper;

	public BaseDb(Context context) {
		mHelper = new DbHelper(context);
	}

	/**
	 * Opens the database when it is not open.
	 */
	protected void checkDb() {
		if (db == null || !db.isOpen()) {
			// db is null until first opened and closed after closeDbAndCursor, so subclasses call
			// this before each use.
			db = mHelper.getWritableDatabase();
		}
	}

	protected void beginTransaction() {
		db.beginTransaction();
	}

	/**
	 * Commits what the transaction wrote.
	 */
	protected void endTransaction() {
		// Running this before endTransaction makes every transaction ended here commit.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	protected void closeDbAndCursor() {
		if (db != null) {
			db.close();
		}
	}

	public abstract String getTableName();

	protected abstract Object parseCursor(Cursor cursor);
}
