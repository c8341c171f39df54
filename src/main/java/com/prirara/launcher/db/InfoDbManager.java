/*
 * Stores and reads "life" page items in the topdata table, using the database helper that InfoDao
 * supplies. addLife turns each LifeData into a row tagged with selected "0" and inserts it through
 * addData. queryLife selects the rows with that same tag and maps them back to LifeData objects
 * with cursorToLife.
 */
package com.prirara.launcher.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prirara.launcher.bean.LifeData;
import com.prirara.launcher.dao.InfoDao;

import java.util.ArrayList;
import java.util.List;

public class InfoDbManager {

    /**
     * 因爲存在topdata表中，所以只要關於topdata表都是infodao來管理
     */
    /**
     * 插入數據
     */
    public static long addData(Context context, ContentValues values) {
        // The helper comes from InfoDao's shared instance, so every method here works on the same
        // database that InfoDao manages.
        SQLHelper sqlHelper = InfoDao.getInstance(context);
        return InfoDao.inserByApi(sqlHelper.getWritableDatabase(), "topdata", null, values);

    }

    public static void addLife(Context context, List<LifeData> lifeData) {
        // One ContentValues is reused for every item, and each pass puts the same five keys, so
        // the previous item's values are overwritten before the next insert.
        ContentValues values = new ContentValues();
        for (int i = 0; i < lifeData.size(); i++) {
            LifeData data = lifeData.get(i);
            values.put("id", data.getId());
            values.put("title", data.getTitle());
            values.put("cover", data.getCover());
            values.put("url", data.getUrl());
            values.put("selected", "0");//存储到數據庫的標簽欄，0代表life頁面的數據
            // Each item is a separate insert, so an empty list inserts nothing.
            addData(context, values);
        }
    }

    /**
     * 查詢life頁面的數據
     */
    public static List<LifeData> queryLife(Context context) {
        SQLHelper sqlHelper = InfoDao.getInstance(context);
        SQLiteDatabase database = sqlHelper.getReadableDatabase(); // 获取数据库实例
        String sql = "select * from topdata where selected=?";
        String[] selectionArgs = new String[]{"0"};//life表爲0
        Cursor cursor = InfoDao.selectBySql(database, sql, selectionArgs);//執行查詢語句
        // When no rows match, the method returns null rather than an empty list, so callers must
        // check for null.
        if (cursor.getCount() == 0) {
            cursor.close();
            database.close();
            return null;
        }
        List<LifeData> data = cursorToLife(cursor);
        cursor.close();
        // The database is closed after each query, so the next call gets a fresh handle from the
        // helper.
        database.close();
        return data;
    }

    public static List<LifeData> cursorToLife(Cursor cursor) {
        List<LifeData> data = new ArrayList<LifeData>();
        // The cursor starts before the first row, so moveToNext visits every row exactly once.
        while (cursor.moveToNext()) {
            LifeData d = new LifeData();
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String cover = cursor.getString(cursor.getColumnIndex("cover"));
            String url = cursor.getString(cursor.getColumnIndex("url"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String selected = cursor.getString(cursor.getColumnIndex("selected"));
            d.setCover(cover);
            d.setId(id);
            d.setTitle(title);
            d.setUrl(url);
            d.setId(id);
            data.add(d);
        }
        return data;
    }

}
