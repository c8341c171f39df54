/*
 * Manages the launcher's app records through a ChannelDao, whose rows are keyed by package name
 * and group name. getManage creates one shared instance from an SQLHelper's context and returns it
 * on every later call. Reads turn the DAO's string maps back into AppItem objects. Writes either
 * pass an AppItem to addCache or build ContentValues for updateCache. SaveAppInfoAndDB reconciles
 * the app list from Tools.getAppInfo() with the stored rows, while InsertAppItem and deleteAppItem
 * handle single installs and removals and announce them through CommonReceiver broadcasts.
 * Carousel (TopData) rows are also updated and deleted here through updateCache and deleteCache,
 * with selected serving as their category key.
 */
package com.prirara.launcher.bean;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.SQLException;
import android.text.TextUtils;
import android.util.Log;

import com.prirara.launcher.dao.ChannelDao;
import com.prirara.launcher.db.SQLHelper;
import com.prirara.launcher.download.CommonReceiver;
import com.prirara.launcher.download.DownLoadManager;
import com.prirara.launcher.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 用来管理app数据
 * 
 */

public class AppManage {
	/**
	 * Shared instance. Once it is set, the SQLHelper passed to later getManage calls is ignored.
	 */
	public static AppManage mAppManage = null;
	private ChannelDao channelDao;

	/**
	 * AppManage 单例构造函数
	 * 
	 * @param db
	 * @throws SQLException
	 */
	private AppManage(SQLHelper db) throws SQLException {
		if (channelDao == null) {
			channelDao = new ChannelDao(db.getContext());
		}
	}

	/**
	 * 获取AppManage管理单例
	 * 
	 * @param db
	 * @return AppManage类的单例
	 * @throws SQLException
	 */
	public static AppManage getManage(SQLHelper db) throws SQLException {
		if (mAppManage == null) {
			mAppManage = new AppManage(db);
		}
		return mAppManage;
	}
	
	public void deleteAllApp() {
		channelDao.clearFeedTable();
	}

	/**
	 * 
	 * 根据组名获得存储的数据
	 * @param groupname 组名
	 * @return
	 */
	public List<AppItem> getAppByGroup(Context context, String groupname) {

		List<AppItem> channelLst = null;
		List<Map<String, String>> maplist = channelDao.listCache(
				"groupname= ?", new String[] { groupname });
		// Falls back to the installed-app list only when this group has no rows and the whole
		// table is empty, because getAllAppInfo returns null for an empty table. In that case the
		// full list is saved first, each item's orderId set to its list index, and then filtered
		// by group.
		if ((maplist == null || maplist.isEmpty()) && getAllAppInfo(context) == null) {
			// 如果数据库中没有存储的数据，则读取应用列表
			List<AppItem> allChannelList = Tools.getAppInfo();
			// 保存数据库
			saveAppItem(allChannelList);
			channelLst = new ArrayList<AppItem>();
			// 获得对应组名的数据
			for (int i = 0; i < allChannelList.size(); i++) {
				// Exact, case-sensitive match on the item's group name.
				if (allChannelList.get(i).getGroupname().equals(groupname)) {
					channelLst.add(allChannelList.get(i));
				}
			}
		} else {
			int count = maplist.size();
			channelLst = new ArrayList<AppItem>();
			for (int i = 0; i < count; i++) {
				AppItem navigate = new AppItem();
				// The id is parsed without a guard here, so a missing or non-numeric id throws
				// NumberFormatException out of this method. getAllAppInfo instead logs the error
				// and keeps id 0.
				navigate.setId(Integer.valueOf(maplist.get(i).get("id")));
				navigate.setName(maplist.get(i).get("name"));
				navigate.setPaketName(maplist.get(i).get("packetname"));
				navigate.setmGroupname(maplist.get(i).get("groupname"));
				// orderId, icon and url are copied only when present. When absent, orderId stays
				// null and icon and url stay null.
				if(maplist.get(i).get("orderId")!=null){
				navigate.setOrderId(Integer
						.valueOf(maplist.get(i).get("orderId")));
				}
				if(maplist.get(i).get("icon")!=null){
				navigate.icon=maplist.get(i).get("icon");
				}
				if(maplist.get(i).get("url")!=null){
				navigate.url=maplist.get(i).get("url");
				}
				// A non-numeric selected value makes the item fall back to 0 instead of failing
				// the whole read.
				try {
					if(maplist.get(i).get("selected")!=null){
					navigate.setSelected(Integer.valueOf(maplist.get(i).get(
							"selected")));
					}
				} catch (Exception e) {
					navigate.setSelected(0);
				}
			
				channelLst.add(navigate);
			}
		}
		return channelLst;
	}

