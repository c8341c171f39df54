/*
 * Stores launcher items in the SQLite table named channel through an SQLHelper that each instance
 * creates, and maps rows to AppItem or TopData beans or to maps keyed by column name. addCache,
 * deleteCache, updateCache, viewCache and listCache each open a database handle, run one insert,
 * delete, update or query, and close the handle in a finally block. Exceptions inside those five
 * methods are caught, so the caller gets false or an empty result. The selected column is the
 * filter for the top-data and preassemble queries and deletes. clearFeedTable empties the table
 * and then resets its autoincrement counter through revertSeq.
 */
package com.prirara.launcher.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prirara.launcher.bean.AppItem;
import com.prirara.launcher.bean.TopData;
import com.prirara.launcher.db.SQLHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the cache operations of ChannelDaoInface and adds helpers for single items, top data
 * and raw SQL, all against the one table.
 */
public class ChannelDao implements ChannelDaoInface {

    /**
     * Kept for the life of this DAO; each method asks it for a readable or writable handle.
     */
    private SQLHelper helper = null;

    public ChannelDao(Context context) {
        helper = new SQLHelper(context);
    }

    @Override
    public boolean addCache(AppItem item) {
        // Stays false when insert returns -1, which is how SQLiteDatabase.insert reports a failed
        // row, and also when an exception is thrown before the insert finishes.
        boolean addRet = false;
        SQLiteDatabase database = null;
        try {
            database = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Eight columns are copied from the item; url and icon come straight from public
            // fields, not getters.
            values.put("name", item.getName());
            values.put("id", item.getId());
            values.put("orderId", item.getOrderId());
            values.put("selected", item.getSelected());
            values.put("packetname", item.getPacketName());
            values.put("groupname", item.getGroupname());
            values.put("url", item.url);
            values.put("icon", item.icon);
            long count = database.insert("channel", null, values);
            if (count != -1) {
                addRet = true;
            } else {
                addRet = false;
            }
        } catch (Exception e) {
        } finally {
            // Closing in finally releases the handle whether the insert succeeded, failed or
            // threw.
            if (database != null) {
                database.close();
            }
        }
        return addRet;
    }

