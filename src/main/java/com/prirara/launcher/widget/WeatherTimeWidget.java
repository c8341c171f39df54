/*
 * On each widget update it only starts UpdateService, with no extras; the manager and the widget
 * ids passed in go unused by this method.
 */
package com.prirara.launcher.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.prirara.launcher.service.UpdateService;

/**
 * 天气时间小部件，由UpdateService绘制
 */
public class WeatherTimeWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, UpdateService.class));
	}
}
