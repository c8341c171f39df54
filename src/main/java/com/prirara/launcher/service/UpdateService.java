/*
 * Redraws the home-page widget once each time the service is started: it opens the local database,
 * fills a RemoteViews with the current time, the month, day and weekday, a tap target and the
 * stored temperature and weather icon, then pushes it to every WeatherTimeWidget instance. onStart
 * runs initDb before UpdateWidget, since UpdateWidget reads through the dbUtils field that initDb
 * sets. The views field is built anew on each redraw and handed to AppWidgetManager at its end.
 * The service cannot be bound, so it is only reached through start requests.
 */
package com.prirara.launcher.service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.prirara.launcher.activity.WeatherCityActivity;
import com.prirara.launcher.db.Weather;
import com.prirara.launcher.widget.WeatherTimeWidget;
import com.obsatix.desktop.R;

import java.util.Calendar;
import java.util.TimeZone;

public class UpdateService extends Service {

	/**
	 * Set by initDb on every start; UpdateWidget queries it right afterwards.
	 */
	private DbUtils dbUtils;
	/**
	 * Holds every text, image and click setting of one redraw until updateAppWidget sends it.
	 */
	private RemoteViews views;

	/**
	 * Each start request opens the database and redraws once; nothing in this class schedules a
	 * later redraw.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		initDb();
		UpdateWidget(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A null binder means clients cannot bind; the service is only started.
		return null;
	}

	/**更新Widget的*/
	private void UpdateWidget(Context context) {
		//获取系统当前时间
		Time t = new Time();
		// All the date and time fields below come from this single reading, so they describe the
		// same instant.
		t.setToNow();
		int mHour = t.hour;
		int mMin = t.minute;
		int mSec = t.second;
		int mYear = t.year;
		// Time.month counts from 0, so January becomes 1 here.
		int mMonth = t.month + 1;
		int mDay = t.monthDay;
		String timestring = String.format("%02d:%02d:%02d %04d-%02d-%02d", mHour, mMin, mSec, mYear, mMonth, mDay);
		// A new RemoteViews each call means a redraw never carries over settings from the previous
		// one.
		views = new RemoteViews(context.getPackageName(), R.layout.widget_main_homepage);

		Calendar c = Calendar.getInstance();
		// The weekday is taken in the device zone, as the hour, minute and date from Time are.
		c.setTimeZone(TimeZone.getDefault());
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; the chain turns it into the
		// character shown after "周", e.g. Wednesday is 4 and gives "三", Sunday gives "天".
		String mWay = String.valueOf(c.get(Calendar.DAY_OF_WEEK));
		if ("1".equals(mWay))
			mWay = "天";
		else if ("2".equals(mWay))
			mWay = "一";
		else if ("3".equals(mWay))
			mWay = "二";
		else if ("4".equals(mWay))
			mWay = "三";
		else if ("5".equals(mWay))
			mWay = "四";
		else if ("6".equals(mWay))
			mWay = "五";
		else if ("7".equals(mWay))
			mWay = "六";
		// Only the minute gets a leading zero, giving "9:05"; the hour is never padded.
		if (mMin < 10) {
			views.setTextViewText(R.id.homepage_layout_one_tv1, "" + mHour + ":" + "0" + mMin);
		} else {
			views.setTextViewText(R.id.homepage_layout_one_tv1, "" + mHour + ":" + mMin);
		}
		// Month and day are not padded: 7 March on a Thursday shows as "3月7  周四", with two spaces.
		views.setTextViewText(R.id.homepage_layout_one_tv2, "" + mMonth + "月" + mDay + "  周" + mWay);
		Intent intent = new Intent(this, WeatherCityActivity.class);
		// Request code 0 and flags 0; tapping the homepage_layout_two1 area opens
		// WeatherCityActivity.
		PendingIntent weatherIconHotAreaPI = PendingIntent.getActivity(this, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.homepage_layout_two1, weatherIconHotAreaPI);

		//查询数据库
		Weather wh = null;
		try {
			// Weather is always read from the row with id 1. Without that row the widget shows
			// no temperature and the default icon.
			wh = dbUtils.findById(Weather.class, 1);
		} catch (DbException e) {
			// On a failed query wh stays null, so the temperature text gets null and the icon
			// stays at the default.
			e.printStackTrace();
		}

		// Both values are null when no row was found or the query failed.
		String weatherTemp = wh == null ? null : wh.getTemperature();
		String weatherStat = wh == null ? null : wh.getWeather();
		Log.i("nn", "温度：" + weatherTemp + "天气：" + weatherStat);

		views.setTextViewText(R.id.homepage_layout_two_tv, weatherTemp);

		//未匹配的天气默认显示晴
		views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_qing);
		// Each check stands alone, but the labels are all different, so at most one matches and
		// the order of the checks does not change the result; null or any unlisted label keeps the
		// weather_qing image set just above.
		if ("晴".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_qing);
		}
		if ("多云".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_duoyun);
		}
		if ("阴".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_yin);
		}
		if ("阵雨".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_zhenyu);
		}
		if ("雷阵雨".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_leizhenyu);
		}
		if ("雷阵雨伴有冰雹".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_bingbao);
		}
		if ("雨夹雪".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_yujiaxue);
		}
		if ("小雨".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_xiaoyu);
		}
		if ("中雨".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_zhongyu);
		}
		if ("大雨".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_dayu);
		}
		if ("暴雨".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_baoyu);
		}
		if ("大暴雨".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_dabaoyu);
		}
		if ("特大暴雨".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_tedabaoyu);
		}
		// Some labels share an image: 阵雪 and 中雪 both use weather_zhongxue.
		if ("阵雪".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_zhongxue);
		}
		if ("小雪".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_xiaoxue);
		}
		if ("中雪".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_zhongxue);
		}
		if ("大雪".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_daxue);
		}
		if ("暴雪".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_baoxue);
		}
		if ("雾".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_wu);
		}
		if ("冻雨".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_dongyu);
		}
		if ("沙尘暴".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_shachebao);
		}
		// A changing forecast mostly shows the second state, e.g. 中雨转大雨 gives weather_dayu;
		// 大暴雨转特大暴雨 uses weather_dabaoyu and 多云转晴 uses weather_qing.
		if ("小雨转中雨".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_zhongyu);
		}
		if ("中雨转大雨".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_dayu);
		}
		if ("大雨转暴雨".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_baoyu);
		}
		if ("暴雨转大暴雨".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_dabaoyu);
		}
		if ("大暴雨转特大暴雨".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_dabaoyu);
		}
		if ("小雪转中雪".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_zhongxue);
		}
		if ("中雪转大雪".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_daxue);
		}
		if ("大雪转暴雪".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_baoxue);
		}
		if ("浮尘".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_fuchen);
		}
		if ("扬沙".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_yangsha);
		}
		if ("强沙尘暴".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_qiangshachenbao);
		}
		if ("霾".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_wumai);
		}
		if ("多云转晴".equals(weatherStat)) {
			views.setImageViewResource(R.id.homepage_layout_two_iv, R.drawable.weather_qing);
		}
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName componentName = new ComponentName(getApplicationContext(), WeatherTimeWidget.class);
		// Updating by ComponentName applies these views to every placed instance of the
		// WeatherTimeWidget provider at once.
		appWidgetManager.updateAppWidget(componentName, views);
	}

	/**数据加载*/
	public void initDb() {
		// Opens the "info.db" database at schema version 2, the same file the Weather row is read
		// from.
		DbUtils.DaoConfig config = new DbUtils.DaoConfig(this);
		config.setDbName("info.db");
		config.setDbVersion(2);
		config.setDbUpgradeListener(new DbUtils.DbUpgradeListener() {
			@Override
			public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
				// When the stored version is older, dropDb removes the stored data, so the weather
				// row is gone after the upgrade until something writes it again.
				if (newVersion > oldVersion) {
					try {
						db.dropDb();
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			}
		});
		dbUtils = DbUtils.create(config);
		// Lets the library wrap its operations in transactions.
		dbUtils.configAllowTransaction(true);//事务操作
		dbUtils.configDebug(true);
	}

	private Context getActivity() {

		return null;
	}

}
