/*
 * Tests the WeatherTimeWidget home-screen widget: a widget is created through the shadow
 * AppWidgetManager, its update starts UpdateService, and the test runs each started service by
 * hand before reading the widget's view. Weather comes from row 1 of the Weather table in info.db,
 * written directly by storeWeather, and time is compared with android.text.format.Time.
 * ProviderUpdates, applied to the whole class, makes provider-wide updates reach each widget id.
 */
package com.prirara.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.text.format.Time;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.obsatix.desktop.R;
import com.prirara.launcher.activity.OldLaucherActivity;
import com.prirara.launcher.activity.WeatherCityActivity;
import com.prirara.launcher.db.Weather;
import com.prirara.launcher.service.UpdateService;
import com.prirara.launcher.widget.WeatherTimeWidget;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherWidgetTest.ProviderUpdates.class)
public class WeatherWidgetTest {
	private Application app;
	private ShadowAppWidgetManager widgets;

	/** Robolectric drops updates addressed to a provider; the system gives them to each of its instances. */
	@Implements(AppWidgetManager.class)
	public static class ProviderUpdates extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Resolves the provider to its widget ids and reuses the per-id update; a provider
			// with no widgets gets nothing.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	private void storeWeather(String weather, String temperature) throws Exception {
		// Opens info.db at version 2; row 1 is saved the first time and afterwards only its
		// weather and temperature columns are updated, so the table keeps one row.
		DbUtils.DaoConfig config = new DbUtils.DaoConfig(app);
		config.setDbName("info.db");
		config.setDbVersion(2);
		DbUtils db = DbUtils.create(config);
		if (db.findById(Weather.class, 1) == null) {
			db.save(new Weather(1, weather, temperature));
		} else {
			db.update(new Weather(1, weather, temperature), "weather", "temperature");
		}
	}

	private void runUpdateService() {
		int runs = 0;
		// Drains the started-service queue, building a fresh UpdateService for each intent with
		// the run count as start id.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; runs++) {
			assertEquals(UpdateService.class.getName(), i.getComponent().getClassName());
			Robolectric.buildService(UpdateService.class, i).create().startCommand(0, runs);
		}
		// Fails the test when no update started the service at all.
		assertTrue(runs > 0);
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	private static String clock() {
		Time t = new Time();
		t.setToNow();
		// Hour without padding and a two-digit minute, e.g. 9:05.
		return t.hour + ":" + String.format("%02d", t.minute);
	}

	@Test
	public void drawsTimeDateAndStoredWeatherAndFollowsTheMinuteTick() throws Exception {
		OldLaucherActivity<?> launcher = Robolectric.buildActivity(OldLaucherActivity.class).setup().get();
		// Lets the launcher's start-up fetch finish before the row is written.
		TestSupport.weatherFetched();
		storeWeather("小雨", "8℃");
		int id = widgets.createWidget(WeatherTimeWidget.class, R.layout.widget_main_homepage);
		// Drops services started while the widget was created, so the services run below come from
		// the update broadcast.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		TestSupport.waitFor(() -> true);
		runUpdateService();
		View widget = widgets.getViewFor(id);
		String before = clock();
		assertEquals(before, text(widget, R.id.homepage_layout_one_tv1));
		Time t = new Time();
		t.setToNow();
		// The widget date has no 日 and two spaces before 周, and any weekday is accepted.
		assertTrue(text(widget, R.id.homepage_layout_one_tv2).matches((t.month + 1) + "月" + t.monthDay + "  周[一二三四五六天]"));
		assertEquals("8℃", text(widget, R.id.homepage_layout_two_tv));
		ImageView icon = (ImageView) widget.findViewById(R.id.homepage_layout_two_iv);
		assertEquals(R.drawable.weather_xiaoyu, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// Fake time moves on a minute before the tick, so the widget's time has to change; the
		// check below confirms clock() moved too.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		launcher.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		TestSupport.waitFor(() -> true);
		runUpdateService();
		assertNotEquals(before, clock());
		assertEquals(clock(), text(widgets.getViewFor(id), R.id.homepage_layout_one_tv1));
	}

	@Test
	public void withNoStoredWeatherTheWidgetDrawsAndTapOnTheWeatherOpensTheCityPicker() throws Exception {
		int id = widgets.createWidget(WeatherTimeWidget.class, R.layout.widget_main_homepage);
		runUpdateService();
		View widget = widgets.getViewFor(id);
		assertFalse(text(widget, R.id.homepage_layout_one_tv1).isEmpty());
		// With no stored row the temperature is empty and the icon falls back to weather_qing.
		assertEquals("", text(widget, R.id.homepage_layout_two_tv));
		ImageView icon = (ImageView) widget.findViewById(R.id.homepage_layout_two_iv);
		assertEquals(R.drawable.weather_qing, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// The weather area starts the picker with a plain activity start, not for a result, so it
		// is read from the normal queue.
		widget.findViewById(R.id.homepage_layout_two1).performClick();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(WeatherCityActivity.class.getName(), opened.getComponent().getClassName());
		WeatherCityActivity picker = Robolectric.buildActivity(WeatherCityActivity.class, opened).setup().get();
		assertEquals(30, ((GridView) picker.findViewById(R.id.city)).getAdapter().getCount());
	}
}
