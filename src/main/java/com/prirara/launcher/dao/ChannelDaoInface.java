/*
 * Declares the cache operations on the channel table: add one AppItem, delete, update, view or
 * list rows by a where clause with bound arguments, and clear the whole table.
 */
package com.prirara.launcher.dao;

import android.content.ContentValues;

import com.prirara.launcher.bean.AppItem;

import java.util.List;
import java.util.Map;

public interface ChannelDaoInface {
    public boolean addCache(AppItem appItem);

    public boolean deleteCache(String whereClause, String[] whereArgs);

    public boolean updateCache(ContentValues values, String whereClause, String[] whereArgs);

    public Map<String, String> viewCache(String whereClause, String[] whereArgs);

    public List<Map<String, String>> listCache(String whereClause, String[] whereArgs);

    public void clearFeedTable();
}