	/**
	 * 根据组名删除数据库中的数据
	 * @param groupname 组名
	 * @param packetname 包名（这里用来唯一区别app）
	 */
	public  void deleteByGroup(String groupname,String packetname){
		// Both group and package must match, so only the row in the given group is removed and
		// rows for the same package in other groups stay.
		channelDao.deleteCache("groupname= ? and packetname = ? ",
				new String[] {groupname,packetname });
	}
	
	/**
	 * 保存appitemlist数据到数据库中
	 * @param userList
	 */
	public void saveAppItem(List<AppItem> userList) {

		// Overwrites each item's orderId with its list position, so the saved order follows list
		// order. Example: a three-item list is saved with orders 0, 1, 2.
		for (int i = 0; i < userList.size(); i++) {
			AppItem channelItem = userList.get(i);
			channelItem.setOrderId(i);
			channelItem.setSelected(userList.get(i).getSelected());
			channelDao.addCache(channelItem);
		}
	}
	/**
	 * Inserts one item at the given order position; as a side effect, the item's own orderId field
	 * is changed too.
	 */
	public void saveAppItem(AppItem channelItem,int i) {
		
			channelItem.setOrderId(i);
			
			channelDao.addCache(channelItem);
		
	}
	
	/**
	 * Matches each row by package and group together and gives it orderId equal to its list index.
	 * icon and url are rewritten as well, including null values taken from the item.
	 */
	public void UpdateAppItem(List<AppItem> userList) {
		
		for (int i = 0; i < userList.size(); i++) {
			AppItem channelItem = userList.get(i);
			ContentValues cv = new ContentValues();
			cv.put("name", channelItem.getName());
			cv.put("id", channelItem.getId());
			cv.put("orderId", i);
			cv.put("selected", channelItem.getSelected());
			cv.put("packetname", channelItem.getPacketName());
			cv.put("groupname", channelItem.getGroupname());
			cv.put("icon", channelItem.icon);
			cv.put("url", channelItem.url);
			
			channelDao.updateCache(cv, "packetname= ? AND groupname= ?",
					new String[] { channelItem.getPacketName(),channelItem.getGroupname() });
		}
	}
	/**
	 * 按包名来更新数据库中的数据
	 * @param channelItem
	 * @param i
	 */
	public void UpdateAppItem(AppItem channelItem,int i) {
		
		ContentValues cv = new ContentValues();
		cv.put("name", channelItem.getName());
		cv.put("id", channelItem.getId());
		cv.put("orderId", i);
		cv.put("selected", channelItem.getSelected());
		cv.put("packetname", channelItem.getPacketName());
		cv.put("groupname", channelItem.getGroupname());
		// Matches by package name alone, so every row for this package, in any group, gets this
		// item's name, id, order, selected and group. icon and url are left as stored.
		channelDao.updateCache(cv, "packetname= ?  ",
				new String[] { channelItem.getPacketName() });
		
	}
	
	/**
	 * Same package-wide update as UpdateAppItem(AppItem,int), except that selected is forced to 0
	 * whatever the item holds.
	 */
	public void UpdateAppItemSelected(AppItem channelItem,int i) {
		
		ContentValues cv = new ContentValues();
		cv.put("name", channelItem.getName());
		cv.put("id", channelItem.getId());
		cv.put("orderId", i);
		cv.put("selected", 0);
		cv.put("packetname", channelItem.getPacketName());
		cv.put("groupname", channelItem.getGroupname());
		channelDao.updateCache(cv, "packetname= ?  ",
				new String[] { channelItem.getPacketName() });
		
	}
	
