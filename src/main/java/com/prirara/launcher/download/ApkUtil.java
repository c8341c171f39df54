/*
 * Package helpers: checks whether a package is installed, opens an app by its package, and hands
 * an APK file to the system installer.
 */
package com.prirara.launcher.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.prirara.launcher.util.Tools;

import java.io.File;

public class ApkUtil {

	/** 1 已安装，0 未安装 */
	public static int checkInstallApps(Context context, String packageName) {
		try {
			// The lookup succeeds only for installed packages; NameNotFoundException means the
			// package is not installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return 1;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static void openApp(Context context, String packageName) {
		Tools.startAppByPackageName(context, packageName);
	}

	/** 打开系统的安装界面 */
	public static void installApk(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Needed because the context may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/** 下载完成后提示安装 */
	public static void autoInstallApk(Context context, String apkPath) {
		installApk(context, apkPath);
	}

	public static boolean fileIsExists(String path) {
		return new File(path).exists();
	}
}
