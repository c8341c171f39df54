/*
 * Process-wide application object: keeps itself for static access, notes the starting network
 * state, registers the shared receiver, and lazily creates one SQLHelper.
 */
package com.prirara.launcher.app;

import android.app.Application;

import com.prirara.launcher.db.SQLHelper;
import com.prirara.launcher.download.CommonReceiver;
import com.prirara.launcher.util.HttpTools;

public class AppApplication extends Application {
	private static AppApplication mApp;
	private SQLHelper sqlHelper;
	/** 用户已同意在非Wifi网络下下载 */
	public boolean noWifiDownLoad = false;
	/** 上一次收到网络广播时是否有网络 */
	public boolean isNetActive;

	@Override
	public void onCreate() {
		super.onCreate();
		// getApp returns null until this has run.
		mApp = this;
		isNetActive = HttpTools.isNetWorkConn(this);
		// 各页面的刷新监听都经由CommonReceiver分发
		CommonReceiver.getInstance().registerMyReceiver(this);
	}

	public static AppApplication getApp() {
		return mApp;
	}

	public SQLHelper getSQLHelper() {
		// Created on first use and reused afterwards.
		if (sqlHelper == null) {
			sqlHelper = new SQLHelper(this);
		}
		return sqlHelper;
	}
}
