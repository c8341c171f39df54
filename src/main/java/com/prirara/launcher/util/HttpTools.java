/*
 * Network helpers: fetches a URL as UTF-8 text through HttpUtils, reports whether any network is
 * connected, and copies asset files such as a bundled database to disk.
 */
package com.prirara.launcher.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prirara.launcher.imageCache.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class HttpTools {

	/** GET请求的正文，失败时为null */
	public static String getHttpResult(String url) {
		byte[] body = HttpUtils.getHttpResult(url);
		try {
			// A null body from a failed request passes through as null.
			return body == null ? null : new String(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public static boolean isNetWorkConn(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Gives false when there is no active network as well as when it is not connected.
		return info != null && info.isConnected();
	}

	/** 把assets中的数据库复制到应用的数据库目录（已存在时不复制） */
	public static void copyDBFromAssets(Context context, String name) {
		File db = context.getDatabasePath(name);
		// Copies only when no file exists yet, so a database already present is never overwritten;
		// the copy's boolean result is ignored here.
		if (!db.exists()) {
			copyApkFromAssets(context, name, db.getPath());
		}
	}

	/** 把assets中的文件复制到dest，失败时返回false */
	public static boolean copyApkFromAssets(Context context, String fileName, String dest) {
		try {
			File file = new File(dest);
			// Creates the parent directories first, for example the database directory on a fresh
			// install.
			file.getParentFile().mkdirs();
			InputStream in = context.getAssets().open(fileName);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			// Copies in 8 KB chunks until the asset stream ends.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
