/*
 * Keeps the download history in the filedown table, one row per download, holding name, icon,
 * package identification, total and downloaded lengths, and a status number. A single instance
 * wraps the DBOpenHelper singleton. Each method fetches the database from the helper, runs one
 * statement with bound arguments and closes its cursor. Rows are saved once with saveInfos, then
 * looked up, updated and deleted by Url. Url is not declared unique, so single-row reads take the
 * first match.
 */
package com.prirara.launcher.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DownLoadDB {

    static DownLoadDB dbDao = null;
    /**
     * Holds the last database handle fetched; each method overwrites it before use.
     */
    private SQLiteDatabase database;

    // 创建helper
    private static DBOpenHelper dbOpenHelper;

    private DownLoadDB(Context context) {
        dbOpenHelper = DBOpenHelper.newInstance(context);
    }

    public DownLoadDB() {

    }

    public static DownLoadDB getInstance(Context c) {

        // The instance is built on the first call, and any Context passed after that is ignored.
        if (dbDao == null) {

            synchronized (DownLoadDB.class) {

                dbDao = new DownLoadDB(c);
            }
        }
        return dbDao;
    }

    /**
     * 数据库创建逻辑
     */
    public static void createFileInfo(SQLiteDatabase db) {

        // id is filled in by AUTOINCREMENT, and no column besides id has a constraint, so
        // duplicate URLs are accepted.
        String sql = "CREATE TABLE IF NOT EXISTS filedown (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "Name TEXT,"
                + "Identification TEXT,"
                + "Version TEXT,"
                + "VersionCode INTEGER,"
                + "FileSize INTEGER,"
                + "Icon TEXT,"
                + "DownLoadedSize INTEGER,"
                + "FileLength INTEGER,"
                + "Url TEXT,"
                + "Status INTEGER "
                + ")";

        db.execSQL(sql); // 执行sql语句
    }

    // 查询该url的记录数是否为0
    public boolean isHasInfors(String urlstr) {
        // Returns true when no row has this URL, so true means the download is not yet recorded.
        // count(*) always returns exactly one row, so reading column 0 after moveToFirst needs no
        // empty check.
        database = dbOpenHelper.getReadableDatabase();
        String sql = "select count(*)  from filedown where url=?";
        Cursor cursor = database.rawQuery(sql, new String[]{urlstr});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return (count == 0);
    }

    // 保存名字,文件的真实大小,已下载的文件长度,url,ICON,当前下载状态值,安装包的唯一标识identification
    public void saveInfos(ItemBean info) {
        database = dbOpenHelper.getReadableDatabase();
        // Version, VersionCode and FileSize are not set by this insert and stay NULL.
        String sql = "insert into filedown(Name,FileLength,DownLoadedSize,Url,Icon,Status,Identification) values (?,?,?,?,?,?,?)";
        Object[] bindArgs = {

                info.Name, info.FileLength, info.DownLoadedSize, info.Url,
                info.Icon, info.Status, info.Identification};

        database.execSQL(sql, bindArgs);
    }

    // 获得downFile的数据
    public ItemBean getDownFile(String url) {

        database = dbOpenHelper.getReadableDatabase();
        String sql = "select Name,FileLength,DownLoadedSize,Url,Icon,Status,Identification from filedown where url=?";

        Cursor cursor = database.rawQuery(sql, new String[]{url});

        ItemBean itemBean;
        // No match gives an empty ItemBean instead of null.
        if (cursor.getCount() == 0) {
            itemBean = new ItemBean();
            cursor.close();
            return itemBean;
        } else {
            // Only the first matching row is read, even when several rows share the URL.
            cursor.moveToNext();

            itemBean = new ItemBean();
            itemBean.Name = cursor.getString(0);
            itemBean.FileLength = cursor.getInt(1);
            itemBean.DownLoadedSize = cursor.getInt(2);
            itemBean.Url = cursor.getString(3);
            itemBean.Icon = cursor.getString(4);
            itemBean.Status = cursor.getInt(5);
            itemBean.Identification = cursor.getString(6);
            cursor.close();
            return itemBean;
        }
    }

    // 更新下载项的状态、文件总长度和已下载的文件长度
    public void updataInfos(ItemBean ib) {
        database = dbOpenHelper.getReadableDatabase();
        // When no row has a matching Url, nothing is changed and nothing is inserted.
        String sql = "update filedown set Status=?,FileLength=?,DownLoadedSize=? where Url=?";
        Object[] bindArgs = {

                ib.Status, ib.FileLength, ib.DownLoadedSize, ib.Url};
        database.execSQL(sql, bindArgs);

    }

    /**
     * 更新下载项状态
     */
    public void updataState(int state, String url) {
        database = dbOpenHelper.getReadableDatabase();

        String sql = "update filedown set Status=? where Url=?";
        Object[] bindArgs = {state, url};
        database.execSQL(sql, bindArgs);

    }

    /**
     * 更新所有状态不为3的下载项的状态
     */
    public void updataState(int state) {
        database = dbOpenHelper.getReadableDatabase();

        String sql = "update filedown set Status=? where Status <>?";
        // Every row whose status differs from TASK_STATE_COMPLETE gets the new state, and
        // completed rows keep theirs. For example, rows with statuses 1, 2 and TASK_STATE_COMPLETE
        // become s, s and TASK_STATE_COMPLETE after updataState(s).
        Object[] bindArgs = {state, DownLoadManager.TASK_STATE_COMPLETE};
        database.execSQL(sql, bindArgs);

    }

    /**
     * 获取下载项状态
     */
    public int getStatus(ItemBean itemBean) {
        database = dbOpenHelper.getReadableDatabase();

        String sql = "select Status from filedown f where f.Url= ?";
        Cursor cursor = database.rawQuery(sql, new String[]{itemBean.Url});
        // With no row, moveToFirst fails and the count check leaves the result at 0, so 0 means
        // either no record or a stored status of 0.
        cursor.moveToFirst();
        int count = 0;
        if (cursor.getCount() != 0) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    // 获得所有下载任务
    public List<ItemBean> getDownLoadingInfo() {
        database = dbOpenHelper.getReadableDatabase();
        List<ItemBean> downList = new ArrayList<ItemBean>();
        // Returns every row regardless of status; an empty table gives an empty list, not null.
        String sql = "select * from filedown  ";
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {

            // 添加到集合里边去
            ItemBean itemBean = new ItemBean();
            itemBean.Name = cursor.getString(cursor.getColumnIndex("Name"));
            itemBean.FileLength = cursor.getInt(cursor
                    .getColumnIndex("FileLength"));
            itemBean.DownLoadedSize = cursor.getInt(cursor
                    .getColumnIndex("DownLoadedSize"));
            itemBean.Url = cursor.getString(cursor.getColumnIndex("Url"));
            itemBean.Icon = cursor.getString(cursor.getColumnIndex("Icon"));
            itemBean.Status = cursor.getInt(cursor.getColumnIndex("Status"));
            itemBean.Identification = cursor.getString(cursor.getColumnIndex("Identification"));

            downList.add(itemBean);

        }
        cursor.close();
        return downList;
    }

    public ItemBean getItemBean(ItemBean itemBean) {
        database = dbOpenHelper.getReadableDatabase();
        String sql = "select * from filedown where Url=? ";
        Cursor cursor = database.rawQuery(sql, new String[]{itemBean.Url});
        cursor.moveToFirst();
        int count = cursor.getCount();
        ItemBean result = null;
        // Unlike getDownFile, a missing row gives null here.
        if (count != 0) {
            result = new ItemBean();
            result.Name = cursor.getString(cursor.getColumnIndex("Name"));
            result.FileLength = cursor.getInt(cursor
                    .getColumnIndex("FileLength"));
            result.DownLoadedSize = cursor.getInt(cursor
                    .getColumnIndex("DownLoadedSize"));
            result.Url = cursor.getString(cursor.getColumnIndex("Url"));
            result.Icon = cursor.getString(cursor.getColumnIndex("Icon"));
            result.Status = cursor.getInt(cursor.getColumnIndex("Status"));
            result.Identification = cursor.getString(cursor.getColumnIndex("Identification"));
        }
        cursor.close();
        return result;
    }

    public int getDownLoadingSize() {
        database = dbOpenHelper.getReadableDatabase();

        String sql = "select count(*) from filedown where Status =?";

        // Counts the rows whose Status is 2. The value is bound as a string, but SQLite applies
        // the INTEGER column's affinity, so "2" matches the stored 2.
        Cursor cursor = database.rawQuery(sql, new String[]{"2"});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;

    }

    public List<ItemBean> getDownLoadOverInfo() {
        database = dbOpenHelper.getReadableDatabase();
        List<ItemBean> downList = new ArrayList<ItemBean>();
        // A row counts as finished when its two lengths match and are not 0 (a task saved at its
        // start has both 0); Status is not read.
        String sql = "select Name,fileLength,downLoadedSize,url,icon,identification  from filedown f where f.fileLength = f.downLoadedSize and f.fileLength > 0";
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {

            // 添加到集合里边去
            ItemBean itemBean = new ItemBean();
            itemBean.Name = cursor.getString(0);
            itemBean.FileLength = cursor.getInt(1);
            itemBean.DownLoadedSize = cursor.getInt(2);
            itemBean.Url = cursor.getString(3);
            itemBean.Icon = cursor.getString(4);
            // Status is not selected, so it is not filled in on these beans.
            itemBean.Identification = cursor.getString(5);

            downList.add(itemBean);

        }
        cursor.close();
        return downList;
    }

    public void deleteDownLoadInfo(String url) {
        database = dbOpenHelper.getReadableDatabase();
        // Deletes every row with this URL. Because the database is then closed, the next method
        // call reopens it through the helper.
        database.delete("filedown", "Url=?", new String[]{url});
        database.close();
    }

    // 关闭数据库
    public void closeDB() {
        // Closes the database held by the helper, and the next get*Database call opens a new one.
        dbOpenHelper.close();
    }
}