	/**
	 * 是否存在数据库中，以packetname来区分
	 * @param packetname
	 */
	public boolean isExist(String packetname){
		
		// Looks up by package alone, so a row in any group counts.
		return channelDao.getCache("packetname=?",
				new String[] { packetname });
	}
	
	/**
	 * 判断数据库中是否存在了新增的app包名
	 * 如果有，则更新
	 * 如果没有，则创建
	 * @param userList 数据库的
	 */
	public void SaveAppInfoAndDB(List<AppItem> userList) {

		// Reconciliation needs the stored list: when it is null or empty, the method returns
		// without saving anything.
		List<AppItem> applicationsList = Tools.getAppInfo();
		if (userList == null || userList.size() == 0) {
			return;
		} else {
			// For each installed app, the first stored entry with the same package supplies its
			// group and order. Example: an app at installed index 5 stored in group "Desktopyule"
			// with orderId 2 keeps that group and order 2. If the table has no row for that
			// package yet, it is inserted with order 5.
			for (int i = 0; i < applicationsList.size(); i++) {
				Boolean isExisted = false;
				for (int j = 0; j < userList.size(); j++) {
					AppItem useritem = userList.get(j);
					if (applicationsList.get(i).getPacketName()
							.equals(useritem.getPacketName())) {
						isExisted = true;
						// The stored order is kept, so a reordered grid survives a restart.
						Integer orderId = 0;
						if(useritem.orderId!=null){
							orderId = useritem.getOrderId();
						}
						applicationsList.get(i).setmGroupname(useritem.getGroupname());
						if (!this.isExist(applicationsList.get(i).getPacketName())) {
							this.saveAppItem(applicationsList.get(i),i);
						} else {
							
							this.UpdateAppItem(applicationsList.get(i),orderId);
						}
						break;
					}
					
				}
				// Installed apps missing from userList go to the "more" group with their list
				// index as order. An existing row for the package is overwritten, including its
				// group.
				if (!isExisted) {
					// 添加到数据库中，默认添加到更多里面
					applicationsList.get(i).setmGroupname("more");
					if (!this.isExist(applicationsList.get(i).getPacketName())) {
						this.saveAppItem(applicationsList.get(i),i);
					} else {
						
						this.UpdateAppItem(applicationsList.get(i),i);
					}
				}
			}
		}
	}

	/**
	 * 添加一个应用项
	 * 
	 * @param packetname
	 *            包名
	 * @param appname
	 *            应用名称
	 * @param mGroupName
	 *            应用所属组名
	 */
	public void insertAppItem(String packetname, String appname,
			String mGroupName) {
		// Tracks the highest orderId seen before the first entry with the same package and name;
		// the scan stops at that entry. An entry with a null orderId reuses the previous entry's
		// value in the comparison.
		List<AppItem> mAppItem = Tools.getAppInfo();
		Integer orderId = 0;
		Integer maxOrdID = 0;
		int j = 0;
		boolean isHave = false;
		for (j = 0; j < mAppItem.size(); j++) {
			if (mAppItem.get(j).orderId != null) {
				orderId = mAppItem.get(j).getOrderId();
			}
			if (orderId > maxOrdID) {
				maxOrdID = orderId;
			}
			if (mAppItem.get(j).getPacketName().equals(packetname)
					&& mAppItem.get(j).getName().equals(appname)) {
				isHave = true;
				break;
			}

		}

		// The new item takes the highest order seen, so it shares that value with an existing
		// entry rather than following it. Example: orders 0, 3, 7 give the new item order 7.
		if (!isHave) {
			AppItem item = new AppItem(0, appname, maxOrdID, 0, packetname,
					mGroupName);
			mAppItem.add(item);
			saveAppItem(item,maxOrdID);
		}
	}
	
