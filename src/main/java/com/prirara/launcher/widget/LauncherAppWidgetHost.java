/*
 * Hosts app widgets for the launcher, passing the context and host id unchanged to AppWidgetHost.
 */
package com.prirara.launcher.widget;

import android.appwidget.AppWidgetHost;
import android.content.Context;

/**
 * 桌面首页承载窗口小部件的AppWidgetHost
 */
public class LauncherAppWidgetHost extends AppWidgetHost {

	public LauncherAppWidgetHost(Context context, int hostId) {
		super(context, hostId);
	}
}
