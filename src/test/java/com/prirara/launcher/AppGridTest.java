/*
 * Robolectric tests of the launcher's app grids. Each test starts OldLaucherActivity, switches the
 * pager to a page, reads that page's DragGrid, and checks tile labels, started intents and the
 * stored app rows. setUp installs three apps before every test. Later installs and removals are
 * announced by handing a package broadcast straight to the receiver the manifest resolves for this
 * app. Pages 3 and 4 are inspected, and a fixed last tile labelled 更多 ends each grid. Restarts
 * tear the activity down fully, so groups and order are read back from storage.
 */
package com.prirara.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.TextView;

import com.prirara.launcher.activity.OldLaucherActivity;
import com.prirara.launcher.adapter.DragAdapter;
import com.prirara.launcher.app.AppApplication;
import com.prirara.launcher.bean.AppItem;
import com.prirara.launcher.bean.AppManage;
import com.prirara.launcher.fragment.basefragment;
import com.prirara.launcher.view.DragGrid;
import com.obsatix.desktop.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppGridTest {
	/**
	 * Robolectric's application, used as the receiver context, for package-manager queries and for
	 * reading activities started from any component.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		// The tests expect these three in package-name order (browser, calculator, clock), not in
		// this install order.
		TestSupport.installApp("com.example.calculator", "计算器");
		TestSupport.installApp("com.example.clock", "时钟");
		TestSupport.installApp("com.example.browser", "浏览器");
	}

	/**
	 * setup() drives create, start, postCreate, resume and visible, so the fragment views exist
	 * once this returns.
	 */
	private static ActivityController<OldLaucherActivity> start() {
		return Robolectric.buildActivity(OldLaucherActivity.class).setup();
	}

	/**
	 * The old instance is paused, stopped and destroyed first, so whatever it writes on the way
	 * down is in storage before the new instance loads.
	 */
	private static ActivityController<OldLaucherActivity> restart(ActivityController<OldLaucherActivity> c) {
		c.pause().stop().destroy();
		return start();
	}

	/**
	 * Changes page without smooth scrolling and lets pending work settle. It then takes the
	 * DragGrid from the fragment that the pager's adapter returns for that page; that fragment's
	 * view must already exist or the lookup fails.
	 */
	private static DragGrid grid(OldLaucherActivity<?> a, int page) throws Exception {
		a.ChangeFragement(page, false);
		// The condition already holds, so what matters here is the call itself, not the check.
		TestSupport.waitFor(() -> true);
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
		basefragment f = (basefragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
		return (DragGrid) f.getView().findViewById(R.id.userGridView);
	}

	/**
	 * Builds a fresh view for every adapter position, so items not laid out as children are read
	 * too, up to and including the trailing 更多 tile.
	 */
	private static List<String> names(DragGrid g) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			names.add(((TextView) g.getAdapter().getView(i, null, g).findViewById(R.id.text_item)).getText().toString());
		}
		return names;
	}

	/** Delivers a package broadcast to the receiver that the manifest declares for it. */
	private void receive(String action, String pkg) throws Exception {
		// Builds the package: URI that platform package broadcasts carry, e.g.
		// package:com.example.music.
		receive(new Intent(action, Uri.parse("package:" + pkg)));
	}

	private void receive(Intent intent) throws Exception {
		// Restricting the query to this app's own package keeps receivers of other installed
		// packages out of the match.
		List<ResolveInfo> found = app.getPackageManager()
				.queryBroadcastReceivers(new Intent(intent).setPackage(app.getPackageName()), 0);
		// Exactly one receiver must match. It is then created by reflection and called directly,
		// so its onReceive has returned when this method does.
		assertEquals(1, found.size());
		((BroadcastReceiver) Class.forName(found.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
	}

	/**
	 * The position doubles as the row id. The child at that index must be laid out, because
	 * performItemClick hands that view to the grid's item-click listener.
	 */
	private static void tap(DragGrid g, int position) {
		g.performItemClick(g.getChildAt(position), position, position);
	}

	/** Every stored row as group/package, sorted, so duplicates show. */
	private static List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (AppItem item : AppManage.getManage(AppApplication.getApp().getSQLHelper()).getAllAppInfo(null)) {
			// Only rows with an empty url are listed; rows that carry a url are skipped.
			if (TextUtils.isEmpty(item.url)) {
				rows.add(item.getGroupname() + "/" + item.getPacketName());
			}
		}
		// Sorting removes any dependence on storage order and puts duplicate rows side by side, so
		// a doubled entry fails the list comparison.
		Collections.sort(rows);
		return rows;
	}

	/**
	 * Page 3 holds only the 更多 tile, and page 4 the three installed apps before it, each with an
	 * icon background. Tapping an app starts its Main activity. 更多 starts nothing until the store
	 * package is installed, and then launches it.
	 */
	@Test
	public void moreGridShowsTheAppsAndTapsLaunchThem() throws Exception {
		OldLaucherActivity<?> a = start().get();
		assertEquals(Arrays.asList("更多"), names(grid(a, 3)));
		DragGrid more = grid(a, 4);
		assertEquals(Arrays.asList("浏览器", "计算器", "时钟", "更多"), names(more));
		assertEquals(4, more.getChildCount());
		for (int i = 0; i < 4; i++) {
			assertNotNull(more.getChildAt(i).findViewById(R.id.icon_new).getBackground());
		}

		// Index 2 is 时钟 in the sorted list, so that package's Main activity must be the one
		// started.
		tap(more, 2);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName("com.example.clock", "com.example.clock.Main"), started.getComponent());

		tap(more, 3);
		assertNull(shadowOf(app).getNextStartedActivity());
		TestSupport.installApp("com.brameria.oldmanstore", "老人商店");
		tap(more, 3);
		assertEquals("com.brameria.oldmanstore", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
	}

	/**
	 * Adds a second app labelled 时钟 and an app labelled 更多, so labels alone cannot identify a
	 * tile. Each tap must start the package of the adapter item at the tapped position.
	 */
	@Test
	public void tapsStartTheTappedTilesOwnAppAndTheMoreTileTheStore() throws Exception {
		TestSupport.installApp("com.example.clock.big", "时钟");
		TestSupport.installApp("com.example.more", "更多");
		TestSupport.installApp("com.brameria.oldmanstore", "老人商店");
		DragGrid more = grid(start().get(), 4);
		List<String> names = names(more);
		// indexOf and lastIndexOf reach the two same-named clocks, and indexOf("更多") finds the
		// installed app, which sits before the fixed last tile.
		for (int i : new int[] { names.indexOf("时钟"), names.lastIndexOf("时钟"), names.indexOf("更多") }) {
			tap(more, i);
			assertEquals(((AppItem) more.getAdapter().getItem(i)).getPacketName(),
					shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		}
		// The fixed last tile still opens the store, not the app that shares its label.
		tap(more, names.size() - 1);
		assertEquals("com.brameria.oldmanstore", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
	}

	/**
	 * 音乐 is expected on page 3 and 天气 on page 4 after their added broadcasts. Offline, 视频 lands on
	 * page 4 and a replace of 音乐 keeps it on page 3. The removed browser leaves, and an online
	 * restart shows both pages unchanged.
	 */
	@Test
	public void installedAppsAreFiledByTheServerAndRemovedOnesLeave() throws Exception {
		ActivityController<OldLaucherActivity> c = start();
		OldLaucherActivity<?> a = c.get();
		DragGrid yule = grid(a, 3);
		TestSupport.installApp("com.example.music", "音乐");
		receive(Intent.ACTION_PACKAGE_ADDED, "com.example.music");
		// The broadcast's work may finish later, so the test waits for the label before comparing
		// the whole list.
		TestSupport.waitFor(() -> names(yule).contains("音乐"));
		assertEquals(Arrays.asList("音乐", "更多"), names(yule));

		DragGrid more = grid(a, 4);
		TestSupport.installApp("com.example.weather", "天气");
		receive(Intent.ACTION_PACKAGE_ADDED, "com.example.weather");
		TestSupport.waitFor(() -> names(more).contains("天气"));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The online network is kept for restoring before the restart; a null active network then
		// stands for offline.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		TestSupport.installApp("com.example.videoplayer", "视频");
		receive(Intent.ACTION_PACKAGE_ADDED, "com.example.videoplayer");
		// an update of 音乐, offline: its row and group stay
		for (String action : new String[] { Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED }) {
			receive(new Intent(action, Uri.parse("package:com.example.music")).putExtra(Intent.EXTRA_REPLACING, true));
		}
		TestSupport.waitFor(() -> true);
		assertEquals(Arrays.asList("音乐", "更多"), names(yule));
		assertEquals(Arrays.asList("浏览器", "计算器", "时钟", "天气", "视频", "更多"), names(more));

		TestSupport.removeApp("com.example.browser");
		receive(Intent.ACTION_PACKAGE_REMOVED, "com.example.browser");
		TestSupport.waitFor(() -> true);
		assertFalse(names(more).contains("浏览器"));

		// Back online, the restart must show the same placement as before, read back from storage,
		// with the removed browser still gone.
		shadowOf(cm).setActiveNetworkInfo(online);
		a = restart(c).get();
		assertEquals(Arrays.asList("音乐", "更多"), names(grid(a, 3)));
		assertEquals(Arrays.asList("计算器", "时钟", "天气", "视频", "更多"), names(grid(a, 4)));
	}

	/**
	 * The first launch must store each installed app once under the group more, and visiting pages
	 * must add no rows. A saved reorder must survive restarts, even after a new app arrives.
	 */
	@Test
	public void firstStartFilesEverythingOnceAndLaterStartsKeepGroupsAndOrder() throws Exception {
		// Only create() runs at first. The rest of the lifecycle waits until
		// selectPreassembleInfo("1") returns a row, so the later steps see that stored data.
		ActivityController<OldLaucherActivity> c = Robolectric.buildActivity(OldLaucherActivity.class).create();
		TestSupport.waitFor(() -> AppManage.getManage(AppApplication.getApp().getSQLHelper()).selectPreassembleInfo("1") != null);
		OldLaucherActivity<?> a = c.start().postCreate(null).resume().visible().get();
		List<String> first = Arrays.asList("more/com.example.browser", "more/com.example.calculator",
				"more/com.example.clock");
		assertEquals(first, rows());
		// Pages are visited out of order and some twice; rows() is compared again after the
		// restart to show these visits stored nothing extra.
		for (int page : new int[] { 2, 3, 4, 2, 4 }) {
			grid(a, page);
		}
		// exchange(0, 2) moves the first tile to position 2 and shifts the others left, so [浏览器,
		// 计算器, 时钟] becomes [计算器, 时钟, 浏览器], as the restart shows. SavePosition on the page-4
		// fragment stores that order.
		DragGrid more = grid(a, 4);
		((DragAdapter) more.getAdapter()).exchange(0, 2);
		((basefragment) ((FragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter())
				.getItem(4)).SavePosition();

		c = restart(c);
		assertEquals(first, rows());
		assertEquals(Arrays.asList("计算器", "时钟", "浏览器", "更多"), names(grid(c.get(), 4)));

		TestSupport.installApp("com.example.fm", "收音机");
		// Two restarts after installing 收音机. The saved first three keep their order, the new app
		// appears after them, and it is stored once under more.
		c = restart(restart(c));
		List<String> names = names(grid(c.get(), 4));
		assertEquals(Arrays.asList("计算器", "时钟", "浏览器"), names.subList(0, 3));
		assertTrue(names.contains("收音机"));
		assertEquals(Arrays.asList("more/com.example.browser", "more/com.example.calculator", "more/com.example.clock",
				"more/com.example.fm"), rows());
	}
}
