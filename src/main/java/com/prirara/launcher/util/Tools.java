/*
 * Static app helpers: a cached list of launchable installed apps, starting an app by package,
 * dp-to-pixel conversion, and drawing a view into a bitmap for drag images.
 */
package com.prirara.launcher.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.prirara.launcher.app.AppApplication;
import com.prirara.launcher.bean.AppItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Tools {

	private static List<AppItem> appList;

	/**
	 * 已安装的可启动应用（每个包一项，不含本桌面），默认分组为"more"。列表在桌面启动时读取一次
	 * （reloadAppInfo），之后新安装的应用由AppManage追加到同一个列表中。
	 */
	public static List<AppItem> getAppInfo() {
		// Returns the cached list unchanged until reloadAppInfo clears it.
		if (appList != null) {
			return appList;
		}
		Context context = AppApplication.getApp();
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<AppItem> list = new ArrayList<AppItem>();
		Set<String> packages = new HashSet<String>();
		// Seeding the set with this package leaves out the launcher itself. add returns false for
		// repeats, so a package with several launcher activities keeps only the first one
		// returned.
		packages.add(context.getPackageName());
		for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
			String packageName = info.activityInfo.packageName;
			if (packages.add(packageName)) {
				AppItem item = new AppItem();
				item.setName(info.loadLabel(pm).toString());
				item.setPaketName(packageName);
				item.setAppIcon(info.loadIcon(pm));
				// Explicit intent naming the resolved activity, so launching needs no further
				// lookup.
				item.setIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
						.setClassName(packageName, info.activityInfo.name));
				item.setmGroupname(Constant.GROUP_MORE);
				list.add(item);
			}
		}
		appList = list;
		return list;
	}

	/** 桌面启动时重新读取已安装的应用 */
	public static void reloadAppInfo() {
		appList = null;
	}

	/** 按包名启动应用，无法启动时返回false */
	public static boolean startAppByPackageName(Context context, String packageName) {
		// Null when the package is missing or has no launchable activity.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			return false;
		}
		// Needed when the context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			// Any failure to start is reported as false.
			return false;
		}
		return true;
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before truncating rounds the result: 3 dp at density 1.5 is 4.5, plus 0.5
		// gives 5 px.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** 把View画成Bitmap，未布局的View先按自身大小测量布局 */
	public static Bitmap convertViewToBitmap(View view) {
		// A view that was never laid out has zero size and would draw nothing; measuring with
		// UNSPECIFIED gives it its natural size.
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			view.measure(spec, spec);
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		// At least 1x1, since Bitmap.createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
