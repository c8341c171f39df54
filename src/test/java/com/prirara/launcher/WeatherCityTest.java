/*
 * Checks the home page's clock and weather panel and the city picker it opens. Tests start
 * OldLaucherActivity and drive it with ACTION_TIME_TICK broadcasts, picker input and returned
 * activity results, then read the temperature text and icon resource. The city lives in the
 * SharedPreferences file homePage, and each expected value (15℃ for the default 北京, 24℃ for 广州, 8℃
 * for 上海 and so on) is what the server started by TestSupport.server() answers. The static tick
 * counter OldLaucherActivity.num3 is set directly to reach or miss a fetch.
 */
package com.prirara.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.obsatix.desktop.R;
import com.prirara.launcher.activity.OldLaucherActivity;
import com.prirara.launcher.activity.WeatherCityActivity;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeatherCityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<OldLaucherActivity> launcher;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.server();
	}

	@Test
	public void homeShowsTimeAndDateRenewedEachMinute() throws Exception {
		Activity home = start();
		assertClock(home);
		((TextView) home.findViewById(R.id.homepage_layout_one_tv1)).setText("");
		((TextView) home.findViewById(R.id.homepage_layout_one_tv2)).setText("");
		// Both clock fields were blanked, so the second check passes only if the minute tick
		// writes them again.
		tick();
		assertClock(home);
	}

	@Test
	public void startShowsServerWeatherAndTapOpensCityPicker() throws Exception {
		Activity home = start();
		assertWeather(home, "15℃", R.drawable.weather_qing);
		assertEquals(0, OldLaucherActivity.num3);
		home.findViewById(R.id.homepage_layout_two).performClick();
		// The panel opens the picker for a result, so its intent is taken from the for-result
		// queue, not from plain started activities.
		assertEquals(WeatherCityActivity.class.getName(),
				shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void weatherIsFetchedOnlyAtThreeHundredTicksWithNetwork() throws Exception {
		Activity home = start();
		// The new city is stored first, so the weather shown changes only when a fetch actually
		// runs.
		prefs().edit().putString("city", "广州").commit();
		// Trace: 298 becomes 299 on the first tick and nothing is fetched; the second tick reaches
		// 300, fetches 广州 and resets the counter to 0.
		OldLaucherActivity.num3 = 298;
		tick();
		assertWeather(home, "15℃", R.drawable.weather_qing);
		tick();
		assertWeather(home, "24℃", R.drawable.weather_duoyun);
		assertEquals(0, OldLaucherActivity.num3);
		prefs().edit().putString("city", "上海").commit();
		// With no active network the tick from 299 fetches nothing, so the 广州 weather stays on
		// screen although 上海 is stored.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		OldLaucherActivity.num3 = 299;
		tick();
		assertWeather(home, "24℃", R.drawable.weather_duoyun);
	}

	@Test
	public void pickingACityInTheGridShowsItsWeather() throws Exception {
		Activity home = start();
		WeatherCityActivity picker = openPicker(home);
		GridView grid = (GridView) picker.findViewById(R.id.city);
		// The full grid lists 30 cities, and position 20 is 上海.
		assertEquals(30, grid.getAdapter().getCount());
		assertEquals("上海", grid.getAdapter().getItem(20));
		grid.performItemClick(grid.getAdapter().getView(20, null, grid), 20, 20);
		picker.findViewById(R.id.confirm).performClick();
		returnResult(home, picker);
		assertEquals("上海", prefs().getString("city", null));
		assertWeather(home, "8℃", R.drawable.weather_xiaoyu);
	}

	@Test
	public void typingFiltersCitiesAndUnknownNamesAreRefusedAndBackKeepsTheCity() throws Exception {
		Activity home = start();
		WeatherCityActivity picker = openPicker(home);
		EditText field = (EditText) picker.findViewById(R.id.weather_et);
		GridView matches = (GridView) picker.findViewById(R.id.city1);
		// A partial name swaps the full grid for the match grid city1, with 广州 first among several
		// matches.
		field.setText("广");
		assertEquals(View.VISIBLE, matches.getVisibility());
		assertEquals(View.GONE, picker.findViewById(R.id.city).getVisibility());
		assertTrue(matches.getAdapter().getCount() > 1);
		assertEquals("广州", matches.getAdapter().getItem(0).toString());
		// An unknown name is refused while typing: a toast, an emptied field and the full grid
		// shown again.
		field.setText("火星城");
		assertEquals("该城市不存在!", ShadowToast.getTextOfLatestToast());
		assertEquals("", field.getText().toString());
		assertEquals(View.VISIBLE, picker.findViewById(R.id.city).getVisibility());
		// 杭州 is typed but back is pressed, so the stored city stays 北京 and its weather stays on
		// screen.
		field.setText("杭州");
		picker.findViewById(R.id.back).performClick();
		returnResult(home, picker);
		assertEquals("北京", prefs().getString("city", null));
		assertWeather(home, "15℃", R.drawable.weather_qing);
		// a picker closed without an answer gives RESULT_CANCELED and no data
		picker = openPicker(home);
		picker.finish();
		returnResult(home, picker);
		assertEquals("北京", prefs().getString("city", null));
	}

	@Test
	public void weatherFetchLeavesTheMainThreadFree() throws Exception {
		Activity home = start();
		prefs().edit().putString("city", "广州").commit();
		try (ServerSocket slow = TestSupport.proxy()) {
			// 299 makes the next tick the one that fetches.
			OldLaucherActivity.num3 = 299;
			tick();
			// the request waits until the tick is over; on the main thread it would have timed out
			while (!TestSupport.answer(slow, "{\"results\":[{\"weather\":\"多云\",\"temperature\":\"24℃\"}]}")
					.contains("weather")) {
			}
			assertWeather(home, "24℃", R.drawable.weather_duoyun);
		}
	}

	@Test
	public void firstStartStoresTheLocatedCity() throws Exception {
		// A network-provider fix plus a geocoder answer with locality 杭州 is what
		// LocationManagerProxy turns into a city on first start; the page must store it and fetch
		// its weather.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(30.27);
		here.setLongitude(120.15);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		Address address = new Address(Locale.CHINA);
		address.setLocality("杭州");
		// getGeocoder(app) returns the same Geocoder LocationManagerProxy uses for this
		// application, so the fed address reaches the page.
		shadowOf(LocationManagerProxy.getGeocoder(app)).setFromLocation(Arrays.asList(address));
		Activity home = start();
		assertEquals("杭州", prefs().getString("city", null));
		assertWeather(home, "12℃", R.drawable.weather_yin);
	}

	@Test
	public void chosenCitySurvivesPageRebuildAndRestart() throws Exception {
		Activity home = start();
		WeatherCityActivity picker = openPicker(home);
		((EditText) picker.findViewById(R.id.weather_et)).setText("上海");
		picker.findViewById(R.id.confirm).performClick();
		returnResult(home, picker);
		// Rebuilding page 1 must not lose the city chosen just before.
		TestSupport.rebuildPage((OldLaucherActivity<?>) home, 1);
		idle();
		assertEquals("上海", prefs().getString("city", null));
		launcher.pause().stop().destroy();
		OldLaucherActivity.num3 = 300;
		home = start();
		assertEquals("上海", prefs().getString("city", null));
		assertWeather(home, "8℃", R.drawable.weather_xiaoyu);
	}

	@Test
	public void conditionPicksTheIconAndAnErrorAnswerKeepsTheStoredWeather() throws Exception {
		Activity home = start();
		// Each city is stored in turn and fetched with one tick from 299; 澳门 expects exactly the
		// 成都 values, so its answer must leave the previous temperature and icon in place.
		String[][] cases = { { "武汉", "18℃" }, { "西安", "6℃" }, { "成都", "10℃" }, { "澳门", "10℃" } };
		int[] icons = { R.drawable.weather_leizhenyu, R.drawable.weather_wumai, R.drawable.weather_wu,
				R.drawable.weather_wu };
		for (int i = 0; i < cases.length; i++) {
			prefs().edit().putString("city", cases[i][0]).commit();
			OldLaucherActivity.num3 = 299;
			tick();
			TestSupport.weatherFetched();
			assertWeather(home, cases[i][1], icons[i]);
		}
	}

	private Activity start() throws Exception {
		// Keeps the controller in launcher so a test can destroy this page later, then waits for
		// the start-up fetch before returning.
		launcher = Robolectric.buildActivity(OldLaucherActivity.class).setup();
		TestSupport.weatherFetched();
		return launcher.get();
	}

	private static void idle() {
		// Runs the main-looper tasks that fall due within the next 500 ms of Robolectric's clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private void tick() {
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("homePage", Context.MODE_PRIVATE);
	}

	private static WeatherCityActivity openPicker(Activity home) {
		home.findViewById(R.id.homepage_layout_two).performClick();
		// Peeks rather than pops, so returnResult can later pop this same request and answer it.
		Intent intent = shadowOf(home).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(WeatherCityActivity.class, intent).setup().get();
	}

	private static void returnResult(Activity home, WeatherCityActivity picker) throws Exception {
		assertTrue(picker.isFinishing());
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		// Delivers the picker's result code and data to home as if the picker had returned to it.
		shadowOf(home).receiveResult(started.intent, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		// Waits for any fetch the result starts before the caller checks the screen.
		TestSupport.weatherFetched();
	}

	private static void assertWeather(Activity home, String temperature, int icon) throws Exception {
		// The fetch may finish after the result or tick, so the test first waits for the expected
		// temperature, then checks the text and icon id.
		TestSupport.waitFor(() -> temperature.equals(
				((TextView) home.findViewById(R.id.homepage_layout_two_tv)).getText().toString()));
		assertEquals(temperature, ((TextView) home.findViewById(R.id.homepage_layout_two_tv)).getText().toString());
		ImageView image = (ImageView) home.findViewById(R.id.homepage_layout_two_iv);
		assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	private static void assertClock(Activity home) {
		String[] before = clock();
		String time = ((TextView) home.findViewById(R.id.homepage_layout_one_tv1)).getText().toString();
		String date = ((TextView) home.findViewById(R.id.homepage_layout_one_tv2)).getText().toString();
		// The clock is read before the views; if the minute turned in between, the views hold the
		// newer time, so the expected pair is read again. Example: before is 9:59 and the view
		// shows 10:00, so clock() runs a second time.
		String[] expected = time.equals(before[0]) ? before : clock();
		assertEquals(expected[0], time);
		assertEquals(expected[1], date);
	}

	private static String[] clock() {
		// Formats for GMT+8: time as H:mm without a leading hour zero, e.g. 9:05, and the date as
		// month 月 day 日, three spaces, 周 and the weekday. DAY_OF_WEEK is 1 for Sunday, so 1 picks
		// 天 and 2, Monday, picks 一.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
		return new String[] {
				String.format(Locale.US, "%d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)),
				(c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日   周"
						+ "天一二三四五六".charAt(c.get(Calendar.DAY_OF_WEEK) - 1) };
	}
}