    @Override
    public boolean deleteCache(String whereClause, String[] whereArgs) {
        boolean deleteRet = false;
        SQLiteDatabase database = null;
        try {
            database = helper.getWritableDatabase();
            // count is the number of rows removed; true needs at least one match, and a null
            // whereClause removes every row.
            int count = database.delete("channel", whereClause, whereArgs);
            if (count > 0) {
                deleteRet = true;
            } else {
                deleteRet = false;
            }
        } catch (Exception e) {
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return deleteRet;
    }

    @Override
    public boolean updateCache(ContentValues values, String whereClause,
                               String[] whereArgs) {
        boolean updateRet = false;
        SQLiteDatabase database = null;
        try {
            database = helper.getWritableDatabase();
            // Zero rows matched gives false; for example, a where clause on an id that no longer
            // exists changes nothing.
            int count = database.update("channel", values, whereClause, whereArgs);
            if (count > 0) {
                updateRet = true;
            } else {
                updateRet = false;
            }
        } catch (Exception e) {
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return updateRet;
    }

    @Override
    public Map<String, String> viewCache(String whereClause, String[] whereArgs) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        // Every matching row is merged into this single map keyed by column name, so with several
        // rows each later row overwrites the earlier values and only the last row survives; no
        // match gives an empty map.
        Map<String, String> cachedObj = new HashMap<String, String>();
        try {
            database = helper.getReadableDatabase();
            // distinct=true drops duplicate rows, and the null column list selects every column.
            cursor = database.query(true, "channel", null, whereClause,
                    whereArgs, null, null, null, null);
            int cols_len = cursor.getColumnCount();
            while (cursor.moveToNext()) {
                for (int i = 0; i < cols_len; i++) {
                    String cols_name = cursor.getColumnName(i);
                    String cols_values = cursor.getString(cursor
                            .getColumnIndex(cols_name));
                    // SQL NULL becomes an empty string, so every column returned by the query maps
                    // to a non-null value.
                    if (cols_values == null) {
                        cols_values = "";
                    }
                    cachedObj.put(cols_name, cols_values);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return cachedObj;
    }

    public boolean getCache(String whereClause, String[] whereArgs) {
        boolean isCache = false;
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.query(true, "channel", null, whereClause,
                whereArgs, null, null, null, null);
        // True when at least one row matches the where clause; no match, or a null cursor, gives
        // false.
        if (cursor == null || cursor.getCount() <= 0) {
            isCache = false;
        } else {
            isCache = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return isCache;
    }

    @Override
    public List<Map<String, String>> listCache(String whereClause,
                                               String[] whereArgs) {
        List<Map<String, String>> cacheList = new ArrayList<Map<String, String>>();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = helper.getReadableDatabase();
            // Unlike viewCache, each row gets its own map, and rows are sorted by orderId; for
            // example, orderIds 3, 1, 2 come back as 1, 2, 3.
            cursor = database.query(false, "channel", null, whereClause, whereArgs,
                    null, null, "orderId ASC", null);
            int cols_len = cursor.getColumnCount();
            while (cursor.moveToNext()) {
                Map<String, String> cachedObj = new HashMap<String, String>();
                for (int i = 0; i < cols_len; i++) {
                    String cols_name = cursor.getColumnName(i);
                    String cols_values = cursor.getString(cursor.getColumnIndex(cols_name));
                    if (cols_values == null) {
                        cols_values = "";
                    }
                    cachedObj.put(cols_name, cols_values);
                }
                cacheList.add(cachedObj);
            }

        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return cacheList;
    }

    @Override
    public void clearFeedTable() {
        String sql = "DELETE FROM channel;";
        // Removes every row, then revertSeq resets the counter so the next autoincrement id starts
        // again.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL(sql);
        revertSeq();
    }

    /**
     * 重置自增主键id从头开始
     */
    private void revertSeq() {
        // Setting seq to 0 makes the next AUTOINCREMENT insert receive id 1; if channel has no
        // sqlite_sequence row, this update changes nothing.
        String sql = "update sqlite_sequence set seq=0 where name='channel'";
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL(sql);
    }


    /**
     * 根据包名 packetname 获取唯一ID,其他信息
     */
    public AppItem getItem(String packetname) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(false, "channel", null, "packetname= ?", new String[]{packetname},
                null, null, null, null);
        // Built before the loop, so with no matching package the caller gets an unfilled AppItem
        // rather than null.
        AppItem bean = new AppItem();
        // When several rows share the package name, each pass overwrites the bean, so the last row
        // wins.
        while (cursor.moveToNext()) {
            bean.id = cursor.getInt(cursor.getColumnIndex("id"));
            bean.name = cursor.getString(cursor.getColumnIndex("name"));
            bean.orderId = cursor.getInt(cursor.getColumnIndex("orderId"));
            bean.selected = cursor.getInt(cursor.getColumnIndex("selected"));
            bean.packetname = cursor.getString(cursor.getColumnIndex("packetname"));
            bean.mGroupname = cursor.getString(cursor.getColumnIndex("groupname"));
            bean.icon = cursor.getString(cursor.getColumnIndex("icon"));
            bean.url = cursor.getString(cursor.getColumnIndex("url"));

        }
        cursor.close();
        return bean;
    }

    /**
     * 插入一行数据，返回新行的ID
     */
    public long topData(ContentValues values) {
        // Holds the new rowid, or the -1 that insert returns on failure; it stays 0 only if the
        // helper gave no database.
        long c = 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        if (db != null) {
            c = db.insert("channel", null, values);
        }
        db.close();
        return c;
    }

    /**
     * 查询置顶数据
     */
    public List<TopData> selectTopDataBySql(String[] args) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // args must hold exactly one value, which is bound to the selected placeholder.
        String sql = "select * from channel where selected=? ";
        Cursor cursor = null;
        if (db != null) {
            cursor = db.rawQuery(sql, args);
        }
        // Returns null, not an empty list, when nothing matches; otherwise cursorToList reads the
        // cursor and closes it.
        List<TopData> tempList = null;
        if (cursor.getCount() == 0) {
            cursor.close();
        } else {
            tempList = cursorToList(cursor);
        }
        return tempList;
    }

    /**
     * Reads only name, icon and url into title, cover and url, then closes the cursor, so the
     * cursor cannot be reused afterwards.
     */
    public List<TopData> cursorToList(Cursor cursor) {

        List<TopData> tempList = new ArrayList<>();
        while (cursor.moveToNext()) {
            TopData data = new TopData();
            String title = cursor.getString(cursor.getColumnIndex("name"));
            String cover = cursor.getString(cursor.getColumnIndex("icon"));
            String url = cursor.getString(cursor.getColumnIndex("url"));
            data.setTitle(title);
            data.setCover(cover);
            data.setUrl(url);
            tempList.add(data);
        }
        cursor.close();
        return tempList;
    }

    /**
     * 删除置顶
     */
    public void deleteTopDataByApi(String[] dws) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // dws supplies the single value for selected; every row holding that value is removed.
        db.delete("channel", "selected=?", dws);
        db.close();
    }

    /**
     * 删除 selected 等于给定值的行
     */
    public void deleteByApi(String jsonId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Removes every row whose selected column equals jsonId.
        db.delete("channel", "selected=?", new String[]{jsonId});

        db.close();
    }

    public List<AppItem> selectPreassembleInfoBySql(String[] args) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "select * from channel where selected=? ";
        Cursor cursor = null;
        if (db != null) {
            cursor = db.rawQuery(sql, args);
        }
        // As in selectTopDataBySql, null means no match; a non-empty result is built by
        // cursorToListPreassemble, which also closes the cursor.
        List<AppItem> tempList = null;
        if (cursor.getCount() == 0) {
            cursor.close();
        } else {
            tempList = cursorToListPreassemble(cursor);
        }
        return tempList;
    }

    public List<AppItem> cursorToListPreassemble(Cursor cursor) {

        // Copies every column into a full AppItem for each row, in cursor order, because the query
        // has no ORDER BY.
        List<AppItem> tempList = new ArrayList<>();
        while (cursor.moveToNext()) {
            AppItem bean = new AppItem();
            bean.id = cursor.getInt(cursor.getColumnIndex("id"));
            bean.name = cursor.getString(cursor.getColumnIndex("name"));
            bean.orderId = cursor.getInt(cursor.getColumnIndex("orderId"));
            bean.selected = cursor.getInt(cursor.getColumnIndex("selected"));
            bean.packetname = cursor.getString(cursor.getColumnIndex("packetname"));
            bean.mGroupname = cursor.getString(cursor.getColumnIndex("groupname"));
            bean.icon = cursor.getString(cursor.getColumnIndex("icon"));
            bean.url = cursor.getString(cursor.getColumnIndex("url"));
            tempList.add(bean);
        }
        cursor.close();
        return tempList;
    }

    public void updataBySql(String sql, String[] args) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Runs one statement with bound args; execSQL returns nothing, so the caller gets no count
        // of changed rows.
        db.execSQL(sql, args);
    }


}