	/**
	 * Returns true only when the row is removed. Entries that have both icon and url stay in the
	 * table with selected set to 1 and their download task deleted. The group decides which
	 * refresh broadcast (UNINSTALL_SH, UNINSTALL_YL or UNINSTALL_GD) is sent, and UNINSTALL is always
	 * sent after it.
	 */
	public boolean deleteAppItem(Context ct,String packetname) {
		
		boolean isDelete = false;
		
		AppItem item = channelDao.getItem(packetname);
		if(item!=null){
			// TextUtils.isEmpty treats null and "" alike, so a row missing either field is treated
			// as a plain app and its row is deleted.
			if(TextUtils.isEmpty(item.icon)||TextUtils.isEmpty(item.url)){
				isDelete = true;
				channelDao.deleteCache("packetname= ?",
						new String[] { packetname });
			}else{
				item.selected=1;
				// This update matches by package only, so every row for the package is marked
				// selected=1 with this item's group and order.
				this.UpdateAppItem(item, item.orderId);
				DownLoadManager.deleteTaskAndFile(ct, item.name, item.url);
			}
			if(item.getGroupname().equals("Destopshenghuo")){
				CommonReceiver.getInstance().sendBroadCast(ct, CommonReceiver.UNINSTALL_SH);
			}else if(item.getGroupname().equals("Desktopyule")){
				CommonReceiver.getInstance().sendBroadCast(ct, CommonReceiver.UNINSTALL_YL);
			}else if(item.getGroupname().equals("more")){
			
				CommonReceiver.getInstance().sendBroadCast(ct, CommonReceiver.UNINSTALL_GD);
			}
			CommonReceiver.getInstance().sendBroadCast(ct, CommonReceiver.UNINSTALL);
		}
		
		return isDelete;
	}

	/**
	 * 新安装app
	 * 
	 * @param packetName
	 *            app包名
	 * @return 是否添加成功
	 */
	public boolean InsertAppItem(Context context, String packetName) {
		boolean isInsert = false;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(packetName, 0);
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(
					pi.packageName);
			final List<ResolveInfo> apps = pm.queryIntentActivities(
					resolveIntent, 0);
			// Only the first launcher activity returned for the package is used. A package with
			// none is not inserted, and the method returns false.
			if (apps != null && apps.iterator() != null
					&& apps.iterator().hasNext()) {

				ResolveInfo ri = apps.iterator().next();
				if (ri != null) {
					ActivityInfo acInfo = ri.activityInfo;
					// 9999 is used when the "more" group has no rows. Otherwise the orderId of the
					// last listed row is reused, so the new app shares that value.
					int orderId = 9999;

					List<Map<String, String>> maplist = channelDao.listCache(
							"groupname= ?", new String[] { "more" });
					if (maplist == null || maplist.isEmpty()) {

					} else {
						int count = maplist.size();

						if (maplist.get(count - 1).get("orderId") != null) {
							orderId = Integer.valueOf(maplist.get(count - 1)
									.get("orderId"));
						}

					}

					AppItem item = new AppItem(0, (String) acInfo
							.loadLabel(pm), orderId, 0, acInfo.packageName,
							"more");
					item.setAppIcon(acInfo.loadIcon(pm));
					// The item is added to the list returned by Tools.getAppInfo() and saved. Only
					// this in-memory item carries the loaded icon.
					Tools.getAppInfo().add(item);
					this.saveAppItem(item,orderId);
					isInsert = true;
				}
			}

		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package name is printed as a stack trace, and the method returns false.
			e.printStackTrace();
		}

