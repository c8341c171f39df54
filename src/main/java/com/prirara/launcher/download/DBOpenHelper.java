/*
 * Opens the filedown.db SQLite database at version 1, and on first use creates the download table
 * through DownLoadDB.createFileInfo.
 */
package com.prirara.launcher.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
    private static String DBNAME = "filedown.db";
    private static int VERS = 1;
    private static Context context;
    private static DBOpenHelper dbHelper = null;

    /**
     * Reads the static context, so it only works after newInstance has set that context.
     */
    public DBOpenHelper() {
        super(context, DBNAME, null, VERS);
    }

    public static DBOpenHelper newInstance(Context con) {
        // The context is replaced on every call, but only the first call builds the helper.
        context = con;
        if (dbHelper == null) {
            dbHelper = new DBOpenHelper();
        }
        return dbHelper;
    }

    /**
     * 版本兼容数据库创建
     */
    public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DownLoadDB.createFileInfo(db); // 新建下载历史表
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is created with IF NOT EXISTS, so an upgrade keeps the existing table and its
        // rows unchanged.
        onCreate(db);
    }
}
