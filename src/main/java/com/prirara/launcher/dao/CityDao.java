/*
 * Searches the copied city database for city names containing a substring and returns them in id
 * order.
 */
package com.prirara.launcher.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prirara.launcher.bean.CityEntity;

import java.util.ArrayList;

/**
 * 查询从assets复制出来的城市数据库city_info
 */
public class CityDao {
	private Context context;

	public CityDao(Context context) {
		this.context = context;
	}

	/** 名字中含有name的城市 */
	public ArrayList<CityEntity> getCitysForName(String name) {
		ArrayList<CityEntity> citys = new ArrayList<CityEntity>();
		// Opens the database read-only on every call and closes it before returning; the file must
		// already exist in the database directory or opening throws.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("city_info").getPath(),
				null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("select name from city where name like ? order by id",
				new String[] { "%" + name + "%" });
		while (cursor.moveToNext()) {
			citys.add(new CityEntity(cursor.getString(0)));
		}
		cursor.close();
		db.close();
		return citys;
	}
}
