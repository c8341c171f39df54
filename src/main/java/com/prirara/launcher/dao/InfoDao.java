package com.prirara.launcher.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prirara.launcher.db.SQLHelper;

public class InfoDao {
	private static SQLHelper helper=null;
	/**
	 * Creates the shared helper on first call. Later calls return that helper and ignore their
	 * context.
	 */
	public  static SQLHelper getInstance(Context context){
		if(helper==null){
			helper=new SQLHelper(context);
		}
		return helper;
	}

	/**
	 * Closes the given database after inserting, so the caller must not use it afterwards.
	 */
	public static long inserByApi(SQLiteDatabase db,String table,String nullColumnHack,ContentValues values) {
		long c = 0;
			if (db != null) {
				c = db.insert(table, nullColumnHack, values);
			}
		db.close();
		return c;
	}

	/**
	 * The cursor fills lazily from the open database, so the caller closes the cursor and then the
	 * database once it has read the rows.
	 */
	public static Cursor selectBySql(SQLiteDatabase db,String sql,String[] args) {
		Cursor cursor = null;
		if (db != null) {
			cursor = db.rawQuery(sql, args);
		}
		return cursor;
	}

}
