/*
 * Pauses and resumes downloads as connectivity changes and keeps the application-wide isNetActive
 * flag current. It calls cancleAll when the network is lost, or when mobile data is active while
 * downloads are running. It calls startAll when wifi follows no network or mobile data.
 */
package com.prirara.launcher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.prirara.launcher.app.AppApplication;
import com.prirara.launcher.download.CommonReceiver;
import com.prirara.launcher.download.DownLoadDB;
import com.prirara.launcher.download.DownLoadManager;

public class NetReceiver extends BroadcastReceiver {

	private static final int NOT_CONNECT = 1;
	/**
	 * Last network kind seen by this receiver instance; from its initial -1, a wifi broadcast does
	 * not start downloads.
	 */
	private int type = -1;

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo == null) {
			AppApplication.getApp().isNetActive = false;
			type = NOT_CONNECT;
			if (type == NOT_CONNECT) {
				Toast.makeText(context, "您现在处于非wifi状态下,下载任务将暂停", Toast.LENGTH_SHORT).show();
				DownLoadManager.cancleAll(context);
			}

		} else {

			// Sends NET_CHANGE only on the transition from no network to connected, using the
			// application-wide flag.
			if (!AppApplication.getApp().isNetActive) {
				CommonReceiver.getInstance().sendBroadCast(context, CommonReceiver.NET_CHANGE);
			}

			AppApplication.getApp().isNetActive = true;
			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				type = ConnectivityManager.TYPE_MOBILE;
				// On mobile data, downloads are only cancelled if some are in progress.
				if (DownLoadDB.getInstance(context).getDownLoadingSize() > 0) {
					Toast.makeText(context, "您现在处于非wifi环境,下载任务将暂停", Toast.LENGTH_SHORT).show();
					DownLoadManager.cancleAll(context);
				}

			} else if ((type == NOT_CONNECT || type == ConnectivityManager.TYPE_MOBILE) && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				type = ConnectivityManager.TYPE_WIFI;
				Toast.makeText(context, "您现在处于wifi环境,任务正常下载", Toast.LENGTH_SHORT).show();
				DownLoadManager.startAll(context);
			}

		}

	}

}
