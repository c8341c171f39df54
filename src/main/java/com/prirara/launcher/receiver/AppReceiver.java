/*
 * Keeps the launcher's app table in step with package installs and removals. An installed package
 * that is already in the table only triggers a refresh of its group, and only when it is selected.
 * An unknown package is classified by a web service when a network is available, or locally
 * otherwise, then inserted and announced through CommonReceiver so the desktop can refresh. A
 * removal that is not part of an update deletes the package's row.
 */
package com.prirara.launcher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.prirara.launcher.app.AppApplication;
import com.prirara.launcher.bean.AppItem;
import com.prirara.launcher.bean.AppManage;
import com.prirara.launcher.download.CommonReceiver;
import com.prirara.launcher.download.DownLoadManager;
import com.prirara.launcher.util.HttpTools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppReceiver extends BroadcastReceiver {
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;

		if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
			Log.i("vv", "接收到了安装应用广播。");
			// strip the "package:" prefix of the data URI
			final String packageName = intent.getDataString().substring(8);

			// Set once the package is found in the table, whether or not it is selected; it
			// decides whether a new row is added below.
			boolean isListed = false;

			final List<AppItem> list = AppManage.getManage(AppApplication.getApp().getSQLHelper()).getAllAppInfo(context);
			// getAllAppInfo gives null while the table is empty: the app is then new.
			for (int i = 0; list != null && i < list.size(); i++) {
				final AppItem appItem = list.get(i);
				// A selected item is saved again with its current order id and its group's refresh
				// broadcast is sent; a group other than the three named sends nothing.
				if (appItem.getSelected() == 1 && appItem.getPacketName().equals(packageName)) {
					AppManage.getManage(AppApplication.getApp().getSQLHelper()).UpdateAppItemSelected(appItem,
							appItem.getOrderId());
					isListed = true;
					if (appItem.getGroupname().equals("Destopshenghuo")) {
						CommonReceiver.getInstance().sendBroadCast(context,
								CommonReceiver.INSTALL_SH);
					} else if (appItem.getGroupname().equals("Desktopyule")) {
						CommonReceiver.getInstance().sendBroadCast(context,
								CommonReceiver.INSTALL_YL);
					} else if (appItem.getGroupname().equals("more")) {
						CommonReceiver.getInstance().sendBroadCast(context,
								CommonReceiver.INSTALL_GD);
					}

					break;
				} else if (packageName.equals(appItem.getPacketName())) {
					Log.i("vv", "安装应用数据库中存在");
					isListed = true;
					break;

				}
			}

			if (isListed == false) {
				Log.i("vv", "安装应用数据库中不存在");
				if (HttpTools.isNetWorkConn(context)) {
					Log.i("vv", "安装后有网，进行网络分类");
					// The lookup runs on its own thread because onReceive is called on the main
					// thread, where network requests are not allowed.
					new Thread() {
						public void run() {
							String categoryId = null;

							PackageManager packageManager = context
									.getPackageManager();
							String appName = null;
							// If the package is not found appName stays null and is still sent
							// in the query.
							try {
								appName = packageManager
										.getApplicationInfo(packageName, PackageManager.GET_ACTIVITIES)
										.loadLabel(packageManager).toString();
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
							String url = null;
							try {
								// Both values are URL-encoded; String.valueOf turns a null appName
								// into the text null.
								url = "http://appcloudapi.example/Desktop/APPMate?Identification="
										+ URLEncoder.encode(packageName, "UTF-8") + "&Name="
										+ URLEncoder.encode(String.valueOf(appName), "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							String json = HttpTools.getHttpResult(url);
							JSONObject obj;
							try {
								// A null response means the request failed, so the app is filed
								// under "more". A reply whose Identification differs leaves
								// categoryId null and falls back to local classification below.
								if (json != null) {
									obj = new JSONObject(json);
									if (packageName
											.equals(obj
													.getString("Identification"))) {
										if (obj.has("CategoryId")) {
											categoryId = obj
													.getString("CategoryId");
										}
									}
								} else {
									categoryId = "more";
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Log.i("vv", packageName + " 111   " + categoryId);
							// With a category the row is inserted under it directly; otherwise
							// InsertAppItem with the context classifies the package locally.
							if (packageName != null && categoryId != null) {
								Log.i("vv", "分类成功，插入数据库");
								AppManage
										.getManage(
												AppApplication.getApp()
														.getSQLHelper())
										.insertAppItem(packageName, appName,
												categoryId);
							} else {
								Log.i("vv", "服务器没数据，直接分类");
								AppManage
										.getManage(
												AppApplication.getApp()
														.getSQLHelper())
										.InsertAppItem(context, packageName);
							}
							Log.i("vv", "插入数据成，刷新界面");
							// INSTALL is sent when the app was classified locally; the others select
							// the group to refresh, and an unlisted category sends nothing.
							if (categoryId == null) {
								CommonReceiver.getInstance().sendBroadCast(
										context, CommonReceiver.INSTALL);
							} else if (categoryId.equals("Destopshenghuo")) {
								CommonReceiver.getInstance().sendBroadCast(
										context, CommonReceiver.INSTALL_SH);
							} else if (categoryId.equals("Desktopyule")) {
								CommonReceiver.getInstance().sendBroadCast(
										context, CommonReceiver.INSTALL_YL);
							} else if (categoryId.equals("more")) {
								CommonReceiver.getInstance().sendBroadCast(
										context, CommonReceiver.INSTALL_GD);
							}
						};
					}.start();
				} else {
					Log.i("vv", "没网，直接分类，刷新");
					// Offline the package is always classified locally, and the refresh for the
					// more group is sent whichever group it is given.
					AppManage.getManage(AppApplication.getApp().getSQLHelper())
							.InsertAppItem(context, packageName);
					CommonReceiver.getInstance().sendBroadCast(context,
							CommonReceiver.INSTALL_GD);
				}

			}
		}

		// An update sends PACKAGE_REMOVED with EXTRA_REPLACING before it adds the app again; the
		// app's row, group and order stay.
		if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")
				&& !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
			String packageName = intent.getDataString().substring(8);
			System.out.println("接收卸载");
			AppManage.getManage(AppApplication.getApp().getSQLHelper())
					.deleteAppItem(context, packageName);
			// All download files are deleted only when the removed package is this launcher
			// itself.
			if ("com.prirara.launcher".equals(packageName)) {
				System.out.println("删除缓存文件");
				DownLoadManager.deleteAll();
			}
		}
	}
}
