/*
 * Opens calleno.db at version 1. A new install runs the cart table's create SQL, and any version
 * change drops and recreates that table, losing its rows.
 */
package com.calleno.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the app's database with the shopping cart table.
 */
public class DbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "calleno.db";
	private static final int DB_VERSION = 1;

	public DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(ShoppingCartDb.getCreateTableSQL());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// onCreate runs again after the drop, so the table comes back with the current schema.
		db.execSQL(ShoppingCartDb.getDropTableSQL());
		onCreate(db);
	}
}
