/*
 * Checks the life and entertainment news lists on pages 2 and 3 against the stub server and the
 * app's channel table. The first start fetches and stores rows. Later starts show stored rows or
 * fetch again depending on the static counters num1 and num2. A failed or garbled fetch leaves the
 * stored rows in place. The tests also cover opening a row's detail page and where cover images
 * are loaded from. start() leaves both lists with four rows, and titles() and stored() read them
 * back from the screen and from the database.
 */
package com.prirara.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatix.desktop.R;
import com.prirara.launcher.activity.LifeAndEntertainmentDetails;
import com.prirara.launcher.activity.OldLaucherActivity;
import com.prirara.launcher.app.AppApplication;
import com.prirara.launcher.imageCache.FileUtils;
import com.prirara.launcher.imageCache.ImageUtils;

import java.io.File;
import java.net.ServerSocket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	/**
	 * The titles the stub server returns for the life channel, stored with selected "3"; YULE
	 * holds the entertainment ones, stored with selected "4".
	 */
	private static final List<String> LIFE = Arrays.asList("秋冬季节老年人养生小常识", "社区医院开通老年人就诊绿色通道",
			"天气转凉，晨练要注意保暖", "手机支付防诈骗的五个要点");
	private static final List<String> YULE = Arrays.asList("经典老电影周末重映", "广场舞大赛本周六开赛",
			"京剧名段欣赏：《贵妃醉酒》", "怀旧金曲演唱会门票开售");

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.server();
	}

	/**
	 * Shows each news page in turn and waits until its list has four rows, so callers see both
	 * lists filled.
	 */
	private ActivityController<OldLaucherActivity> start() throws Exception {
		ActivityController<OldLaucherActivity> c = Robolectric.buildActivity(OldLaucherActivity.class).setup();
		c.get().ChangeFragement(2, false);
		TestSupport.waitFor(() -> titles(c.get(), R.id.life_lv).size() == 4);
		c.get().ChangeFragement(3, false);
		TestSupport.waitFor(() -> titles(c.get(), R.id.entertainment_lv).size() == 4);
		return c;
	}

	/**
	 * The first row uses first_tv while later rows use other_tv; a list not yet created gives an
	 * empty result, so waitFor can poll before the page exists.
	 */
	private static List<String> titles(OldLaucherActivity<?> a, int list) {
		List<String> out = new ArrayList<String>();
		ListView lv = (ListView) a.findViewById(list);
		for (int i = 0; lv != null && i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			out.add(((TextView) row.findViewById(i == 0 ? R.id.first_tv : R.id.other_tv)).getText().toString());
		}
		return out;
	}

	/**
	 * Ordering by _id gives the same order as the rows on screen.
	 */
	private static List<String> stored(String selected) {
		SQLiteDatabase db = AppApplication.getApp().getSQLHelper().getReadableDatabase();
		Cursor c = db.rawQuery("select name from channel where selected=? order by _id", new String[] { selected });
		List<String> out = new ArrayList<String>();
		while (c.moveToNext()) {
			out.add(c.getString(0));
		}
		c.close();
		return out;
	}

	@Test
	public void firstStartShowsServerNewsOnBothPages() throws Exception {
		OldLaucherActivity<?> a = start().get();
		assertEquals(LIFE, titles(a, R.id.life_lv));
		assertEquals(YULE, titles(a, R.id.entertainment_lv));
		assertEquals(LIFE, stored("3"));
		assertEquals(YULE, stored("4"));
		ListView lv = (ListView) a.findViewById(R.id.life_lv);
		ImageView big = (ImageView) lv.getChildAt(0).findViewById(R.id.first_iv);
		ImageView small = (ImageView) lv.getChildAt(1).findViewById(R.id.other_iv);
		// Waits for the covers of the large first row and of a smaller later row to load.
		TestSupport.waitFor(() -> big.getDrawable() != null && small.getDrawable() != null);
	}

	@Test
	public void restartWithLowCountersShowsStoredRows() throws Exception {
		// After a full first run both counters end at 0, and because reset() is not called again
		// the restart sees them low.
		start().pause().stop().destroy();
		assertEquals(0, OldLaucherActivity.num1);
		assertEquals(0, OldLaucherActivity.num2);
		rename("101", "旧的生活资讯");
		rename("201", "旧的娱乐资讯");
		// With low counters no fetch replaces the rows, so the renamed rows 101 and 201 appear
		// first and the rest match the stored titles.
		OldLaucherActivity<?> a = start().get();
		assertEquals("旧的生活资讯", titles(a, R.id.life_lv).get(0));
		assertEquals("旧的娱乐资讯", titles(a, R.id.entertainment_lv).get(0));
		assertEquals(LIFE.subList(1, 4), titles(a, R.id.life_lv).subList(1, 4));
	}

	/**
	 * Rows are keyed by id; the tests rename 101 and 102 on the life list and 201 on the
	 * entertainment list.
	 */
	private static void rename(String id, String title) {
		AppApplication.getApp().getSQLHelper().getWritableDatabase()
				.execSQL("update channel set name=? where id=?", new Object[] { title, id });
	}

	@Test
	public void failedOrMalformedFetchKeepsStoredRows() throws Exception {
		start().pause().stop().destroy();
		// Counters at 150 would start a fetch; with the server stopped the fetch fails, the stored
		// rows stay, and num1 is left at 150 instead of being reset to 0.
		OldLaucherActivity.num1 = 150;
		OldLaucherActivity.num2 = 150;
		TestSupport.server().stop();
		try {
			OldLaucherActivity<?> a = start().get();
			assertEquals(LIFE, titles(a, R.id.life_lv));
			assertEquals(YULE, titles(a, R.id.entertainment_lv));
			assertEquals(LIFE, stored("3"));
			assertEquals(150, OldLaucherActivity.num1);
		} finally {
			// Restarts the server for the second half and for later tests.
			TestSupport.server();
		}
		// Every request gets an HTML body instead of news; the loop ends when try-with-resources
		// closes the socket and accept throws, and as a daemon the thread cannot keep the JVM
		// alive.
		try (ServerSocket garbled = TestSupport.proxy()) {
			Thread answers = new Thread(() -> {
				try {
					while (true) {
						TestSupport.answer(garbled, "<html>busy</html>");
					}
				} catch (Exception closed) {
					// the test is over
				}
			});
			answers.setDaemon(true);
			answers.start();
			OldLaucherActivity<?> a = start().get();
			assertEquals(LIFE, titles(a, R.id.life_lv));
			assertEquals(YULE, titles(a, R.id.entertainment_lv));
			assertEquals(LIFE, stored("3"));
			assertEquals(YULE, stored("4"));
		}
	}

	@Test
	public void tappingSecondRowOpensItsPage() throws Exception {
		OldLaucherActivity<?> a = start().get();
		a.ChangeFragement(2, false);
		TestSupport.waitFor(() -> true);
		ListView lv = (ListView) a.findViewById(R.id.life_lv);
		// Taps the second row, whose page address must reach the detail activity in the "data"
		// extra and then be loaded by its WebView.
		tap(lv, lv.getChildAt(1));
		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(LifeAndEntertainmentDetails.class.getName(), opened.getComponent().getClassName());
		String url = "http://api.desktop.example/files/page/life-clinic.html";
		assertEquals(url, opened.getStringExtra("data"));
		LifeAndEntertainmentDetails page = Robolectric.buildActivity(LifeAndEntertainmentDetails.class, opened).setup().get();
		assertEquals(url, shadowOf((android.webkit.WebView) page.findViewById(R.id.web)).getLastLoadedUrl());
		page.findViewById(R.id.back).performClick();
		assertTrue(page.isFinishing());
	}

	/**
	 * Touches the child's center in the parent's coordinates; for example, a child at window y 300
	 * in a parent at 100 with height 80 gives y = 300-100+40 = 240.
	 */
	private static void tap(View parent, View child) throws Exception {
		int[] at = new int[2];
		child.getLocationInWindow(at);
		int[] p = new int[2];
		parent.getLocationInWindow(p);
		float x = at[0] - p[0] + child.getWidth() / 2f, y = at[1] - p[1] + child.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The up event comes 50 ms after the down, and idling one second lets the posted click
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	@Test
	public void counterDecidesBetweenFetchAndStoredRowsAndRefetchReplaces() throws Exception {
		OldLaucherActivity<?> a = start().get();
		rename("102", "旧的生活资讯");
		// Starting from 148, one tick and a rebuild leave num1 at 149 and the renamed second row
		// still shown; the next tick brings a refetch that restores the server titles and resets
		// num1 to 0.
		OldLaucherActivity.num1 = 148;
		a.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		reopenLife(a);
		assertEquals(149, OldLaucherActivity.num1);
		assertEquals("旧的生活资讯", titles(a, R.id.life_lv).get(1));
		a.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		reopenLife(a);
		TestSupport.waitFor(() -> titles(a, R.id.life_lv).equals(LIFE));
		assertEquals(LIFE, stored("3"));
		assertEquals(0, OldLaucherActivity.num1);
		rename("102", "旧的生活资讯");
		OldLaucherActivity.num1 = 150;
		// With no active network, num1 at 150 brings no fetch, so the stored renamed row stays and
		// num1 is not reset.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		reopenLife(a);
		assertEquals("旧的生活资讯", titles(a, R.id.life_lv).get(1));
		assertEquals(150, OldLaucherActivity.num1);
	}

	/**
	 * Idles first so the pending tick broadcast is delivered before the page is rebuilt.
	 */
	private static void reopenLife(OldLaucherActivity<?> a) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.rebuildPage(a, 2);
		TestSupport.waitFor(() -> titles(a, R.id.life_lv).size() == 4);
	}

	@Test
	public void coversComeFromMemorySoftReferencesSdCardThenNetwork() throws Exception {
		OldLaucherActivity<?> a = start().get();
		String cover = "http://api.desktop.example/files/cover/life-clinic.png";
		TestSupport.waitFor(() -> OldLaucherActivity.mLruCache.get(cover) != null);
		Bitmap loaded = OldLaucherActivity.mLruCache.get(cover);
		ImageUtils images = new ImageUtils(a);
		assertSame(loaded, show(images, cover));
		// evictAll moves the bitmap into hashMap; a display then returns the same bitmap and moves
		// it back into the LRU cache.
		OldLaucherActivity.mLruCache.evictAll();
		assertTrue(OldLaucherActivity.mLruCache.hashMap.containsKey(cover));
		assertSame(loaded, show(images, cover));
		assertSame(loaded, OldLaucherActivity.mLruCache.get(cover));
		assertFalse(OldLaucherActivity.mLruCache.hashMap.containsKey(cover));
		OldLaucherActivity.mLruCache.evictAll();
		OldLaucherActivity.mLruCache.hashMap.clear();
		// With both memory stores empty, the cover is decoded again from the card file, so it is a
		// new bitmap.
		Bitmap fromCard = show(images, cover);
		assertNotNull(fromCard);
		assertNotSame(loaded, fromCard);
		OldLaucherActivity.mLruCache.evictAll();
		OldLaucherActivity.mLruCache.hashMap.clear();
		// With the file also gone, display shows nothing at first; the network load later fills
		// the cache and writes the file again.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "oldlaucher/image/life-clinic.png").delete());
		assertNull(show(images, cover));
		TestSupport.waitFor(() -> OldLaucherActivity.mLruCache.get(cover) != null);
		assertNotNull(FileUtils.readFileToSdCard("life-clinic.png"));
	}

	/**
	 * Returns the bitmap display set straight away, or null when none was set right away.
	 */
	private static Bitmap show(ImageUtils images, String url) {
		ImageView iv = new ImageView(RuntimeEnvironment.getApplication());
		images.display(iv, url);
		return iv.getDrawable() == null ? null : ((BitmapDrawable) iv.getDrawable()).getBitmap();
	}
}