		return isInsert;
	}

	/**
	 * 获得数据库中所有的数据
	 * 
	 * @param context
	 * @return
	 */
	public List<AppItem> getAllAppInfo(Context context) {
		// Returns null, not an empty list, when the table has no rows. getAppByGroup checks for
		// that null to decide whether to rebuild from the installed apps.
		List<AppItem> userList = null;

		List<Map<String, String>> maplist = channelDao.listCache(null, null);
		if (maplist == null || maplist.isEmpty()) {
		} else {
			int count = maplist.size();
			userList = new ArrayList<AppItem>();
			for (int i = 0; i < count; i++) {
				AppItem navigate = new AppItem();
				try {
					navigate.setId(Integer.valueOf(maplist.get(i).get("id")));
				} catch (Exception e) {
					Log.d("e", "e=" + e);
				}
				navigate.setName(maplist.get(i).get("name"));
				navigate.setPaketName(maplist.get(i).get("packetname"));
				navigate.setmGroupname(maplist.get(i).get("groupname"));
				if(maplist.get(i).get("orderId")!=null){
					navigate.setOrderId(Integer
							.valueOf(maplist.get(i).get("orderId")));
					}
				if(maplist.get(i).get("icon")!=null){
					navigate.icon=maplist.get(i).get("icon");
					}
				if(maplist.get(i).get("url")!=null){
					navigate.url=maplist.get(i).get("url");
					}
				try {
					if(maplist.get(i).get("selected")!=null){
					navigate.setSelected(Integer.valueOf(maplist.get(i).get(
							"selected")));
					}
				} catch (Exception e) {
					navigate.setSelected(0);
				}

				userList.add(navigate);
			}
		}

		return userList;
	}
	
	/**
	 * 插入轮播数据
	 * 
	 * @param userList
	 */
	public void insertTopData(List<TopData> userList,String isselected) {

		// Each carousel row gets its list index as orderId and the category string in selected.
		for (int i = 0; i < userList.size(); i++) {
			TopData channelItem = userList.get(i);
			ContentValues cv = new ContentValues();
			cv.put("name", channelItem.getTitle());
			cv.put("id",channelItem.getId());
			cv.put("orderId",i);
			cv.put("selected", isselected);
			cv.put("icon", channelItem.getCover());
			cv.put("url", channelItem.getUrl());
			channelDao.topData(cv);

		}
	}
	
	/**
	 * 查询轮播表中的数据
	 * 
	 * @param s
	 *            查询条件
	 * @return
	 */
	public List<TopData> selectTopData(String s) {
		// The query string is passed to the DAO as its only argument.
		return channelDao.selectTopDataBySql(new String[] {
				s });

		
	}
	
	/**
	 * 获得预装应用数据
	 * 
	 * @param s
	 * @return
	 */
	public List<AppItem> selectPreassembleInfo(String s) {
		return channelDao.selectPreassembleInfoBySql(new String[] { s });
	}


	/**
	 * 按分类来更新对应的数据
	 * 
	 * @param userList
	 *            要更新的数据
	 * @param isselected
	 *            按分类
	 */
	public void UpdateTopData(List<TopData> userList, String isselected) {

		// Item i rewrites only the row in the same category whose orderId is i.
		for (int i = 0; i < userList.size(); i++) {
			TopData channelItem = userList.get(i);
			ContentValues cv = new ContentValues();
			cv.put("name", channelItem.getTitle());
			cv.put("id", channelItem.getId());
			cv.put("orderId", i);
			cv.put("selected", isselected);
			cv.put("icon", channelItem.getCover());
			cv.put("url", channelItem.getUrl());
			// 每一条只更新本分类中同一位置(orderId)的那一行
			channelDao.updateCache(cv, "selected= ? and orderId= ? ",
					new String[] { isselected, String.valueOf(i) });
		}
	}

	/**
	 * 删除表中的数据
	 * 
	 * @param i
	 */
	public void deleteTopData(int i) {

		// Removes every row whose selected column equals i, which covers a whole carousel category
		// as insertTopData writes it.
		channelDao.deleteCache("selected=?", new String[] { String.valueOf(i) });
	}
	
	public void deleteData(String Identification){
		channelDao.deleteByApi(Identification);
	}
	
	/**
	 * Runs the caller's SQL with the given arguments through the DAO.
	 */
	public void UpdateSelected(String sql,String[] args){
		channelDao.updataBySql(sql,args);
	}
}
