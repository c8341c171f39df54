/*
 * Creates and opens launcher.db with the channel and topdata tables.
 */
package com.prirara.launcher.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 应用分组表channel（也存放资讯和预装应用）与资讯表topdata
 */
public class SQLHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "launcher.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade.
	 */
	public static final int VERSION = 1;
	private Context context;

	public SQLHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "id TEXT, name TEXT, orderId INTEGER, selected INTEGER, packetname TEXT, "
				+ "groupname TEXT, url TEXT, icon TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS topdata (id TEXT, title TEXT, cover TEXT, url TEXT, "
				+ "selected TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Reruns onCreate. Both statements use IF NOT EXISTS, so existing tables and their rows
		// are kept and only missing tables are added; columns of existing tables are not changed.
		onCreate(db);
	}
}
