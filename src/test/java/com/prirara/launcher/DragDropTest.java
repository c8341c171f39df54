/*
 * Robolectric tests of dragging tiles from the page-4 grid and the shortcuts on Home, page 1.
 * Gestures are synthetic MotionEvents sent to the activity with one shared downTime, and a long
 * press comes from idling the main looper past the long-press timeout. Home is four columns
 * counted from the bottom row up, eight cells at most. shown() reads cells from view positions and
 * saved() from the HomePageItemData table, so checks cover both screen and storage. The network is
 * off unless a test turns it on.
 */
package com.prirara.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.obsatix.desktop.R;
import com.prirara.launcher.activity.OldLaucherActivity;
import com.prirara.launcher.receiver.AppReceiver;
import com.prirara.launcher.view.DragGrid;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class DragDropTest {
	/**
	 * Labels of the apps start() installs; each package is com.test. plus the lower-cased label.
	 */
	private static final String[] APPS = { "Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot", "Golf",
			"Hotel", "India" };
	private Application app;
	/**
	 * Kept so restart() can tear down the previous activity before building the next.
	 */
	private ActivityController<?> controller;
	private OldLaucherActivity<?> act;
	/**
	 * Down time shared by every event of one gesture; set anew by each long press.
	 */
	private long downTime;
	/**
	 * Screen width in pixels: quarters give Home columns, and points 2 pixels from a side count as
	 * the edge.
	 */
	private int width;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		width = app.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Long-pressing Alpha adds a drag window, shows the uninstall bar and hides the layout.
	 * Hovering over Bravo shifts the tiles and leaves Alpha's slot blank. Release removes the
	 * window and keeps [Bravo, Alpha] without launching anything, and the order survives a
	 * restart.
	 */
	@Test
	public void reorderOnGridIsKeptAfterRestart() throws Exception {
		start(3);
		DragGrid g = grid();
		int[] a = centre(g.getChildAt(0));
		int[] b = centre(g.getChildAt(1));
		longPress(a);
		View drag = act.getDragView();
		assertTrue(windows().contains(drag));
		assertEquals(View.VISIBLE, act.uninstall.getVisibility());
		assertEquals(View.INVISIBLE, act.layout.getVisibility());
		int x0 = ((WindowManager.LayoutParams) drag.getLayoutParams()).x;
		move(b[0], b[1]);
		// The drag window follows the finger: its x moves by exactly the finger's x delta.
		assertEquals(x0 + b[0] - a[0], ((WindowManager.LayoutParams) drag.getLayoutParams()).x);
		assertEquals("[Bravo, , Charlie, 更多]", names(g).toString());
		move(b[0], 300);
		touch(MotionEvent.ACTION_UP, b[0], 300);
		assertNull(act.getDragView());
		assertFalse(windows().contains(drag));
		assertEquals(View.GONE, act.uninstall.getVisibility());
		assertEquals(View.VISIBLE, act.layout.getVisibility());
		assertNull(shadowOf(act).getNextStartedActivity());
		assertEquals("[Bravo, Alpha, Charlie, 更多]", names(g).toString());
		restart();
		assertEquals("[Bravo, Alpha, Charlie, 更多]", names(grid()).toString());
	}

	/**
	 * From page 4, the right edge turns nothing. A turn at the left edge needs the finger to leave
	 * the edge in between, as resting at x 1 shows. Page 1 is the stop, and a drop on Home places
	 * Alpha with no toast.
	 */
	@Test
	public void dragToEdgeTurnsPagesAndDropOnHomeAddsShortcut() throws Exception {
		start(3);
		int y = cell(2)[1];
		int[] a = centre(grid().getChildAt(0));
		longPress(a);
		move(a[0] + 3, a[1]);
		move(width - 2, a[1]);
		assertEquals(4, pager().getCurrentItem());
		move(width / 2, a[1]);
		move(2, a[1]);
		assertEquals(3, pager().getCurrentItem());
		move(1, a[1]);
		assertEquals(3, pager().getCurrentItem());
		for (int p = 2; p >= 1; p--) {
			move(width / 2, a[1]);
			move(2, a[1]);
			assertEquals(p, pager().getCurrentItem());
		}
		move(width / 2, a[1]);
		move(2, a[1]);
		assertEquals(1, pager().getCurrentItem());
		// The drop point is column 2 of the bottom row, yet Alpha is expected in cell 0, the first
		// free cell.
		touch(MotionEvent.ACTION_UP, width / 2, y);
		assertNull(act.getDragView());
		assertEquals("{Alpha=0}", shown());
		assertEquals("{Alpha=0}", saved());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Releasing near the top after a long press starts a delete request for the dragged app's
	 * package.
	 */
	@Test
	public void dropOnTopBarOpensUninstall() throws Exception {
		start(3);
		int[] a = centre(grid().getChildAt(0));
		longPress(a);
		move(a[0], a[1] / 2);
		touch(MotionEvent.ACTION_UP, a[0], 10);
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, i.getAction());
		assertEquals("package:com.test.alpha", i.getDataString());
	}

	/**
	 * A Home shortcut launches its app. Long-pressing it lifts it from Home and shows deleteview.
	 * Dropping it on cell 6 moves it there, and after a restart it is still in cell 6 and still
	 * launches its app.
	 */
	@Test
	public void homeShortcutLaunchesMovesAndComesBackAfterRestart() throws Exception {
		start(3);
		toHome(0);
		toHome(1);
		assertEquals("{Alpha=0, Bravo=1}", shown());
		shortcut("Bravo").performClick();
		assertEquals("com.test.bravo", shadowOf(act).getNextStartedActivity().getComponent().getPackageName());
		// cell(6) is column 6 % 4 = 2 in row 6 / 4 = 1, one item height above the bottom row.
		int[] to = cell(6);
		longPress(centre(shortcut("Alpha")));
		assertNull(shortcut("Alpha"));
		assertEquals(View.VISIBLE, home().findViewById(R.id.deleteview).getVisibility());
		move(to[0], to[1]);
		touch(MotionEvent.ACTION_UP, to[0], to[1]);
		assertEquals(View.GONE, home().findViewById(R.id.deleteview).getVisibility());
		assertEquals("{Alpha=6, Bravo=1}", shown());
		restart();
		assertEquals("{Alpha=6, Bravo=1}", shown());
		shortcut("Alpha").performClick();
		assertEquals("com.test.alpha", shadowOf(act).getNextStartedActivity().getComponent().getPackageName());
	}

	/**
	 * Notes arrives through an added broadcast while the activity runs, with Wi-Fi on. Dragged
	 * onto Alpha's cell on Home, Notes swaps with Alpha and still has its icon background.
	 */
	@Test
	public void swappedShortcutOfAnAppFiledWhileRunningKeepsItsIcon() throws Exception {
		start(1);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		TestSupport.installApp("com.example.notes", "Notes");
		new AppReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
		TestSupport.waitFor(() -> names(grid()).contains("Notes"));
		toHome(1);
		toHome(0);
		dragShortcut("Notes", cell(1));
		assertEquals("{Alpha=0, Notes=1}", shown());
		assertNotNull(shortcut("Notes").findViewById(R.id.icon_new).getBackground());
	}

	/**
	 * A long press on 更多 starts no drag. Dropping Charlie over 更多 leaves the order unchanged,
	 * before and after a restart.
	 */
	@Test
	public void moreTileStaysLastAndCannotBeDragged() throws Exception {
		start(3);
		DragGrid g = grid();
		longPress(centre(g.getChildAt(3)));
		assertNull(act.getDragView());
		assertEquals(View.GONE, act.uninstall.getVisibility());
		touch(MotionEvent.ACTION_UP, centre(g.getChildAt(3))[0], 300);
		int[] c = centre(g.getChildAt(2));
		longPress(c);
		move(centre(g.getChildAt(3))[0], c[1]);
		move(centre(g.getChildAt(3))[0], 300);
		touch(MotionEvent.ACTION_UP, centre(g.getChildAt(3))[0], 300);
		assertEquals("[Alpha, Bravo, Charlie, 更多]", names(g).toString());
		restart();
		assertEquals("[Alpha, Bravo, Charlie, 更多]", names(grid()).toString());
	}

	/**
	 * A drop on a taken cell swaps the two shortcuts. Bravo onto 0 trades with Alpha, then Foxtrot
	 * onto 0 sends Bravo to 5, and storage matches the screen.
	 */
	@Test
	public void shortcutDroppedOnTakenCellSwaps() throws Exception {
		start(6);
		for (int i = 0; i < 6; i++) {
			toHome(i);
		}
		dragShortcut("Bravo", cell(0));
		assertEquals("{Alpha=1, Bravo=0, Charlie=2, Delta=3, Echo=4, Foxtrot=5}", shown());
		dragShortcut("Foxtrot", cell(0));
		assertEquals("{Alpha=1, Bravo=5, Charlie=2, Delta=3, Echo=4, Foxtrot=0}", shown());
		assertEquals(shown(), saved());
	}

	/**
	 * Dropping on the top zone deletes the shortcut with a toast and frees its cell, which the
	 * next shortcut fills.
	 */
	@Test
	public void deleteZoneRemovesShortcutAndFreesItsCell() throws Exception {
		start(4);
		toHome(0);
		toHome(1);
		toHome(2);
		dragShortcut("Bravo", new int[] { width / 2, 10 });
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("{Alpha=0, Charlie=2}", shown());
		assertEquals("{Alpha=0, Charlie=2}", saved());
		toHome(3);
		assertEquals("{Alpha=0, Charlie=2, Delta=1}", shown());
		restart();
		// After the restart, the same kind of top-edge drop at a quarter of the width is expected
		// to leave Delta stored in cell 5 rather than deleted.
		dragShortcut("Delta", new int[] { width / 4, 10 });
		assertEquals("{Alpha=0, Charlie=2, Delta=5}", saved());
	}

	/**
	 * A second copy of Alpha is refused with a toast and nothing stored. After eight shortcuts the
	 * ninth is refused with another toast, and the Home screen and storage still match.
	 */
	@Test
	public void duplicateAndNinthShortcutAreRefused() throws Exception {
		start(9);
		toHome(0);
		toHome(0);
		assertEquals("桌面已包含该应用。", ShadowToast.getTextOfLatestToast());
		assertEquals("{Alpha=0}", saved());
		for (int i = 1; i < 8; i++) {
			toHome(i);
		}
		assertEquals("{Alpha=0, Bravo=1, Charlie=2, Delta=3, Echo=4, Foxtrot=5, Golf=6, Hotel=7}", shown());
		toHome(8);
		assertEquals("桌面最多放置8个应用。", ShadowToast.getTextOfLatestToast());
		assertEquals(shown(), saved());
		assertNull(shortcut("India"));
	}

	/**
	 * Installs the first apps of APPS, then starts the activity so the launcher sees them.
	 */
	private void start(int apps) {
		for (int i = 0; i < apps; i++) {
			TestSupport.installApp("com.test." + APPS[i].toLowerCase(), APPS[i]);
		}
		restart();
	}

	/**
	 * Full teardown before the new setup, so the new activity reads back what the old one stored.
	 */
	private void restart() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		controller = Robolectric.buildActivity(OldLaucherActivity.class).setup();
		act = (OldLaucherActivity<?>) controller.get();
	}

	/**
	 * Views added through the window manager, where a drag view appears while a drag runs.
	 */
	private List<View> windows() {
		return ((ShadowWindowManagerImpl) shadowOf(act.getWindowManager())).getViews();
	}

	private ViewPager pager() {
		return (ViewPager) act.findViewById(R.id.viewpager);
	}

	/**
	 * Switches page without animation and runs queued main-looper work before reading the
	 * fragment's view.
	 */
	private View page(int n) {
		act.ChangeFragement(n, false);
		idle();
		return ((FragmentPagerAdapter) pager().getAdapter()).getItem(n).getView();
	}

	private DragGrid grid() {
		return (DragGrid) page(4).findViewById(R.id.userGridView);
	}

	/**
	 * Reads laid-out children only, so a blank slot left during a drag shows as an empty label.
	 */
	private static List<String> names(DragGrid g) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < g.getChildCount(); i++) {
			out.add(((TextView) g.getChildAt(i).findViewById(R.id.text_item)).getText().toString());
		}
		return out;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Every event reuses downTime with the current uptime and no meta state. The main looper is
	 * idled after each, so handlers posted by the event run before the next.
	 */
	private void touch(int action, int x, int y) {
		act.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
		idle();
	}

	private void move(int x, int y) {
		touch(MotionEvent.ACTION_MOVE, x, y);
	}

	/**
	 * Idling 200 ms past the long-press timeout lets the posted long-press callback fire.
	 */
	private void longPress(int[] p) {
		downTime = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
	}

	/**
	 * Screen coordinates of the view's centre.
	 */
	private static int[] centre(View v) {
		int[] l = new int[2];
		v.getLocationOnScreen(l);
		return new int[] { l[0] + v.getWidth() / 2, l[1] + v.getHeight() / 2 };
	}

	/** Long-press an app on More, turn the pages at the left edge and let go over Home's shortcuts. */
	private void toHome(int index) {
		// The release height is the middle of the bottom Home row.
		int y = cell(0)[1];
		int[] c = centre(grid().getChildAt(index));
		longPress(c);
		move(c[0] + 3, c[1]);
		// Each pass touches the left edge and then goes back to the middle, turning one page, so
		// three passes lead from page 4 to page 1.
		for (int i = 0; i < 3; i++) {
			move(2, c[1]);
			move(width / 2, c[1]);
		}
		touch(MotionEvent.ACTION_UP, width / 2, y);
	}

	private ViewGroup home() {
		return (ViewGroup) page(1).findViewById(R.id.empty_cart_view);
	}

	private View shortcut(String name) {
		ViewGroup root = home();
		for (int i = 0; i < root.getChildCount(); i++) {
			TextView t = (TextView) root.getChildAt(i).findViewById(R.id.text_item);
			if (t != null && name.equals(t.getText().toString())) {
				return root.getChildAt(i);
			}
		}
		return null;
	}

	private int itemHeight() {
		View v = LayoutInflater.from(act).inflate(R.layout.icon_item, null);
		// Both specs 0 mean UNSPECIFIED, giving the item's natural height, the height of one Home
		// row.
		v.measure(0, 0);
		return v.getMeasuredHeight();
	}

	/** Screen point at the middle of Home cell c (0..3 bottom row, 4..7 the row above). */
	private int[] cell(int c) {
		ViewGroup root = home();
		int[] l = new int[2];
		root.getLocationOnScreen(l);
		int h = itemHeight();
		// Worked example: cell 5 is column 1, so x = left + width/4 + width/8, and row 1, so y =
		// bottom - h - h/2.
		return new int[] { l[0] + (c % 4) * width / 4 + width / 8, l[1] + root.getHeight() - (c / 4) * h - h / 2 };
	}

	/** Shortcuts shown on Home by name and cell, and as saved in info.db. */
	private String shown() {
		Map<String, Integer> m = new TreeMap<String, Integer>();
		ViewGroup root = home();
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			TextView t = (TextView) v.findViewById(R.id.text_item);
			if (t != null) {
				// Column is left / (width/4), and row is the distance from the bottom divided by
				// the view height, both floored. A view at left width/2 on the bottom row gives 2.
				m.put(t.getText().toString(), v.getLeft() / (width / 4) + 4 * ((root.getHeight() - v.getBottom()) / v.getHeight()));
			}
		}
		return m.toString();
	}

	private String saved() throws Exception {
		Map<String, Integer> m = new TreeMap<String, Integer>();
		Cursor c = OldLaucherActivity.dbUtils.execQuery("select * from HomePageItemData where type = 'APPItem'");
		while (c.moveToNext()) {
			// Margin1 is read as the left offset and Margin2 as the offset above the bottom, with
			// the same formula as shown(); the cursor is closed after.
			m.put(c.getString(c.getColumnIndex("name")), c.getInt(c.getColumnIndex("Margin1")) / (width / 4)
					+ 4 * (c.getInt(c.getColumnIndex("Margin2")) / itemHeight()));
		}
		c.close();
		return m.toString();
	}

	/**
	 * One move to the midpoint between long press and release makes the gesture a drag before the
	 * drop.
	 */
	private void dragShortcut(String name, int[] to) {
		int[] from = centre(shortcut(name));
		longPress(from);
		move((from[0] + to[0]) / 2, (from[1] + to[1]) / 2);
		touch(MotionEvent.ACTION_UP, to[0], to[1]);
	}
}
